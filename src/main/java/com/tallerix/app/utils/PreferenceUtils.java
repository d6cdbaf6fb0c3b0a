/*
 * Reads and writes the app's private settings file: the signed-in user id, one-time flags for
 * first visits and the achievement tip, and the recommendation page's last time. Each getInstance
 * call builds a new wrapper over the same named preferences, and each setter commits at once.
 */
package com.tallerix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置：登录用户的id，各页面第一次打开的标记，推荐页的最后更新时间
 */
public class PreferenceUtils {

	public static final String PREFERENCE_NAME = "tallerix_setting";
	public static final String SETTING_USER_ID = "userId";
	private static final String FIRST_CHANNEL = "firstChannel";
	private static final String FIRST_GAIN = "firstGain";
	private static final String FIRST_GULU = "firstGulu";
	private static final String RCMD_TIME = "rcmdTime";
	private static final String IF_SHOW_GAIN_TIP = "ifShowGainTip";

	private SharedPreferences preferences;

	private PreferenceUtils(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceUtils getInstance(Context context) {
		// The application context is used so a wrapper never holds on to an activity; wrappers
		// share state only through the stored file.
		return new PreferenceUtils(context.getApplicationContext());
	}

	// 登录用户的id，没有登录时为""
	public String getSettingUserId() {
		return preferences.getString(SETTING_USER_ID, "");
	}

	public boolean getFirstChannel() {
		// Defaults to true, so a fresh install counts as a first visit until
		// setFirstChannel(false) is called; the other first-visit flags and the tip flag work the
		// same way.
		return preferences.getBoolean(FIRST_CHANNEL, true);
	}

	public void setFirstChannel(boolean first) {
		// commit writes to disk synchronously before returning, and the other setters do the same.
		preferences.edit().putBoolean(FIRST_CHANNEL, first).commit();
	}

	public boolean getFirstGain() {
		return preferences.getBoolean(FIRST_GAIN, true);
	}

	public void setFirstGain(boolean first) {
		preferences.edit().putBoolean(FIRST_GAIN, first).commit();
	}

	public boolean getFirstGulu() {
		return preferences.getBoolean(FIRST_GULU, true);
	}

	public void setFirstGulu(boolean first) {
		preferences.edit().putBoolean(FIRST_GULU, first).commit();
	}

	// 推荐页上次看到的最新成就的时间，没有时为""
	public String getRcmdTime() {
		return preferences.getString(RCMD_TIME, "");
	}

	public void setRcmdTime(String time) {
		preferences.edit().putString(RCMD_TIME, time).commit();
	}

	public boolean getIfShowGainTip() {
		return preferences.getBoolean(IF_SHOW_GAIN_TIP, true);
	}

	public void setIfShowGainTip(boolean show) {
		preferences.edit().putBoolean(IF_SHOW_GAIN_TIP, show).commit();
	}
}
