/*
 * Base for the simple screens. It sets the shared layout with a title, text and image, and
 * subclasses call show from onCreate after super.onCreate, which must run first so the views
 * exist.
 */
package com.tallerix.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 简单页面：标题、一张图片和一段文字
 */
public abstract class PlainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
	}

	/**
	 * 显示标题、文字和服务器上的图片（path为空时不显示图片）
	 */
	protected void show(String title, String content, String path) {
		((TextView) findViewById(R.id.actionbar_title)).setText(title);
		((TextView) findViewById(R.id.tv_cnt)).setText(content);
		if (path != null && !path.equals("")) {
			// The path is relative to the server, e.g. /img/a.png becomes HOST + /img/a.png, and
			// the loader fetches it asynchronously.
			ImageLoader.getInstance().displayImage(Constants.HOST + path, (ImageView) findViewById(R.id.iv_img));
		}
	}
}
