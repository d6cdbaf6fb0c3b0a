/*
 * Plain data holder for one achievement notice telling the user that someone commented on or
 * completed one of their achievements. Every field is a string, set and read through plain getters
 * and setters.
 */
package com.tallerix.app.bean;

/**
 * 成就消息：某人吐槽或完成了自己的成就。
 */
public class MsgGainBean {
	private String avatar;// 头像
	private String userId;// 用户id
	private String userName;// 用户名
	private String userSex;// 性别
	/**
	 * Kept as a string rather than an enum, so an unexpected value from the server is stored as is
	 * and falls on the completion side of the rule above.
	 */
	private String msgType;// "message"为吐槽，其他为完成
	private String achieveTitle;// 成就标题
	private String achieveImg;// 成就图片

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public String getUserSex() {
		return userSex;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setAchieveTitle(String achieveTitle) {
		this.achieveTitle = achieveTitle;
	}

	public String getAchieveTitle() {
		return achieveTitle;
	}

	public void setAchieveImg(String achieveImg) {
		this.achieveImg = achieveImg;
	}

	public String getAchieveImg() {
		return achieveImg;
	}

}
