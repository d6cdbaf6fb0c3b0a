/*
 * Shows a pull-to-refresh, load-more list of achievements of type "杂项", fetched by form POST from
 * the server's achievement list action. refresh() and the load listener each start a background
 * thread that calls getAchieveList, which turns the JSON reply into GainBean items or null. The
 * thread then posts the result to handler under a message code. On the main thread the handler
 * replaces or appends to datalist and takes paging marks and counts from the last item. The
 * header's radio group switches condition between "最热" and "最新" and refreshes, and the adapter
 * callback moves the completed count shown in the header.
 */
package com.tallerix.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.GainAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.refresher.RefreshLayout;
import com.tallerix.app.ui.GainDetailActivity;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GainMixedFragment extends Fragment {

	private static final String TAG = "GainMixedFragment";
	
	private View rootView;
	private RefreshLayout swipeRefresh;
	private GainAdapter adapter;
	private ArrayList<GainBean> datalist;
	private ListView ltv;
	private GainAdapter.GainCallback callback;
	/**
	 * First visible row, saved when a load starts and restored after the append, because resetting
	 * the adapter scrolls the list back to the top.
	 */
	private int curPosition = 0;
	
	private TextView tv_count;
	private RadioGroup rg;
	private RadioButton rb_hot, rb_new;
	
	/**
	 * Copied from the last item's time after each success and sent as achieveTime on the next
	 * load; refresh always sends an empty time.
	 */
	private String lastTime = "";//每页的分页标记
	
	private String condition = "最新";//热门或最新
	private int pageIndex = 1;//当前页码
	private int totalPages = 0;//总的页数
	/**
	 * Sent to the server only when condition is "最热".
	 */
	private String isGetOrder = "1";
	
	//榜单页面涉及的用户的两个字段，即完成数量和成就总数量用于在上方表示
	private int userGetCount = 0;
	private int totalAchieveCount = 0;
	
	/**
	 * Codes the worker threads post to the handler; the success codes carry the fetched list in
	 * msg.obj.
	 */
	private static final int REFRESH_GAIN_FAILED = 2;
	private static final int REFRESH_GAIN_SUCCESS = 1;
	private static final int LOAD_GAIN_SUCCESS = 3;
	private static final int LOAD_GAIN_FAILED = 4;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			//界面已离开时不再处理
			if (getActivity() == null) {
				return;
			}
			//刷新事件处理
			if (msg.what == REFRESH_GAIN_FAILED) {
				swipeRefresh.setRefreshing(false);
				Toast.makeText(getActivity(), "数据获取失败，请重试!", Toast.LENGTH_SHORT).show();
			} else if (msg.what == REFRESH_GAIN_SUCCESS) {
				swipeRefresh.setRefreshing(false);
				// A refresh replaces the whole list; an empty result clears it but leaves
				// lastTime, the counts and the header as they were.
				datalist.clear();
				datalist.addAll((ArrayList<GainBean>) msg.obj);
				if (datalist.size() > 0) {
					// getAchieveList stamps the same page-wide counts and total on every item, so
					// the last item serves both as the paging mark and as the source of the
					// counts.
					lastTime = datalist.get(datalist.size() - 1).getTime();
					userGetCount = datalist.get(datalist.size() - 1).getGetCount();
					totalAchieveCount = datalist.get(datalist.size() - 1).getAchieveCount();
					totalPages = datalist.get(datalist.size() - 1).getTotalPages();
					refreshHeader(userGetCount, totalAchieveCount);
				}
				adapter.bindData(datalist);
				adapter.notifyDataSetChanged();
				// The adapter is first attached here, after the header and footer were added in
				// onCreateView.
				ltv.setAdapter(adapter);
			} else if (msg.what == LOAD_GAIN_FAILED) {
				swipeRefresh.setLoading(false);
				// the failed page is asked for again on the next load
				pageIndex = pageIndex - 1;
			} else if (msg.what == LOAD_GAIN_SUCCESS){
				//加载更多事件处理
				swipeRefresh.setLoading(false);
				ArrayList<GainBean> list = (ArrayList<GainBean>)msg.obj;
				// An empty page appends nothing and keeps lastTime, so the next load sends the
				// same mark again.
				if (list.size() > 0) {
					datalist.addAll(list);
					if (datalist.size() > 0) {
						lastTime = datalist.get(datalist.size() - 1).getTime();
						totalPages = datalist.get(datalist.size() - 1).getTotalPages();
					}
					adapter.bindData(datalist);
					adapter.notifyDataSetChanged();
					ltv.setAdapter(adapter);
					ltv.setSelection(curPosition);
				}
			}
		}
	};

	private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			refresh();
		}
	};
	
	private RefreshLayout.OnLoadListener mSwipeLoadListener = new RefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			curPosition = ltv.getFirstVisiblePosition();
			// Under "最热" loading stops once the page reaches the server's total; for example, with
			// totalPages 3 and pageIndex 3 no request is made. Under "最新" every load sends a
			// request, paged by lastTime instead.
			if (pageIndex >= totalPages && condition.equals("最热")) {
				swipeRefresh.setLoading(false);
			} else {
				// Raised before the thread starts so the request asks for the next page;
				// LOAD_GAIN_FAILED lowers it again.
				pageIndex = pageIndex + 1;
				final String userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// lastTime and pageIndex are read from the fields when the thread runs,
						// not captured when the load began.
						List<GainBean> gainList = getAchieveList(userId, lastTime, "杂项",
								condition, String.valueOf(pageIndex), isGetOrder);

						if (gainList == null) {
							handler.sendEmptyMessage(LOAD_GAIN_FAILED);
						} else {
							Message msg = new Message();
							msg.obj = gainList;
							msg.what = LOAD_GAIN_SUCCESS;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	};

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_gain_other, null);
		swipeRefresh = (RefreshLayout) rootView.findViewById(R.id.swipe_layout);

		// Set the color scheme of the SwipeRefreshLayout by providing 4 color
		// resource ids
		swipeRefresh.setColorScheme(R.color.umeng_comm_lv_header_color1,
				R.color.umeng_comm_lv_header_color2, R.color.umeng_comm_lv_header_color3, R.color.umeng_comm_lv_header_color4);

		// Mark an OnRefreshListener that will be invoked when the SwipeRefreshLayout is
		// pulled down.
		swipeRefresh.setOnRefreshListener(mSwipeRefreshListener);
		swipeRefresh.setOnLoadListener(mSwipeLoadListener);
		
		datalist = new ArrayList<GainBean>();
		adapter = new GainAdapter(getActivity());
		// type 1 adds one to the completed count and any other value subtracts one, while the
		// total stays the same; both cases redraw the header.
		callback = new GainAdapter.GainCallback() {

			@Override
			public void call(int type) {
				//type为1时已完成数量加一，否则减一
				if (type == 1) {
					userGetCount += 1;
					refreshHeader(userGetCount, totalAchieveCount);
				} else {
					userGetCount -= 1;
					refreshHeader(userGetCount, totalAchieveCount);
				}
			}
		};
		adapter.setCallback(callback);

		ltv = (ListView) rootView.findViewById(R.id.ltv);
		ltv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ltv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//列表头部不对应任何成就
				if (position < 1) {
					return;
				}
				//跳转到成就详情
				Intent intent = new Intent(getActivity(), GainDetailActivity.class);
				GainBean mGain = datalist.get(position - 1);
				intent.putExtra("achieveId", mGain.getGainId());
				intent.putExtra("achieveTitle", mGain.getTitle());
				intent.putExtra("isCollected", mGain.getIsCollected());
				intent.putExtra("achieveImage", mGain.getImg());
				intent.putExtra("achieveContent", mGain.getCnt());
				intent.putExtra("replyCount", mGain.getTucaoNum());
				intent.putExtra("getCount", mGain.getFinishNum());
				intent.putExtra("pagerIndex", 0);
				startActivity(intent);
			}
		});
		
		final View header = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_gain_other, null);
		View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_find, null);
		tv_count = (TextView) header.findViewById(R.id.tv_count);
		rg = (RadioGroup) header.findViewById(R.id.rg);
		rb_hot = (RadioButton) header.findViewById(R.id.rb_hot);
		rb_new = (RadioButton) header.findViewById(R.id.rb_new);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_hot) {
					condition = "最热";
					rb_hot.setBackgroundResource(R.drawable.bg_btn_gain_newest);
					rb_new.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
					refresh();
				} else if (checkedId == R.id.rb_new) {
					condition = "最新";
					rb_hot.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
					rb_new.setBackgroundResource(R.drawable.bg_btn_gain_newest);
					refresh();
				}
			}
		});

		// The header holds tv_count and the radio group, so refreshHeader and the condition switch
		// rely on it being inflated here.
		ltv.addHeaderView(header);
		ltv.addFooterView(footer, null, false);

		// Starts the first load. Its result arrives later through the handler, so datalist is
		// still empty when the view is returned.
		refresh();

		return rootView;
	}

	/**
	 * Load the items from Internet.
	 */
	public void refresh() {
		// The spinner stays on until the handler receives one of the two refresh codes.
		swipeRefresh.setRefreshing(true);
		final String userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A refresh always asks for page "1" with an empty time. The pageIndex field is
				// reset only under "最热"; under "最新" the request does not send it.
				if (condition.equals("最热")) {
					pageIndex = 1;
				}
				List<GainBean> gainList = getAchieveList(userId, "", "杂项",
						condition, "1", isGetOrder);
				if (gainList == null) {
					handler.sendEmptyMessage(REFRESH_GAIN_FAILED);
				} else {
					Message msg = new Message();
					msg.obj = gainList;
					msg.what = REFRESH_GAIN_SUCCESS;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@SuppressLint("InflateParams")
	public void refreshHeader(int getCount, int achieveCount) {
		tv_count.setText("已完成（" + getCount + "/" + achieveCount + "）");
	}

	/**
	 * Being static and synchronized, calls from the refresh and load threads run one at a time on
	 * the class lock. It returns null when the status is not 200 or the reply cannot be fetched or
	 * parsed, and an empty list when achieveList is empty.
	 */
	private static synchronized List<GainBean> getAchieveList(String userId, String achieveTime, String achieveType, 
			String condition, String pageIndex, String isGetOrder) {
		List<GainBean> gainList = null;
		String url = Constants.HOST + "/WeBoth/action/AchieveListAction.php";
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("achieveTime", achieveTime));
		if (null != achieveType) {
			nvps.add(new BasicNameValuePair("achieveType", achieveType));
		}
		nvps.add(new BasicNameValuePair("userId", userId));
		nvps.add(new BasicNameValuePair("condition", condition));
		// Only "最热" pages by number; "最新" pages by the achieveTime mark alone.
		if (condition.equals("最热")) {
			nvps.add(new BasicNameValuePair("pageIndex", pageIndex));
			nvps.add(new BasicNameValuePair("isGetOrder", isGetOrder));
		}
		
		HttpPost httpRequest = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			if (nvps != null) {
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nvps,
						"UTF-8");
				httpRequest.setEntity(entityRequest);
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jsonMain = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				if (jsonMain != null) {
					gainList = new ArrayList<GainBean>();
					Log.i(TAG, jsonMain.toString());
					// optInt yields 0 for a missing key, so a reply without totalPage leaves
					// totalPages at 0 and stops further "最热" loads.
					int userGetCount = jsonMain.optInt("userGetCount");
					int totalAchieveCount = jsonMain.optInt("totalAchieveCount");
					int pageIndexValue = jsonMain.optInt("pageIndex");
					int totalPages = jsonMain.optInt("totalPage");
					// getJSONArray throws JSONException when achieveList is absent or not an
					// array, which ends in a null result.
					JSONArray array = jsonMain.getJSONArray("achieveList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						GainBean mGain = new GainBean();
						mGain.setGetCount(userGetCount);//用户已完成的成就
						mGain.setAchieveCount(totalAchieveCount);//用户拥有的总的成就
						mGain.setPageIndex(pageIndexValue);//记录该页的页码
						mGain.setTotalPages(totalPages);//请求参数所限定的总页数
						mGain.setId(item.optString("achieveUser"));
						mGain.setName(item.optString("userName"));
						mGain.setGainId(item.optString("achieveId"));
						mGain.setTitle(item.optString("achieveTitle"));
						mGain.setImg(item.optString("achieveImage"));
						mGain.setCnt(item.optString("achieveContent"));
						mGain.setTucaoNum(item.optString("mesgCount"));//碎语数目
						mGain.setFinishNum(item.optString("getCount"));//完成该成就的人数
						mGain.setTime(item.optString("achieveTime"));
						// isGet "0" gives not got but collected, "1" gives got and collected, and
						// any other value, including a missing key read as "", gives neither.
						if (item.optString("isGet").equals("0")) {
							mGain.setIsGet(false);
							mGain.setIsCollected(true);
						} else if (item.optString("isGet").equals("1")) {
							mGain.setIsGet(true);
							mGain.setIsCollected(true);
						} else {
							mGain.setIsGet(false);
							mGain.setIsCollected(false);
						}
						gainList.add(mGain);
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			// Drops any items built before a bad entry, so the caller sees a failure rather than a
			// partial page.
			gainList = null;
		}
		
		// Callers treat null as failure and post the matching failed code.
		return gainList;
	}
}
