/*
 * Shows an achievement's title, content and image from intent extras, then places the list of
 * finishers below it, passing on all extras.
 */
package com.tallerix.app.ui;

import android.os.Bundle;

import com.tallerix.app.R;
import com.tallerix.app.fragment.GainFinishedFragment;

/**
 * 成就详情：成就内容和完成它的人
 */
public class GainDetailActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(getIntent().getStringExtra("achieveTitle"), getIntent().getStringExtra("achieveContent"),
				getIntent().getStringExtra("achieveImage"));
		// Added only on first creation. After recreation the fragment manager restores the
		// existing fragment, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flt_content, GainFinishedFragment.newInstance(getIntent().getExtras())).commit();
		}
	}
}
