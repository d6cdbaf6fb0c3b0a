/*
 * Plain data holder for one reply under an achievement, with getters and setters only; the int
 * type separates a plain comment from a link to a post.
 */
package com.tallerix.app.bean;

/**
 * 成就下的一条回复：type为0是吐槽，其他值是帖子id。
 */
public class GainReplyBean {
	/**
	 * Defaults to 0, so a reply whose type was never set counts as a plain comment.
	 */
	private int type;// 类型
	/**
	 * Defaults to false until set.
	 */
	private boolean isAnonymity;// 是否匿名
	private String avatar;// 头像
	private String name;// 名字
	private String userId;// 用户id
	private String cnt;// 内容

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setIsAnonymity(boolean isAnonymity) {
		this.isAnonymity = isAnonymity;
	}

	public boolean getIsAnonymity() {
		return isAnonymity;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setCnt(String cnt) {
		this.cnt = cnt;
	}

	public String getCnt() {
		return cnt;
	}

}
