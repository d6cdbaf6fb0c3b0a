/*
 * Plain data holder for one post, carrying author, timing, text, images, channel and counters.
 * Every value is kept as given, with the counts and the praise flag stored as strings rather than
 * numbers or booleans.
 */
package com.tallerix.app.bean;

import java.util.ArrayList;

/**
 * 一条帖子。
 */
public class HomeBean {
	private String head;// 头像
	private String name;// 发帖人名字
	private String userId;// 发帖人id
	private String noteId;// 帖子id
	private String sex;// 性别
	private String time;// 发帖时间
	private String topic;// 话题
	/**
	 * Defaults to false until set.
	 */
	private boolean isAnonymity;// 是否匿名
	/**
	 * Null until setContentImgs is called, so code reading it must allow for null.
	 */
	private ArrayList<String> contentImgs;// 帖子图片
	private String contentStr;// 帖子内容
	private String tag;// 所属频道
	/**
	 * Kept as text, so any arithmetic on it needs parsing first, e.g. "12" to 12; the same holds
	 * for good.
	 */
	private String comment;// 评论数
	private String good;// 点赞数
	/**
	 * Compare with the string "true" rather than reading it as a boolean; the default null matches
	 * neither "true" nor "false".
	 */
	private String hasPraised;// 是否已赞："true"或"false"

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

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getNoteId() {
		return noteId;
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

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public void setIsAnonymity(boolean isAnonymity) {
		this.isAnonymity = isAnonymity;
	}

	public boolean getIsAnonymity() {
		return isAnonymity;
	}

	public void setContentImgs(ArrayList<String> contentImgs) {
		this.contentImgs = contentImgs;
	}

	public ArrayList<String> getContentImgs() {
		return contentImgs;
	}

	public void setContentStr(String contentStr) {
		this.contentStr = contentStr;
	}

	public String getContentStr() {
		return contentStr;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public void setGood(String good) {
		this.good = good;
	}

	public String getGood() {
		return good;
	}

	public void setHasPraised(String hasPraised) {
		this.hasPraised = hasPraised;
	}

	public String getHasPraised() {
		return hasPraised;
	}

}
