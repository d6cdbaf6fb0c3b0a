/*
 * Shows a pull-to-refresh list of recommended achievements, with a header card for the newest
 * achievements posted since the stored lastTime. Each network fetch runs on a new background
 * thread through getAchieveList, and the results come back as Message codes to handler, which is
 * the only place the list, adapter and header card are filled. initView must run first: it loads
 * userId and lastTime, wires the list, adds the header and footer in initHeader, and then starts
 * refreshAll. The fields datalist, newList, achieveTime and lastTime are shared between those
 * threads and the handler, and achieveTime is the paging cursor that pull-up loading sends to the
 * server.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.GainAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.refresher.RefreshLayout;
import com.tallerix.app.ui.GainDetailActivity;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GainRcmdFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = "GainRcmdFragment";
	
	/**
	 * Root view inflated in onCreateView; every findViewById in initView reads from it, so
	 * initView can only run after inflation.
	 */
	private View v;
	private TextView tv_num;
	private RelativeLayout rlt_refresh,rlt_more,rlt_new,rlt_gain;
	private GainRcmdCallback callback;
	private ImageView iv_refresh,iv_tip;
	
	private String userId = "";//用户id
	/**
	 * Sent unchanged as the achieveType filter in every list request; the header request does not
	 * send it.
	 */
	private String achieveType = "推荐";//类型
	/**
	 * Time of the last row in datalist, updated after each non-empty fill; load-more sends it so
	 * the server returns the next page, while full refreshes send an empty value instead.
	 */
	private String achieveTime = "";//成就时间戳
	/**
	 * Sent as lastTime on each full refresh to ask for achievements newer than it; after a
	 * successful refresh it is replaced by the first header item's time and persisted.
	 */
	private String lastTime = "";//裹腹最后一次
	//刷新
	private TextView tv_finish,tv_title,tv_cnt,tv_tucao,tv_get;
	private ImageView iv_collect,iv_finish;
	private RoundImageView iv_img;
	/**
	 * newList holds the result of the lastTime query and feeds only the header card; datalist
	 * holds the rows bound to adapter.
	 */
	private ArrayList<GainBean> newList,datalist; 
	//列表
	private GainAdapter adapter;
	private RefreshLayout swipeRefresh;//listveiw 上拉刷新ios控件
	private ListView ltv;
	/**
	 * First visible list position, captured when a load starts and restored after the appended
	 * rows are rebound.
	 */
	private int offset = 0;
	/**
	 * Must be called before the user taps the more area, because onClick invokes callback without
	 * a null check.
	 */
	public void setCallback(GainRcmdCallback callback){
		this.callback = callback;
	}
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_gain_recmd, null);
		initView();
		return v;
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public void initView(){
		
		userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
		
		lastTime = PreferenceUtils.getInstance(getActivity()).getRcmdTime();
		// With no stored time, the current time in yyyy-MM-dd HH:mm:ss form is used, so the first
		// header query only reports achievements newer than now.
		if(lastTime.equals("")){
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");     
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
			lastTime = formatter.format(curDate);
		}
		
		swipeRefresh = (RefreshLayout) v.findViewById(R.id.swipe_layout);
		swipeRefresh.setColorScheme(R.color.umeng_comm_lv_header_color1,
				R.color.umeng_comm_lv_header_color2,
				R.color.umeng_comm_lv_header_color3,
				R.color.umeng_comm_lv_header_color4);
		swipeRefresh.setOnRefreshListener(mSwipeRefreshListener);
		swipeRefresh.setOnLoadListener(mSwipeLoadListener);
		
		adapter = new GainAdapter(getActivity());
		// The adapter callback is empty, so any call from GainAdapter has no effect here.
		adapter.setCallback(new GainAdapter.GainCallback() {
			@Override
			public void call(int type) {
			}
		});
		iv_tip = (ImageView) v.findViewById(R.id.iv_tip);
		
		ltv = (ListView) v.findViewById(R.id.ltv);
		ltv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ltv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(), GainDetailActivity.class);
				// The header view takes list position 0, so position 1 is datalist index 0; header
				// and footer were added as non-selectable, so taps on them do not reach this
				// listener.
				GainBean bean = datalist.get(position - 1);
				i.putExtra("achieveId", bean.getGainId());
				i.putExtra("achieveTitle", bean.getTitle());
				i.putExtra("isCollected", bean.getIsCollected());
				i.putExtra("achieveImage", bean.getImg());
				i.putExtra("achieveContent", bean.getCnt());
				i.putExtra("replyCount", bean.getTucaoNum());
				i.putExtra("getCount", bean.getFinishNum());
				i.putExtra("pagerIndex", 0);
				i.putExtra("isSecret", bean.getAchieveType().equals("秘密"));
				startActivity(i);
			}
		});

		// Header and footer are added to ltv here, before any setAdapter call in the handler;
		// refreshAll starts only after that.
		initHeader();

		refreshAll();
	}
	
	public void setTip(){
		//未完成与已完成选项 提示条
		PreferenceUtils.getInstance(getActivity()).setFirstGain(false);
		iv_tip.setVisibility(View.VISIBLE);
		// The TimerTask fires on the Timer's own thread after 5000 ms, so the fade-out is posted
		// to handler; the getActivity check skips it if the fragment was detached in the meantime.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
			handler.post(new Runnable() {
					public void run() {
						if (getActivity() == null) {
							return;
						}
						Animation am = AnimationUtils.loadAnimation(getActivity(),R.anim.abc_fade_out);
						iv_tip.startAnimation(am);
						iv_tip.setVisibility(View.GONE);	
					}
				});
			}
		}, 5000);
		
	}
	
	public void refreshAll() {
		// Skips setRefreshing when a pull gesture has already started the spinner; the handler
		// turns it off on any result.
		if (!swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(true);
		}
		new Thread(new Runnable() {
			public void run() {
				
				//每次刷新获取裹腹是否有新的数据
				List<NameValuePair> paramsHeader = new ArrayList<NameValuePair>();
				paramsHeader.add(new BasicNameValuePair("userId", userId));
				paramsHeader.add(new BasicNameValuePair("lastTime", lastTime));
				// Header query: a failure leaves newList at its previous value and does not fail
				// the refresh; only the list request below decides which message is sent.
				ArrayList<GainBean> headers = getAchieveList(paramsHeader);
				if (headers != null) {
					newList = headers;
				}
				
				//获取最新成就列表
				List<NameValuePair> paramsRecmd = new ArrayList<NameValuePair>();
				paramsRecmd.add(new BasicNameValuePair("userId", userId));
				paramsRecmd.add(new BasicNameValuePair("achieveType", achieveType));
				// An empty achieveTime asks for the first page rather than the items after the
				// cursor.
				paramsRecmd.add(new BasicNameValuePair("achieveTime", ""));
				ArrayList<GainBean> recmds = getAchieveList(paramsRecmd);
				if (recmds == null) {
					handler.sendEmptyMessage(REFRESH_ALL_FAILED);
				} else {
					Message msg = new Message();
					msg.what = REFRESH_ALL_SUCCESS;
					msg.obj = recmds;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Reloads only the list, for the header refresh button; it leaves newList and lastTime alone
	 * and does not turn on the spinner.
	 */
	public void refreshRecmd() {
		new Thread(new Runnable() {
			public void run() {
				
				//获取最新成就列表
				List<NameValuePair> paramsRecmd = new ArrayList<NameValuePair>();
				paramsRecmd.add(new BasicNameValuePair("userId", userId));
				paramsRecmd.add(new BasicNameValuePair("achieveType", achieveType));
				paramsRecmd.add(new BasicNameValuePair("achieveTime", ""));
				ArrayList<GainBean> recmds = getAchieveList(paramsRecmd);
				if (recmds == null) {
					handler.sendEmptyMessage(REFRESH_RCMD_FAILED);
				} else {
					Message msg = new Message();
					msg.what = REFRESH_RCMD_SUCCESS;
					msg.obj = recmds;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	/**
	 * Inflates the header card and a footer and attaches both to ltv; the false arguments make
	 * them non-selectable, so item positions map to datalist after subtracting one.
	 */
	@SuppressLint("InflateParams")
	public void initHeader(){
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_gain_recmd, null);
		
		tv_num = (TextView) header.findViewById(R.id.tv_num);
		
		rlt_more = (RelativeLayout) header.findViewById(R.id.rlt_more);
		rlt_more.setOnClickListener(this);
		
		rlt_refresh = (RelativeLayout) header.findViewById(R.id.rlt_refresh);
		rlt_refresh.setOnClickListener(this);
		iv_refresh = (ImageView) header.findViewById(R.id.iv_refresh);
	
		rlt_new =  (RelativeLayout) header.findViewById(R.id.rlt_new);
		rlt_gain = (RelativeLayout) header.findViewById(R.id.rlt_gain);
		tv_finish = (TextView)header.findViewById(R.id.tv_finish);
		iv_finish = (ImageView)header.findViewById(R.id.iv_finished);
		iv_collect = (ImageView) header.findViewById(R.id.iv_collect);
		iv_img = (RoundImageView) header.findViewById(R.id.iv_img);
		iv_img.setType(RoundImageView.TYPE_ROUND);
		iv_img.setBorderRadius(7);
		tv_title = (TextView) header.findViewById(R.id.tv_gain_title);
		tv_cnt = (TextView) header.findViewById(R.id.tv_gain_cnt);
		tv_tucao = (TextView) header.findViewById(R.id.tv_tucao_num);
		tv_get = (TextView) header.findViewById(R.id.tv_get_num);
		
		View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_find, null);
				
		ltv.addHeaderView(header,null,false);
		ltv.addFooterView(footer,null,false);
	}
	
	public void refreshHeader(){
		// The card is shown only when the last header query returned items; otherwise both the
		// new-count bar and the card are hidden.
		if (newList != null && newList.size() > 0) {
			rlt_new.setVisibility(View.VISIBLE);
			rlt_gain.setVisibility(View.VISIBLE);
			final GainBean achieve = newList.get(0);
			
			// Count of achievements returned since lastTime, for example three items show 3; only
			// the first item is detailed below.
			tv_num.setText(String.valueOf(newList.size()));
			
			rlt_gain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),
							GainDetailActivity.class);
					i.putExtra("achieveId", achieve.getGainId());
					i.putExtra("achieveTitle", achieve.getTitle());
					i.putExtra("isCollected", achieve.getIsCollected());
					i.putExtra("achieveImage", achieve.getImg());
					i.putExtra("achieveContent", achieve.getCnt());
					i.putExtra("replyCount", achieve.getTucaoNum());
					i.putExtra("getCount", achieve.getFinishNum());
					i.putExtra("pagerIndex", 0);
					i.putExtra("isSecret", achieve.getAchieveType().equals("秘密"));
					startActivity(i);
				}
			});
			
			// The default cover is set first, so an item with an empty image path, or an image
			// still loading, does not keep the previous item's picture.
			iv_img.setImageResource(R.drawable.defaultcovers);
			if (!achieve.getImg().equals("")) {
				ImageLoader.getInstance().displayImage(Constants.HOST + achieve.getImg(), iv_img);
			}
			
			if(!achieve.getIsGet()){
				tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
				tv_finish.setText("未完成");
				tv_finish.setTextColor(getResources().getColor(R.color.white));
				iv_finish.setVisibility(View.GONE);
			}else{
				tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
				tv_finish.setText("get √");
				tv_finish.setTextColor(getResources().getColor(R.color.color_333333));
				iv_finish.setVisibility(View.VISIBLE);
			}
			// The worker reads achieve.getIsGet at tap time, so it calls the complete or cancel
			// action according to the item's current state; the views and the bean change only on
			// the handler's thread, and only after the server reports success.
			tv_finish.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					new Thread(new Runnable(){
						public void run() {
							if(!achieve.getIsGet()){
								final boolean result = HttpClientApi.CompleteAchieveAction(userId, achieve.getGainId());
					        	handler.post(new Runnable(){
									public void run() {
										if (getActivity() == null) {
											return;
										}
										if (result){
											tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
											tv_finish.setText("get √");
											tv_finish.setTextColor(getResources().getColor(R.color.color_333333));
											iv_finish.setVisibility(View.VISIBLE);
											iv_collect.setImageResource(R.drawable.pic_collect_yes);
											// Completing also marks the item collected locally,
											// matching getAchieveList, where isGet "1" always
											// comes with collected set.
											achieve.setIsGet(true);
											achieve.setIsCollected(true);
										}else{
											Toast.makeText(getActivity(), "Get成就失败", Toast.LENGTH_SHORT).show();
										}
									}
					        	});	
							} else {
								final boolean result = HttpClientApi.CancelCompleteAchieveAction(userId, achieve.getGainId());
								handler.post(new Runnable(){
									public void run() {
										if (getActivity() == null) {
											return;
										}
										if (result){
											tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
											tv_finish.setText("未完成");
											tv_finish.setTextColor(getResources().getColor(R.color.white));
											iv_finish.setVisibility(View.GONE);
											iv_collect.setImageResource(R.drawable.pic_collect_no);
											achieve.setIsGet(false);
											achieve.setIsCollected(false);
										}else{
											Toast.makeText(getActivity(), "取消Get失败", Toast.LENGTH_SHORT).show();
										}
									}
								});	
							}
						}
					}).start();
				}});
			
			// Once collected, the icon is made unclickable; only the uncollected branch installs
			// the listener that sets the concern.
			if(achieve.getIsCollected()){
				iv_collect.setImageResource(R.drawable.pic_collect_yes);
				iv_collect.setClickable(false);
			}else{
				iv_collect.setImageResource(R.drawable.pic_collect_no);
				iv_collect.setClickable(true);
				iv_collect.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						new Thread(new Runnable(){
							public void run() {
								final boolean result = HttpClientApi.SetAchieveConcernAction(PreferenceUtils.getInstance(getActivity()).getSettingUserId(), achieve.getGainId());
				        		handler.post(new Runnable(){
									public void run() {
										if (getActivity() == null) {
											return;
										}
										if (result){
											achieve.setIsCollected(true);
											iv_collect.setImageResource(R.drawable.pic_collect_yes);
											iv_collect.setClickable(false);
										}else{
											Toast.makeText(getActivity(), "关注成就失败", Toast.LENGTH_SHORT).show();
										}
									}
				        		});	
							}
						}).start();
					}});
			}
			
			tv_title.setText(achieve.getTitle());
			// Content of 34 or more characters drops from 13 to 11; the float overload of
			// setTextSize takes scaled pixels.
			if(achieve.getCnt().length()>=34){
				tv_cnt.setTextSize(11.0f);
			}else{
				tv_cnt.setTextSize(13.0f);
			}
			tv_cnt.setText(achieve.getCnt());
			
			SpannableString tucao = new SpannableString(achieve.getTucaoNum() + "条吐槽");
			// Only the leading count is colored: a count of 12 gives the text 12条吐槽, and the span
			// covers characters 0 to 2.
			tucao.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_3399ff)), 0, achieve.getTucaoNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
			tv_tucao.setText(tucao);
			
			SpannableString get = new SpannableString(achieve.getFinishNum() +"人已完成");
			// Same scheme for the finished count: the span ends at the count's length, so the
			// suffix stays uncolored.
			get.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff6600)), 0, achieve.getFinishNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
			tv_get.setText(get);
			
		} else {
			rlt_new.setVisibility(View.GONE);
			rlt_gain.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles taps on the header's more and refresh areas, which initHeader registered with this
	 * listener.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlt_more:
			callback.call();
			break;
		case R.id.rlt_refresh:
			// Spins the refresh icon and reloads only the list, leaving the header card unchanged.
			iv_refresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotating_recmd_gain));
			refreshRecmd();
			break;
		}
	}
	
	// 刷新推荐成就完成
	private static final int REFRESH_RCMD_SUCCESS = 3;
	// 刷新推荐成就失败
	private static final int REFRESH_RCMD_FAILED = 2;
	// 全部刷新完成
	private static final int REFRESH_ALL_SUCCESS = 1;
	// 全部刷新失败
	private static final int REFRESH_ALL_FAILED = 0;
	// 加载完成
	private static final int LOAD_RCMD_SUCCESS = 5;
	// 加载失败
	private static final int LOAD_RCMD_FAILED = 4;
	
	
	/**
	 * Created together with the fragment, so messages run on that thread's looper, which must be
	 * the main thread for these view updates; every worker in this file reports back through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 界面已离开时不再处理
			if (getActivity() == null) {
				return;
			}
			// Any result, success or failure, stops the pull-down spinner.
			if (swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
			if (msg.what == REFRESH_ALL_FAILED) {
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT)
						.show();
				
			} else if (msg.what == REFRESH_ALL_SUCCESS) {
				
				refreshHeader();
				
				// 更新裹腹最新成就内容更新时间
				if (newList != null && newList.size() >= 1) {
					lastTime = newList.get(0).getTime();
					PreferenceUtils.getInstance(getActivity()).setRcmdTime(lastTime);
				}
				
				if(datalist!=null){
					// The old list is emptied before the reference is switched to the freshly
					// parsed one.
					datalist.clear();
				}
				datalist = (ArrayList<GainBean>) msg.obj;

				// An empty result only shows a toast; the adapter, the list and achieveTime keep
				// their previous values.
				if (datalist.size() < 1) {
					Toast.makeText(getActivity(), "暂时没有推荐的成就~", Toast.LENGTH_SHORT).show();
				} else {
					// The last row's time becomes the cursor for the next load-more request.
					achieveTime = 	datalist.get(datalist.size() - 1).getTime();
					adapter.bindData(datalist);
					adapter.notifyDataSetChanged();
					// setAdapter is called again after binding, which puts the list back at the
					// top; the load branch restores the position with offset.
					ltv.setAdapter(adapter);
					
					// The tip appears only after a non-empty list and only until setTip clears the
					// flag.
					if (PreferenceUtils.getInstance(getActivity()).getFirstGain()){
						setTip();
					}
				}
				 
			} else if (msg.what == REFRESH_RCMD_FAILED) {
				Toast.makeText(getActivity(), "刷新失败",Toast.LENGTH_SHORT).show();
				
			} else if (msg.what == REFRESH_RCMD_SUCCESS) {

				if(datalist!=null){
					datalist.clear();
				}
				datalist = (ArrayList<GainBean>) msg.obj;

				if (datalist.size() < 1) {
					Toast.makeText(getActivity(), "暂时没有推荐的成就~", Toast.LENGTH_SHORT).show();
				} else {
					achieveTime = 	datalist.get(datalist.size() - 1).getTime();
					adapter.bindData(datalist);
					adapter.notifyDataSetChanged();
					ltv.setAdapter(adapter);
				}
			
			} else if (msg.what == LOAD_RCMD_FAILED) {

				// Ends the loading state on RefreshLayout for both load outcomes.
				swipeRefresh.setLoading(false);
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
				
			} else if (msg.what == LOAD_RCMD_SUCCESS) {

				swipeRefresh.setLoading(false);
				ArrayList<GainBean> more = (ArrayList<GainBean>) msg.obj;
				// An empty page leaves datalist and the cursor unchanged, so a later load repeats
				// the same request.
				if (more.size() > 0) {
					datalist.addAll(more);
					
					achieveTime = 	datalist.get(datalist.size() - 1).getTime();
					
					adapter.bindData(datalist);
					adapter.notifyDataSetChanged();
					ltv.setAdapter(adapter);
					// Restores the first visible position captured in onLoad, because setAdapter
					// has just reset the scroll.
					ltv.setSelection(offset);
				}
			}
		};
	};
	
	/**
	 * A pull-down runs the full refresh, including the header query.
	 */
	private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshAll();
		}
	};
	
	private RefreshLayout.OnLoadListener mSwipeLoadListener = new RefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			// Captured on the UI thread before the worker starts.
			offset = ltv.getFirstVisiblePosition();
			new Thread(new Runnable() {
				public void run() {

					List<NameValuePair> paramsRecmd = new ArrayList<NameValuePair>();
					paramsRecmd.add(new BasicNameValuePair("userId", userId));
					paramsRecmd.add(new BasicNameValuePair("achieveType", achieveType));
					// Sends the cursor set by the last non-empty fill so the server returns the
					// next page; before any fill it is empty.
					paramsRecmd.add(new BasicNameValuePair("achieveTime", achieveTime));
					ArrayList<GainBean> recmds = getAchieveList(paramsRecmd);
					if (recmds == null) {
						handler.sendEmptyMessage(LOAD_RCMD_FAILED);
						
					} else {
						Message msg = new Message();
						msg.what = LOAD_RCMD_SUCCESS;
						msg.obj = recmds;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	};
	
	/**
	 * Posts params as a UTF-8 form to the achievement list endpoint and turns each entry of
	 * achieveList into a bean. Being static synchronized, it makes concurrent refresh and load
	 * threads run their requests one after another on the class lock. Returns null for a non-200
	 * status, a network failure or bad JSON, including an absent achieveList key, and an empty
	 * list for an empty array; callers treat only null as failure.
	 */
	private synchronized static ArrayList<GainBean> getAchieveList(List<NameValuePair> params) {

		String url = Constants.HOST + "/WeBoth/action/AchieveListAction.php";
		HttpPost method = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		// Connect and socket timeouts of 5*1000 ms each, so a stalled request ends in an
		// IOException and a null result.
		httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5*1000);		//连接超时
		httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 5*1000);		//请求超时
		try {
			// With null params the POST is sent without a body.
			if (params != null) {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				method.setEntity(entity);
			}

			HttpResponse response = httpClient.execute(method);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				JSONObject jsonObject = new JSONObject(EntityUtils
						.toString(response.getEntity()));
				if (jsonObject != null) {
					Log.i(TAG, jsonObject.toString());
					ArrayList<GainBean> list = new ArrayList<GainBean>();
					JSONArray datas = jsonObject.getJSONArray("achieveList");
					
					for (int i = 0; i < datas.length(); i++) {
						JSONObject json = datas.getJSONObject(i);
						GainBean bean = new GainBean();
						// optString gives an empty string for absent keys, so absent fields become
						// empty strings rather than errors.
						bean.setId(json.optString("achieveUser"));
						bean.setName(json.optString("userName"));
						bean.setGainId(json.optString("achieveId"));
						bean.setTitle(json.optString("achieveTitle"));
						bean.setImg(json.optString("achieveImage"));
						bean.setCnt(json.optString("achieveContent"));
						bean.setTucaoNum(json.optString("mesgCount"));
						bean.setFinishNum(json.optString("getCount"));
						bean.setTime(json.optString("achieveTime"));
						bean.setAchieveType(json.optString("achieveType"));
						
						// isGet encodes two flags: "0" means not completed but collected, "1"
						// means completed and collected, and any other value, an absent key
						// included, means neither.
						if (json.optString("isGet").equals("0")) {
							bean.setIsGet(false);
							bean.setIsCollected(true);
						} else if (json.optString("isGet").equals("1")) {
							bean.setIsGet(true);
							bean.setIsCollected(true);
						} else{
							bean.setIsGet(false);
							bean.setIsCollected(false);
						}
						
						list.add(bean);
					}
					return list;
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
		}
		return null;
	}
	
	/**
	 * Implemented by the host to handle taps on the header's more area; call takes no arguments.
	 */
	public interface GainRcmdCallback{
		void call();
	}
	
}
