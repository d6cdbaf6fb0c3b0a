/*
 * Holds one channel's image, name and introduction, plus a followed flag; ChannelFragment passes
 * the name as the postTag extra when a channel is opened.
 */
package com.tallerix.app.bean;

public class ChannelBean {
	private String img;// 头像
	private String name;// 频道名
	private String intruduce;// 频道简介
	private boolean ifConcern;// 用来记录是否关注该频道，客户端使用

	public ChannelBean() {
	}

	/**
	 * Leaves ifConcern at its default of false; it is set separately through setIfConcern.
	 */
	public ChannelBean(String img, String name, String intruduce) {
		this.img = img;
		this.name = name;
		this.intruduce = intruduce;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIntruduce(String intruduce) {
		this.intruduce = intruduce;
	}

	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public String getIntruduce() {
		return intruduce;
	}

	public void setIfConcern(boolean ifConcern) {
		this.ifConcern = ifConcern;
	}

	public boolean getIfConcern() {
		return ifConcern;
	}

}
