/*
 * Searches gains by title for the stored user and lists the results, each row opening a detail
 * screen. The search text arrives as the "search_title" extra, is put into the edit field, and
 * init runs a search at once; the search button runs it again. search() runs achieveSearchAction
 * on a worker thread, which posts a form to the server and turns the JSON reply into GainBean
 * objects. It sends them to handler, which runs on the main thread, dismisses the progress dialog
 * and binds the list. A null result means the request failed, and an empty list means nothing
 * matched.
 */
package com.tallerix.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.GainAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.utils.PreferenceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GainSearchActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "GainSearchActivity";
	private ImageView iv_cancel;
	private ImageView iv_search;
	private EditText edt_search;
	private ListView ltv;

	private GainAdapter adapter;
	/**
	 * Holds the list from the last successful search; the handler sets it and the item click
	 * listener reads it by position, so the two stay in step with the rows shown.
	 */
	private ArrayList<GainBean> datalist;

	/**
	 * Written by search() on the main thread just before the worker thread reads it to build the
	 * request.
	 */
	private String search_title;
	private ProgressDialog pd;

	/**
	 * Values for Message.what, sent from the worker thread and checked in handler.
	 */
	private static final int SEARCH_FAILED = 0;
	private static final int SEARCH_SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gain_search);
		init();
	}

	public void init() {
		// When the extra is absent the field starts empty, and the search started at the end of
		// init only shows the empty-input toast.
		search_title = getIntent().getStringExtra("search_title");

		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(this);
		edt_search = (EditText) findViewById(R.id.edt_search);
		edt_search.setText(search_title);
		iv_search = (ImageView) findViewById(R.id.iv_gain_search);
		iv_search.setOnClickListener(this);

		ltv = (ListView) findViewById(R.id.ltv);
		ltv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// open the detail page of the chosen gain
				Intent intent = new Intent(GainSearchActivity.this,
						GainDetailActivity.class);
				// The position indexes datalist, the same list that the handler last bound to the
				// adapter.
				GainBean bean = datalist.get(position);
				intent.putExtra("achieveId", bean.getGainId());
				intent.putExtra("achieveTitle", bean.getTitle());
				intent.putExtra("isCollected", bean.getIsCollected());
				intent.putExtra("achieveImage", bean.getImg());
				intent.putExtra("achieveContent", bean.getCnt());
				intent.putExtra("replyCount", bean.getTucaoNum());
				intent.putExtra("getCount", bean.getFinishNum());
				intent.putExtra("pagerIndex", 0);
				startActivity(intent);
			}

		});

		adapter = new GainAdapter(this);
		// The callback ignores the type it receives.
		adapter.setCallback(new GainAdapter.GainCallback() {

			@Override
			public void call(int type) {
			}
		});

		// Runs a search at once with the text passed in the intent.
		search();
	}

	public void search() {
		// The text is trimmed first, so input made only of spaces counts as empty and no request
		// is sent.
		search_title = edt_search.getText().toString().trim();
		if (TextUtils.isEmpty(search_title)) {
			Toast.makeText(this, "输入不能为空哦~", Toast.LENGTH_SHORT).show();
		} else {
			// Each search makes a new dialog; pd keeps only the latest, and that is the one the
			// handler and onDestroy dismiss.
			pd = new ProgressDialog(this);
			pd.setMessage("正在搜索，请稍候...");
			pd.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, GainSearchActivity.this.search_title);
					// This blocking network call stays off the main thread, where Android refuses
					// network access.
					ArrayList<GainBean> result = achieveSearchAction(
							PreferenceUtils.getInstance(
									GainSearchActivity.this).getSettingUserId(),
							GainSearchActivity.this.search_title);
					
					if(result==null){
						GainSearchActivity.this.handler.sendEmptyMessage(
								SEARCH_FAILED);
					}else{
						Message msg=new Message();
						msg.what=SEARCH_SUCCESS;
						msg.obj=result;
						GainSearchActivity.this.handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * Created on the main thread in a field initializer, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The dialog is dismissed before either branch, so a failure never leaves the spinner
			// up; leaving the screen dismisses it too (onDestroy).
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (msg.what == SEARCH_FAILED) {
				Toast.makeText(GainSearchActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();

			} else if (msg.what == SEARCH_SUCCESS) {
				// The cast holds because search() only sends SEARCH_SUCCESS with the ArrayList
				// returned by achieveSearchAction.
				datalist = (ArrayList<GainBean>) msg.obj;

				if (datalist.size() == 0) {
					Toast.makeText(GainSearchActivity.this, "暂时没有相关成就哦", Toast.LENGTH_SHORT)
							.show();
				}

				// An empty list is still bound, so rows from an earlier search are cleared.
				adapter.bindData(datalist);
				adapter.notifyDataSetChanged();
				ltv.setAdapter(adapter);
			}

		};
	};

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would be reported as a leaked
		// window.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	public ArrayList<GainBean> achieveSearchAction(String userId,
			String achieveSearch) {
		String url = Constants.HOST + "/WeBoth/action/AchieveSearchAction.php";
		HttpPost post = new HttpPost(url);
		ArrayList<GainBean> result = null;
		HttpClient client = new DefaultHttpClient();
		// Set Timeout: One is the connection Timeout
		// the other is the socket Timeout
		client.getParams().setParameter("http.connection.timeout", 5000);
		// Both timeouts are in milliseconds, so each stage of the request waits at most 5 seconds.
		client.getParams().setParameter("http.socket.timeout", 5000);
		// Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("achieveSearch", achieveSearch));
		try {
			// Encoding the form as UTF-8 keeps non-ASCII search text intact.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			// Any status other than 200 leaves result null, which the caller reports as a failed
			// search.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject json = new JSONObject(EntityUtils.toString(response
						.getEntity()));
				if (json != null) {
					Log.i(TAG, json.toString());
					// The list is created before the array is read. A reply without "achieveList"
					// therefore hits the inner catch and returns an empty list, not null. A bad
					// element stops the loop but keeps the beans already added.
					result = new ArrayList<GainBean>();
					try {
						JSONArray datas = json.getJSONArray("achieveList");
						for (int i = 0; i < datas.length(); i++) {
							JSONObject ele = datas.getJSONObject(i);
							GainBean bean = new GainBean();
							// optString returns "" for missing keys, so absent fields become empty
							// strings, not errors.
							bean.setId(ele.optString("achieveUser"));
							bean.setName(ele.optString("userName"));
							bean.setGainId(ele.optString("achieveId"));
							bean.setTitle(ele.optString("achieveTitle"));
							bean.setImg(ele.optString("achieveImage"));
							bean.setCnt(ele.optString("achieveContent"));
							bean.setTucaoNum(ele.optString("mesgCount"));
							bean.setFinishNum(ele.optString("getCount"));
							bean.setTime(ele.optString("achieveTime"));
							// Get the status of gain
							if (ele.optString("isGet").equals("0")) {
								// isGet "0" gives not got but collected, "1" gives got and
								// collected, and any other value, including a missing key, gives
								// neither.
								bean.setIsGet(false);
								bean.setIsCollected(true);
							} else if (ele.optString("isGet").equals("1")) {
								bean.setIsGet(true);
								bean.setIsCollected(true);
							} else {
								bean.setIsGet(false);
								bean.setIsCollected(false);
							}
							result.add(bean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				// Runs on every path, including after an exception, so the client's connections
				// are always released.
				client.getConnectionManager().shutdown();
			}
		}
		// Null here means the status check failed or an exception was thrown outside the inner
		// parse.
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_cancel:
			finish();
			break;

		case R.id.iv_gain_search:
			search();
			break;

		default:
			break;
		}
	}
}
