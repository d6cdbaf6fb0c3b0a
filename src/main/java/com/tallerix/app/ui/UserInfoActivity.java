package com.tallerix.app.ui;

import android.os.Bundle;

/**
 * 个人主页
 */
public class UserInfoActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows only the id from the extra; no profile data is loaded.
		show("个人主页", "用户ID：" + getIntent().getStringExtra("userId"), "");
	}
}
