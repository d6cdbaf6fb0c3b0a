/*
 * Shows one image from the paths list at the given index, titled by its 1-based position.
 */
package com.tallerix.app.ui;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * 大图：显示帖子的第index张图片
 */
public class ShowBigImagesActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
		int index = getIntent().getIntExtra("index", 0);
		// e.g. index 0 of 3 paths gives the title 1/3.
		show((index + 1) + "/" + paths.size(), "", paths.get(index));
	}
}
