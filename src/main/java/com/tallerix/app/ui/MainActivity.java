/*
 * Hosts the achievement and channel tabs in one container, switching by hiding one fragment and
 * showing the other so each keeps its state, and opens the match screen from a third tab. After
 * recreation the fragments are found again by tag. Only the achievement page is added at start;
 * the channel page is added the first time its tab is picked. A RESULT_OK back from the match
 * screen switches to the achievement tab.
 */
package com.tallerix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.fragment.ChannelFragment;
import com.tallerix.app.fragment.GainFragment;

/**
 * 主页：成就和频道两页，匹配页打开后返回成就页
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private static final int REQUEST_GULU = 1;

	private GainFragment gainFragment;
	private ChannelFragment channelFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.tv_tab_gain).setOnClickListener(this);
		findViewById(R.id.tv_tab_channel).setOnClickListener(this);
		findViewById(R.id.tv_tab_gulu).setOnClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		// Looking up by tag reuses fragments the system restored, instead of adding duplicates.
		gainFragment = (GainFragment) fm.findFragmentByTag("gain");
		channelFragment = (ChannelFragment) fm.findFragmentByTag("channel");
		if (channelFragment == null) {
			channelFragment = new ChannelFragment();
		}
		// 第一次进频道时的提示
		channelFragment.setCallback(new ChannelFragment.ChannelTipCallback() {
			@Override
			public void call() {
				Toast.makeText(MainActivity.this, "点右边的标记就能关注频道哦~", Toast.LENGTH_LONG).show();
			}
		});
		if (gainFragment == null) {
			gainFragment = new GainFragment();
			// The tag gain must match the lookup above for restoration to find this fragment.
			fm.beginTransaction().add(R.id.flt_content, gainFragment, "gain").commit();
		}
	}

	// 显示一页，隐藏另一页，标出显示的那页
	private void show(Fragment fragment, Fragment other, String tag) {
		// Only the gain and channel tags are passed here, so any tag other than gain colours the
		// channel tab.
		boolean gain = tag.equals("gain");
		((TextView) findViewById(R.id.tv_tab_gain)).setTextColor(getResources().getColor(
				gain ? R.color.ui_color : R.color.color_5e5e5e));
		((TextView) findViewById(R.id.tv_tab_channel)).setTextColor(getResources().getColor(
				gain ? R.color.color_5e5e5e : R.color.ui_color));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The channel page joins the container the first time it is shown, under the tag that
		// onCreate looks up.
		if (!fragment.isAdded()) {
			ft.add(R.id.flt_content, fragment, tag);
		}
		// e.g. before the channel tab was ever opened it is not added, so only the show step runs.
		if (other.isAdded()) {
			ft.hide(other);
		}
		ft.show(fragment).commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_tab_gain) {
			show(gainFragment, channelFragment, "gain");
		} else if (id == R.id.tv_tab_channel) {
			show(channelFragment, gainFragment, "channel");
		} else if (id == R.id.tv_tab_gulu) {
			// The match screen's result comes back to onActivityResult under REQUEST_GULU.
			startActivityForResult(new Intent(this, GuluActivity.class), REQUEST_GULU);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other results, such as leaving with back, keep the current tab as it is.
		if (requestCode == REQUEST_GULU && resultCode == RESULT_OK) {
			show(gainFragment, channelFragment, "gain");
		}
	}
}
