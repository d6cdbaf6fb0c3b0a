/*
 * Plain data holder for one reply notice: who commented, when and what they wrote, plus the post
 * they commented on as a nested HomeBean.
 */
package com.tallerix.app.bean;

/**
 * 回复消息：某人评论了自己的帖子。
 */
public class MsgReplyBean {
	private String id;// 消息id
	/**
	 * Named anonymity with the getter getAnonymity, unlike the isAnonymity pair on HomeBean and
	 * GainReplyBean; defaults to false.
	 */
	private boolean anonymity;// 是否匿名
	private String head;// 头像
	private String name;// 名字
	private String userId;// 用户id
	private String sex;// 性别
	private String time;// 评论时间
	private String cnt;// 评论内容
	/**
	 * Null until set. The post object is held by reference, so changes made through getNote also
	 * change what this notice holds.
	 */
	private HomeBean note;// 被评论的帖子

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setAnonymity(boolean anonymity) {
		this.anonymity = anonymity;
	}

	public boolean getAnonymity() {
		return anonymity;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getHead() {
		return head;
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

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSex() {
		return sex;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setCnt(String cnt) {
		this.cnt = cnt;
	}

	public String getCnt() {
		return cnt;
	}

	public void setNote(HomeBean note) {
		this.note = note;
	}

	public HomeBean getNote() {
		return note;
	}

}
