/*
 * Shows the achievement draft held in MyApplication with its type in brackets before the content,
 * puts a local image file in place of the server image if one was passed, and reveals a confirm
 * button that returns RESULT_OK.
 */
package com.tallerix.app.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tallerix.app.MyApplication;
import com.tallerix.app.R;

import java.util.Map;

/**
 * 预览要发布的成就，确定后返回RESULT_OK
 */
public class GainPreviewActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map must be set through MyApplication.setGain before this screen starts; it supplies
		// achieveTitle, achieveType, achieveContent and achieveImage.
		Map<String, String> gain = MyApplication.getInstance().getGain();
		String imagePath = getIntent().getStringExtra("imagePath");
		// e.g. type 秘密 with content abc shows as [秘密] abc.
		show(gain.get("achieveTitle"), "[" + gain.get("achieveType") + "] " + gain.get("achieveContent"),
				gain.get("achieveImage"));
		// When set, the local file replaces the server image in the same view.
		if (imagePath != null && !imagePath.equals("")) {
			((ImageView) findViewById(R.id.iv_img)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
		}
		View btn = findViewById(R.id.btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
