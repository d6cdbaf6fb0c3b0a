/*
 * Runs a daily matching screen. Inside a fixed period of the day it asks the server for a match
 * for the stored user and shows the matched person in a dialog; outside that period it shows a
 * count-down panel. On the first visit two intro dialogs appear one after the other, and the
 * second closes the screen with RESULT_OK. match() calls HttpClientApi.MatchAction on a worker
 * thread and posts the CommonBean to handler on the main thread. The handler stores it in bean
 * before showMatchedDialog reads it.
 */
package com.tallerix.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.CommonBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.utils_image.ImageOptions;
import com.tallerix.app.widget.LEDView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

public class GuluActivity extends Activity implements View.OnClickListener {

	// match result returned
	private static final int MATCH_BACK = 1;
	/**
	 * Values for Message.what sent by match() and checked in handler.
	 */
	private static final int ERROR_OTHER = 0;

	private PreferenceUtils preference;

	/**
	 * Kept as fields so the button listeners can dismiss the dialog that opened them.
	 */
	private android.app.AlertDialog firstDialog;
	private android.app.AlertDialog secondDialog;

	/**
	 * Set only by the handler on a MATCH_BACK message; showMatchedDialog and its click listeners
	 * read it, so they run only after a match has arrived.
	 */
	private CommonBean bean;

	private RelativeLayout rlt_count;
	private RelativeLayout rlt_match;
	private LEDView ledView;

