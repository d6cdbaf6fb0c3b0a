/*
 * Pairs one GainBean achievement with a list of HomeBean notes; both fields stay null until their
 * setters are called.
 */
package com.tallerix.app.bean;

import java.util.ArrayList;

public class TopicDetailBean {
	private GainBean gain;
	private ArrayList<HomeBean> notes;

	public void setGain(GainBean gain) {
		this.gain = gain;
	}

	public GainBean getGain() {
		return this.gain;
	}

	public void setNotes(ArrayList<HomeBean> notes) {
		this.notes = notes;
	}

	public ArrayList<HomeBean> getNotes() {
		return this.notes;
	}

}
