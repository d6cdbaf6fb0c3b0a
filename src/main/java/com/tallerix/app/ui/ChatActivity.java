/*
 * Shows the plain page titled with the userName extra and showing the headerUrl image, with empty
 * text.
 */
package com.tallerix.app.ui;

import android.os.Bundle;

/**
 * 和一个用户聊天
 */
public class ChatActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(getIntent().getStringExtra("userName"), "", getIntent().getStringExtra("headerUrl"));
	}
}
