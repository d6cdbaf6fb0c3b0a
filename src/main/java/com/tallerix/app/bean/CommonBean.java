/*
 * Plain data holder for the comparison between the signed-in user and another user, filled field
 * by field by HttpClientApi.parseCommon from a meet or match response. Every value stays as the
 * server's string except the match flag and the list of shared achievements.
 */
package com.tallerix.app.bean;

import java.util.ArrayList;
import java.util.Map;

/**
 * 另一个用户和自己的共同点（勾搭、匹配、完成成就的人）。
 */
public class CommonBean {
	private String avatar;// 头像
	private String name;// 名字
	/**
	 * parseCommon fills this from the response key getUser.
	 */
	private String userId;// 用户id
	private String sex;// 性别
	private String scl;// 学校
	private String grade;// 年级
	private String score;// 匹配分数
	/**
	 * When built by parseCommon this is never null: it is an empty list if the response has no
	 * commonList array.
	 */
	private ArrayList<Map<String, String>> commonList;// 共同完成的成就，每项的"title"是成就标题
	/**
	 * Defaults to false, which is also what parseCommon sets when the key is absent.
	 */
	private boolean ifMatch;// 是否匹配成功
	/**
	 * parseCommon sets this to an empty string rather than null when the key is missing.
	 */
	private String matchError;// 匹配失败的原因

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

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSex() {
		return sex;
	}

	public void setScl(String scl) {
		this.scl = scl;
	}

	public String getScl() {
		return scl;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getGrade() {
		return grade;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getScore() {
		return score;
	}

	public void setCommonList(ArrayList<Map<String, String>> commonList) {
		this.commonList = commonList;
	}

	public ArrayList<Map<String, String>> getCommonList() {
		return commonList;
	}

	public void setIfMatch(boolean ifMatch) {
		this.ifMatch = ifMatch;
	}

	public boolean getIfMatch() {
		return ifMatch;
	}

	public void setMatchError(String matchError) {
		this.matchError = matchError;
	}

	public String getMatchError() {
		return matchError;
	}

}
