/*
 * Holds the process-wide application object so other code can reach it statically, sets up the
 * shared image loader once at start-up, and keeps the achievement map being previewed.
 */
package com.tallerix.app;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

public class MyApplication extends Application {

	private static MyApplication instance;

	// 正在预览的成就
	private Map<String, String> gain;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity runs, so getInstance returns this object from any screen.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void setGain(Map<String, String> gain) {
		this.gain = gain;
	}

	public Map<String, String> getGain() {
		return gain;
	}
}
