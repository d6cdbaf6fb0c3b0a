/*
 * Holds two channel lists, followed and hot, which ChannelFragment reads after a network load to
 * fill its header list and its main list.
 */
package com.tallerix.app.bean;

import java.util.ArrayList;

public class Channel {
	private ArrayList<ChannelBean> concerns;// 已关注的频道列表
	private ArrayList<ChannelBean> hots;// 热门频道列表

	public Channel() {
	}

	public void setConcerns(ArrayList<ChannelBean> concerns) {
		this.concerns = concerns;
	}

	public void setHots(ArrayList<ChannelBean> hots) {
		this.hots = hots;
	}

	public ArrayList<ChannelBean> getConcerns() {
		return concerns;
	}

	public ArrayList<ChannelBean> getHots() {
		return hots;
	}

}
