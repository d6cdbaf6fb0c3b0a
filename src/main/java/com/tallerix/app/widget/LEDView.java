/*
 * Clock text view driven by one self-reposting Runnable on a Handler bound to the constructing
 * thread's looper; start() begins the chain and stop() cancels it.
 */
package com.tallerix.app.widget;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 每秒走动的时间显示（时:分:秒）
 */
public class LEDView extends TextView {

	private Handler handler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			setText(DateFormat.format("HH:mm:ss", System.currentTimeMillis()));
			// Reposts itself, so the text refreshes about once a second until stop() removes the
			// pending tick.
			handler.postDelayed(this, 1000);
		}
	};

	public LEDView(Context context) {
		super(context);
	}

	public LEDView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		// Drops any pending tick first, so a repeated start() keeps one chain instead of two
		// ticking side by side.
		handler.removeCallbacks(tick);
		tick.run();
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
