/*
 * Shows the plain page titled with the channel name passed as postTag, with no text and no image.
 */
package com.tallerix.app.ui;

import android.os.Bundle;

/**
 * 频道里的帖子
 */
public class ChannelNoteActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(getIntent().getStringExtra("postTag"), "", "");
	}
}
