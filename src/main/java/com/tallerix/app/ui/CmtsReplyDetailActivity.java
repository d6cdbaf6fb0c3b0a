/*
 * Shows a fixed post-detail title and the postId extra as text, with no image.
 */
package com.tallerix.app.ui;

import android.os.Bundle;

/**
 * 帖子详情
 */
public class CmtsReplyDetailActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show("帖子详情", "帖子ID：" + getIntent().getStringExtra("postId"), "");
	}
}
