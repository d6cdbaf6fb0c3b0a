/*
 * Holds two Topic lists, hot topics and own achievements; the latter is stored in myAchieve but
 * accessed through setAchieve and getAchieve.
 */
package com.tallerix.app.bean;

import java.util.ArrayList;

public class TopicBean {
	private ArrayList<Topic> hotTopic;// 热门话题列表
	private ArrayList<Topic> myAchieve;// 自己的成就列表

	public TopicBean() {
	}

	public void setHotTopic(ArrayList<Topic> hotTopic) {
		this.hotTopic = hotTopic;
	}

	public void setAchieve(ArrayList<Topic> myAchieve) {
		this.myAchieve = myAchieve;
	}

	public ArrayList<Topic> getHotTopic() {
		return this.hotTopic;
	}

	public ArrayList<Topic> getAchieve() {
		return this.myAchieve;
	}

}
