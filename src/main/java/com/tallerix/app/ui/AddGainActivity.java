/*
 * Lets the user compose and post an achievement: a title, a text body, one of five categories, a
 * "got it" checkbox and one image chosen from a pager. On creation a background thread fetches the
 * server's default image paths, and the main-thread handler turns them into pager pages. Locally
 * picked images arrive through a broadcast and are inserted at the front of the pager. Posting
 * runs either directly or through a preview screen whose OK result triggers the same submit.
 * packGain reads the shared selection state (category index, pager index, title, body) and also
 * sets uploadImagePath, which the multipart upload then reads, so packGain must run before that
 * path is used.
 */
package com.tallerix.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.MyApplication;
import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.MyPagerAdapter;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AddGainActivity";

	/**
	 * Request code for the preview screen; onActivityResult submits only when this code returns
	 * with RESULT_OK.
	 */
	public static final int REQUEST_PVGAIN = 2;

	private PreferenceUtils mPreference;

	private ProgressDialog pd = null;

	private ViewPager vp;
	private MyPagerAdapter adapter;

	private ArrayList<View> datas;
	private MyCropReceiver receiver;
	/**
	 * Local file paths of picked images, newest at index 0; kept in step with the first
	 * imagePaths.size() pages of datas.
	 */
	private ArrayList<String> imagePaths;
	/**
	 * Server-relative default image paths; the handler replaces this list with the fetched one,
	 * and those pages follow the picked ones in datas.
	 */
	private ArrayList<String> defaultImagePaths;
	/**
	 * Local path of the picked image to upload, or empty when a default image is selected; written
	 * by packGain.
	 */
	private String uploadImagePath = "";

	private ImageView iv_left, iv_right;
	private LinearLayout llt_tip;

	private EditText edt_title;
	private EditText edt_cnt;
	private TextView tv_remain;
	private RadioGroup rg;
	private RadioButton rb1, rb2, rb3, rb4, rb5;
	private ArrayList<RadioButton> rbs;
	private CheckBox cb;

	/**
	 * Indexes both rbs and achieveTypes (0 to 4); starts at 3, so the fourth category is sent if
	 * the user never changes it.
	 */
	private int curRBIndex = 3;
	/**
	 * Current pager page, set by the page listener and reset to 0 when a picked image is inserted.
	 */
	private int curVPIndex = 0;

	private String title;
	private String cnt;
	/**
	 * Order matches rb1 to rb5, so curRBIndex picks the category text sent as achieveType.
	 */
	private String[] achieveTypes = { "爱好", "挑战", "糗事", "杂项", "秘密" };

	private static final int SUBMIT_SUCCESS = 0;
	private static final int SUBMIT_FAILED = 1;
	private static final int DEFAULT_IMAGE_SUCCESS = 3;
	private static final int DEFAULT_IMAGE_FAILED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, because window features can't
		// be requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_gain);
		((TextView) findViewById(R.id.actionbar_title)).setText("发布成就");
		registerCropReceiver();
		mPreference = PreferenceUtils.getInstance(this);
		initView();
	}

	@SuppressLint("InflateParams")
	public void initView() {
		// The fetch starts before the lists below exist. Its result arrives through the handler on
		// the main thread, which can only run after initView returns, so datas and
		// defaultImagePaths are ready by then.
		getDefaultImage();
		imagePaths = new ArrayList<String>();
		defaultImagePaths = new ArrayList<String>();
		vp = (ViewPager) findViewById(R.id.vp);
		adapter = new MyPagerAdapter();
		datas = new ArrayList<View>();
		vp.setOnPageChangeListener(new MyOnPageChangeListener());

		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_left.setOnClickListener(this);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		iv_right.setOnClickListener(this);

		llt_tip = (LinearLayout) findViewById(R.id.llt_tip);
		// The tip stays hidden once closeTip has saved false to preferences.
		if (mPreference.getIfShowGainTip() == false) {
			llt_tip.setVisibility(View.INVISIBLE);
		}

		edt_title = (EditText) findViewById(R.id.edt_title);
		edt_cnt = (EditText) findViewById(R.id.edt_cnt);
		tv_remain = (TextView) findViewById(R.id.tv_remain);
		edt_cnt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows 50 minus the current length, e.g. 12 characters show 38; nothing here
				// stops the count from going negative.
				tv_remain.setText(String.valueOf(50 - s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		rg = (RadioGroup) findViewById(R.id.rg);
		rbs = new ArrayList<RadioButton>();
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rbs.add(rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rbs.add(rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rbs.add(rb3);
		rb4 = (RadioButton) findViewById(R.id.rb4);
		rbs.add(rb4);
		rb5 = (RadioButton) findViewById(R.id.rb5);
		rbs.add(rb5);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button id to its index in rbs and restyles the old and new
				// buttons.
				switch (checkedId) {
				case R.id.rb1:
					changeRBView(curRBIndex, 0);
					break;
				case R.id.rb2:
					changeRBView(curRBIndex, 1);
					break;
				case R.id.rb3:
					changeRBView(curRBIndex, 2);
					break;
				case R.id.rb4:
					changeRBView(curRBIndex, 3);
					break;
				case R.id.rb5:
					changeRBView(curRBIndex, 4);
					break;

				default:
					break;
				}
			}
		});

		cb = (CheckBox) findViewById(R.id.cb);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});
	}

	/**
	 * Adds one rounded page per path, loading each image from Constants.HOST plus the path. It
	 * then rebinds the adapter and closes the dialog opened by getDefaultImage.
	 */
	public void refreshVP(List<String> paths) {
		for (String path : paths) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.pager_add_gain_pic, null);
			RoundImageView iv_add_gain = (RoundImageView) v
					.findViewById(R.id.iv_add_gain);
			iv_add_gain.setType(RoundImageView.TYPE_ROUND);
			iv_add_gain.setBorderRadius(10);
			ImageLoader.getInstance().displayImage(
					Constants.HOST + path,
					iv_add_gain);
			datas.add(v);
		}
		adapter.bindData(datas);
		vp.setAdapter(adapter);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Shows a dialog that can't be dismissed by touching outside it, then fetches off the main
	 * thread; the handler closes the dialog on both outcomes.
	 */
	public void getDefaultImage() {
		pd = new ProgressDialog(this);
		pd.setMessage("通讯中，请稍候...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<String> paths = achieveDefaultImageAction();
				// Null means the request or parsing failed; an empty list still counts as success
				// and adds no pages.
				if (paths == null) {
					handler.sendEmptyMessage(DEFAULT_IMAGE_FAILED);
				} else {
					Message msg = new Message();
					msg.obj = paths;
					msg.what = DEFAULT_IMAGE_SUCCESS;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Restyles only when the index actually changes: the previous button gets the normal
	 * background, the new one the selected look.
	 */
	public void changeRBView(int from, int to) {
		if (curRBIndex != to) {
			curRBIndex = to;
			rbs.get(from).setBackgroundResource(R.drawable.bg_rb_add_gain);
			rbs.get(from).setTextColor(
					AddGainActivity.this.getResources().getColor(
							R.color.color_5e5e5e));
			rbs.get(to).setBackgroundResource(
					R.drawable.bg_rb_add_gain_selected);
			rbs.get(to).setTextColor(
					AddGainActivity.this.getResources().getColor(
							R.color.color_333333));
		}
	}

	/**
	 * Validates the trimmed fields, stores the packed form in the application object for the
	 * preview screen and passes the image path as an extra.
	 */
	public void pvGain(View v) {
		title = edt_title.getText().toString().trim();
		cnt = edt_cnt.getText().toString().trim();
		if (title.equals("") || cnt.equals("")) {
			Toast.makeText(AddGainActivity.this, "输入不能为空哦~", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(AddGainActivity.this,
					GainPreviewActivity.class);
			// packGain must run before the putExtra below, because it is what sets
			// uploadImagePath.
			MyApplication.getInstance().setGain(packGain());
			intent.putExtra("imagePath", uploadImagePath);
			startActivityForResult(intent, REQUEST_PVGAIN);
			overridePendingTransition(R.anim.abc_slide_in_top,
					R.anim.abc_slide_out_bottom);
		}
	}

	// Picked images come first in the pager, newest first, followed by the default images.
	public Map<String, String> packGain() {
		// Example: with 2 picked and 3 default images, page 1 uploads imagePaths[1] as a file with
		// no achieveImage, while page 3 clears uploadImagePath and sends defaultImagePaths[1] as
		// achieveImage.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", mPreference.getSettingUserId());
		params.put("achieveType", achieveTypes[curRBIndex]);
		params.put("achieveTitle", title);
		params.put("achieveContent", cnt);
		// Sent as "1" or "0", so this field is never dropped by the blank-value filter in submit.
		params.put("isGet", cb.isChecked() ? "1" : "0");
		if (curVPIndex < imagePaths.size()) {
			uploadImagePath = imagePaths.get(curVPIndex);
		} else {
			uploadImagePath = "";
			// Skips achieveImage when the page index is beyond the default list, for example when
			// the default fetch failed and the list is empty.
			if (curVPIndex - imagePaths.size() < defaultImagePaths.size()) {
				params.put("achieveImage", defaultImagePaths.get(curVPIndex
						- imagePaths.size()));
			}
		}
		return params;
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Same validation as pvGain, but posts straight away without the preview.
	 */
	public void right(View v) {
		title = edt_title.getText().toString().trim();
		cnt = edt_cnt.getText().toString().trim();
		if (title.equals("") || cnt.equals("")) {
			Toast.makeText(AddGainActivity.this, "输入不能为空哦~", Toast.LENGTH_SHORT)
					.show();
		} else {
			submit();
		}
	}

	public void submit() {
		// The dialog can't be cancelled, so the user waits for the handler's success or failure
		// message.
		pd = new ProgressDialog(this);
		pd.setMessage("通讯中，请稍候...");
		pd.setCancelable(false);
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Java evaluates arguments left to right, so packGain sets uploadImagePath before
				// the field is read as the second argument.
				if (submit(packGain(), uploadImagePath) == true) {
					handler.sendEmptyMessage(SUBMIT_SUCCESS);
				} else {
					handler.sendEmptyMessage(SUBMIT_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Sends a multipart POST with 5-second connect and read timeouts. Returns true only on HTTP
	 * 200 with a JSON body whose "result" is true; any caught exception or other status leaves it
	 * false.
	 */
	public boolean submit(Map<String, String> params, String imagePath) {
		Log.i(TAG, imagePath);
		boolean result = false;
		String url = Constants.HOST + "/WeBoth/action/SetAchieveAction.php";
		HttpPost method = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		MultipartEntity entity = new MultipartEntity();
		try {
			String strResult = null;
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Null or blank values are left out, so an unset userId or achieveImage is simply
				// absent from the request.
				if (entry.getValue() != null
						&& entry.getValue().trim().length() > 0) {
					entity.addPart(entry.getKey(), new StringBody(
							entry.getValue(), Charset.forName("UTF-8")));
				}
			}
			if (!(imagePath == null || imagePath.equals(""))) {
				File file = new File(imagePath);
				// A path to a missing file sends the form without an upfile part rather than
				// failing.
				if (file != null && file.exists()) {
					FileBody body = new FileBody(file);
					entity.addPart("upfile", body);
				}
			}
			method.setEntity(entity);
			HttpResponse response = httpClient.execute(method);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(response.getEntity());
				Log.i(TAG, strResult);
				JSONObject json = new JSONObject(strResult);
				if (json != null) {
					// optBoolean yields false when "result" is missing or not a boolean.
					result = json.optBoolean("result");
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Runs on every path, including exceptions, so the client's connections are always
				// released.
				httpClient.getConnectionManager().shutdown();
			}
			// The local image file is removed once it has been sent; a failed submit keeps it for the retry.
			if (result && !imagePath.equals("")) {
				File file = new File(imagePath);
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
		return result;
	}

	/**
	 * Posts with no body and expects a JSON array; each element becomes one string path. Returns
	 * null on a non-200 status or any caught exception.
	 */
	public List<String> achieveDefaultImageAction() {
		List<String> paths = new ArrayList<String>();
		String url = Constants.HOST + "/WeBoth/action/AchieveDefaultImageAction.php";
		HttpPost method = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			HttpResponse response = httpClient.execute(method);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			} else {
				String strResult = EntityUtils.toString(response.getEntity());
				JSONArray array = new JSONArray(strResult);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						String path = array.optString(i);
						paths.add(path);
					}
					return paths;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	/**
	 * Saves the choice so that initView hides the tip on later visits as well.
	 */
	public void closeTip(View v) {
		mPreference.setIfShowGainTip(false);
		llt_tip.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens the selector for a single image with the camera allowed. It is started without a
	 * result, so this class gets the chosen path only through MyCropReceiver.
	 */
	public void pickImage(View v) {
		boolean showCamera = true;
		int maxNum = 1;
		int selectedMode = MultiImageSelectorActivity.MODE_SINGLE;
		Intent intent = new Intent(this, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA,
				showCamera);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxNum);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE,
				selectedMode);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			// Stays within the first and last page and shows a toast at either end instead of
			// moving.
			if (curVPIndex > 0) {
				vp.setCurrentItem(curVPIndex - 1);
			} else {
				Toast.makeText(this, "到头啦~", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.iv_right:
			if (curVPIndex < datas.size() - 1) {
				vp.setCurrentItem(curVPIndex + 1);
			} else {
				Toast.makeText(this, "到头啦~", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Created on the main thread, so the worker threads hand their results back here, where UI and
	 * dialog changes are allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBMIT_SUCCESS:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddGainActivity.this, "你的成就已发布~",
						Toast.LENGTH_SHORT).show();
				// A successful post closes the screen; a failed one keeps the form filled in so
				// the user can retry.
				finish();
				break;
			case SUBMIT_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddGainActivity.this, "操作失败，请重试！",
						Toast.LENGTH_SHORT).show();
				break;
			case DEFAULT_IMAGE_SUCCESS:
				// No dismiss here, because refreshVP closes the progress dialog after building the
				// pages.
				defaultImagePaths = (ArrayList<String>) msg.obj;
				refreshVP(defaultImagePaths);
				break;
			case DEFAULT_IMAGE_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddGainActivity.this, "获取图片失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PVGAIN && resultCode == RESULT_OK) {
			submit();
		}
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Records the selected page so that packGain and the arrow buttons use the page the
			// user sees.
			vp.setCurrentItem(position);
			curVPIndex = position;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Listens for the action that carries a picked image path; onDestroy unregisters it.
	 */
	public void registerCropReceiver() {
		receiver = new MyCropReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tallerix.cropAvatar.ACTION");
		registerReceiver(receiver, filter);
	}

	public class MyCropReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.tallerix.cropAvatar.ACTION")) {
				// Inserting at 0 mirrors the page that addPickedImageToPager inserts at the front
				// of datas.
				imagePaths.add(0, intent.getStringExtra("select_result"));
				addPickedImageToPager();
			}
		}
	}

	/**
	 * Decodes the newest picked file into a bitmap and adds it as the first page, then moves the
	 * pager there. If decoding fails, the path is dropped again so imagePaths stays aligned with
	 * the pages.
	 */
	@SuppressLint("InflateParams")
	public void addPickedImageToPager() {
		if (imagePaths.size() >= 1) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.pager_add_gain_pic, null);
			RoundImageView iv_add_gain = (RoundImageView) v
					.findViewById(R.id.iv_add_gain);
			Bitmap bm = BitmapFactory.decodeFile(imagePaths.get(0));
			if (bm != null) {
				iv_add_gain.setImageBitmap(bm);
				iv_add_gain.setType(RoundImageView.TYPE_ROUND);
				iv_add_gain.setBorderRadius(10);
				datas.add(0, v);
				adapter.bindData(datas);
				adapter.notifyDataSetChanged();
				// Setting the adapter again redraws the pages and shifts them; the selection then
				// resets to the new first page.
				vp.setAdapter(adapter);
				vp.setCurrentItem(0);
				curVPIndex = 0;
			} else {
				imagePaths.remove(0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver doesn't outlive the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