	// matching period in seconds of the day; outside it the count down shows
	private long minSec = 81600;
	/**
	 * Both bounds are inclusive: 81600 s is 22:40:00 and 84000 s is 23:20:00.
	 */
	private long maxSec = 84000;
	/**
	 * Computed only in initView, so the panel choice is made once per onCreate.
	 */
	private long curSec;
	private Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gulu);
		preference = PreferenceUtils.getInstance(this);
		// showDialogFirst clears this flag, so the intro appears only on the first visit.
		if (preference.getFirstGulu()) {
			showDialogFirst();
		}
		initView();
	}

	public void initView() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Seconds since local midnight; at 22:45:30 this is 22*3600 + 45*60 + 30 = 81930, which
		// lies inside the period, so the match panel shows and a request starts.
		curSec = calendar.get(Calendar.HOUR_OF_DAY) * 3600
				+ calendar.get(Calendar.MINUTE) * 60
				+ calendar.get(Calendar.SECOND);

		rlt_count = (RelativeLayout) findViewById(R.id.rlt_count);
		rlt_match = (RelativeLayout) findViewById(R.id.rlt_match);
		ledView = (LEDView) findViewById(R.id.ledView);
		ledView.start();
		if (curSec >= minSec && curSec <= maxSec) {
			rlt_count.setVisibility(View.GONE);
			rlt_match.setVisibility(View.VISIBLE);
			match();
		} else {
			rlt_count.setVisibility(View.VISIBLE);
			rlt_match.setVisibility(View.GONE);
		}
	}

	@SuppressLint("InflateParams")
	public void showMatchedDialog() {
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
				this).create();
		// The view is set after show() so the alert's own layout, put in place when the dialog
		// first shows, does not replace it.
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
		dialog.show();
		dialog.getWindow().setContentView(v);

		ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
		TextView name = (TextView) v.findViewById(R.id.tv_name);
		ImageView sex = (ImageView) v.findViewById(R.id.iv_sex);
		
		TextView scl = (TextView) v.findViewById(R.id.tv_scl);
		TextView commonNum = (TextView) v.findViewById(R.id.tv_common_num);
		ListView ltv = (ListView) v.findViewById(R.id.ltv);
		
		Button btn = (Button) v.findViewById(R.id.btn_gouda);
		TextView score=(TextView) v.findViewById(R.id.tv_score);

		avatar.setImageResource(R.drawable.default_avatar);
		// An empty avatar path keeps the default image; otherwise the path is added to the host to
		// form the URL.
		if (!bean.getAvatar().equals("")) {
			ImageLoader.getInstance().displayImage(
					Constants.HOST + bean.getAvatar(), avatar,
					ImageOptions.getOptions());
		}
		name.setText(bean.getName());
		// Any value other than the one literal checked gets the male icon.
		if(bean.getSex().equals("女")){
			sex.setImageResource(R.drawable.pic_female_1);
		}else{
			sex.setImageResource(R.drawable.pic_male_1);
		}
		
		if(bean.getGrade().equals("")){
			// The default grade is written into the bean itself, so later reads of the same bean
			// see it too.
			bean.setGrade("2015");
		}
		
		if(bean.getScl().equals("")){
			scl.setText(bean.getGrade()+"级");
		}else{
			scl.setText(bean.getScl()+"      "+bean.getGrade()+"级");
		}
		commonNum.setText(bean.getCommonList().size()+"条共同点");
		score.setText(bean.getScore());

		// Each entry of the common list is a map whose "title" value fills tv_title in one row.
		SimpleAdapter adapter = new SimpleAdapter(this, bean.getCommonList(),
				R.layout.row_gain_finished_gain, new String[] { "title" },
				new int[] { R.id.tv_title });
		ltv.setAdapter(adapter);

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// open the chat with the matched user
				Intent intent = new Intent(GuluActivity.this,
						ChatActivity.class);
				// The chat screen receives the matched user's id, name and avatar path.
				intent.putExtra("userId", bean.getUserId());
				intent.putExtra("userName", bean.getName());
				intent.putExtra("headerUrl", bean.getAvatar());
				startActivity(intent);
			}
		});

		avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(GuluActivity.this,
						UserInfoActivity.class);
				intent.putExtra("userId", bean.getUserId());
				startActivity(intent);
			}
		});
	}

	public void startMatch() {
		Toast.makeText(this, "startMatch", Toast.LENGTH_SHORT).show();
		rlt_count.setVisibility(View.GONE);
		rlt_match.setVisibility(View.VISIBLE);
		match();
	}

	public void startCountDown() {
		Toast.makeText(this, "startCount", Toast.LENGTH_SHORT).show();
		rlt_count.setVisibility(View.VISIBLE);
		rlt_match.setVisibility(View.GONE);
	}

	@SuppressLint("InflateParams")
	public void showDialogFirst() {
		// The flag is cleared before the dialog shows, so leaving partway through still keeps the
		// intro from showing again.
		preference.setFirstGulu(false);

		firstDialog = new android.app.AlertDialog.Builder(this).create();
		firstDialog.show();

		View v = LayoutInflater.from(this).inflate(R.layout.dialog_gulu, null);
		TextView cnt = (TextView) v.findViewById(R.id.tv_content);
		Button btn = (Button) v.findViewById(R.id.btn);

		String cntStr = getResources().getString(R.string.guluStr1);
		// The span colors the 11 characters that begin at the first '1' in the string resource.
		int start = cntStr.indexOf('1');

		SpannableString span = new SpannableString(cntStr);
		span.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.color_ff3300)), start, start + 11,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		cnt.setText(span);

		// As with the matched dialog, the content is set after show() so the alert's own layout
		// does not replace it.
		firstDialog.getWindow().setContentView(v);

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				firstDialog.dismiss();
				// The second dialog opens only from this button, after the first one closes.
				showDialogSecond();

			}
		});
	}

	@SuppressLint("InflateParams")
	public void showDialogSecond() {
		secondDialog = new android.app.AlertDialog.Builder(this).create();
		secondDialog.show();

		View v = LayoutInflater.from(this).inflate(R.layout.dialog_gulu, null);
		TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
		tv_title.setText("关于成就");
		TextView cnt = (TextView) v.findViewById(R.id.tv_content);

		String cntStr = getResources().getString(R.string.guluStr2);

		cnt.setText(cntStr);

		TextView hint = (TextView) v.findViewById(R.id.tv_hint);
		hint.setVisibility(View.GONE);
		TextView hint2 = (TextView) v.findViewById(R.id.tv_hint2);
		hint2.setVisibility(View.GONE);

		Button btn = (Button) v.findViewById(R.id.btn);
		btn.setText("现在就去看看！");

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				secondDialog.dismiss();
				// RESULT_OK is set before finish() so a caller that started this screen for a
				// result receives it.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.abc_slide_in_bottom,
						R.anim.abc_slide_out_top);
			}
		});

		secondDialog.getWindow().setContentView(v);
	}

	public void match() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				CommonBean result = HttpClientApi
						.MatchAction(preference.getSettingUserId());

				// A null result only shows a generic error toast; the panels stay as they are.
				if (result == null) {
					handler.sendEmptyMessage(ERROR_OTHER);
				} else {
					Message msg = new Message();
					msg.what = MATCH_BACK;
					msg.obj = result;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == ERROR_OTHER) {
				Toast.makeText(GuluActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
			} else if (msg.what == MATCH_BACK) {
				bean = (CommonBean) msg.obj;
				// The server can reply without a match, and the bean then carries the message to
				// show.
				if (!(bean.getIfMatch())) {
					Toast.makeText(GuluActivity.this, bean.getMatchError(), Toast.LENGTH_SHORT)
							.show();
				} else if (!isFinishing()) {
					// the screen may have been left while the request ran
					showMatchedDialog();
				}
			}
		};
	};

	@Override
	public void onBackPressed() {
		// Finishes with the same slide animation that the second intro dialog uses.
		finish();
		overridePendingTransition(R.anim.abc_slide_in_bottom,
				R.anim.abc_slide_out_top);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ledView.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stop() here pairs with the start() in onResume, so the LED view runs only while the
		// screen is in front.
		if (ledView != null) {
			ledView.stop();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
}
