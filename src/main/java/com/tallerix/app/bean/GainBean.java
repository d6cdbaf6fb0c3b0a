/*
 * Carries one achievement as a User subtype: its picture, text fields, counts stored as strings,
 * time and name, the viewer's got and collected flags, and paging data with owned and total
 * counts. TopicDetailBean pairs one of these with a list of notes.
 */
package com.tallerix.app.bean;

public class GainBean extends User {
	private String img;// 成就图片
	private String title;// 成就类容
	private String cnt;// 成就文字
	/**
	 * Counts are kept as String, so callers parse them if they need arithmetic.
	 */
	private String tucao_num;// 吐槽人数
	private String finish_num;// 完成人数
	private String time;// 时间
	private String name;// 发起成就的名字

	private boolean isGet;// 用来判断该成就是否获得

	private boolean isCollected;// 判断该成就是否收藏

	private String gainId;

	private int userGetCount;// 自己拥有的成就个数
	private int totalAchieveCount;// 总的成就
	private int pageIndex;// 当前的页码
	private int totalPages;// 总页码数
	private String achieveType;// 成就所属的类型

	public GainBean() {
		super();
	}

	/**
	 * Leaves gainId, isCollected and the paging fields at their defaults (null, false, 0); the
	 * implicit User() constructor still runs first.
	 */
	public GainBean(String img, String title, String cnt, String tucao_num,
			String finish_num, String time, String name, boolean isGet) {
		this.img = img;
		this.title = title;
		this.cnt = cnt;
		this.tucao_num = tucao_num;
		this.finish_num = finish_num;
		this.time = time;
		this.name = name;
		this.isGet = isGet;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCnt(String cnt) {
		this.cnt = cnt;
	}

	/**
	 * Accessor names differ from field names here and below: FinishNum for finish_num, TucaoNum
	 * for tucao_num, GetCount for userGetCount, AchieveCount for totalAchieveCount.
	 */
	public void setFinishNum(String finish_num) {
		this.finish_num = finish_num;
	}

	public void setIsGet(boolean isGet) {
		this.isGet = isGet;
	}

	public String getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public String getCnt() {
		return cnt;
	}

	public String getFinishNum() {
		return finish_num;
	}

	public boolean getIsGet() {
		return isGet;
	}

	/**
	 * Overrides User's name accessors so both read and write the name field declared here,
	 * including when called through a User reference.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setTucaoNum(String tucao_num) {
		this.tucao_num = tucao_num;
	}

	public String getTucaoNum() {
		return tucao_num;
	}

	public void setGainId(String gainId) {
		this.gainId = gainId;
	}

	public String getGainId() {
		return gainId;
	}

	public void setIsCollected(boolean isCollected) {
		this.isCollected = isCollected;
	}

	public boolean getIsCollected() {
		return isCollected;
	}

	public void setGetCount(int userGetCount) {
		this.userGetCount = userGetCount;
	}

	public int getGetCount() {
		return userGetCount;
	}

	public void setAchieveCount(int totalAchieveCount) {
		this.totalAchieveCount = totalAchieveCount;
	}

	public int getAchieveCount() {
		return totalAchieveCount;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setAchieveType(String achieveType) {
		this.achieveType = achieveType;
	}

	public String getAchieveType() {
		return achieveType;
	}

}
