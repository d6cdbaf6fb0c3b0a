/*
 * Shows a pull-to-refresh, load-more list of GainBean items fetched over HTTP, with a header that
 * shows a completed count and a radio toggle between "最热" and "最新" ordering. refresh() and the
 * load listener each start a background thread that calls getAchieveList. That method posts a
 * form, parses the JSON reply into beans and returns null on failure. The thread then posts a
 * message to the handler, which updates datalist, the header counters and the adapter. condition,
 * pageIndex, totalPages and lastTime are shared by the listeners, the handler and the worker
 * threads. onCreateView must run first, because refresh and the handler use the views it creates.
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

public class GainInterestFragment extends Fragment {
	private final static String TAG="GainInterestFragment";
	private View rootView;
	
	private RefreshLayout swipeRefresh;
	/**
	 * Backs the adapter; because one header row sits above it, list row p maps to
	 * datalist.get(p-1).
	 */
	private ArrayList<GainBean> datalist;
	private ListView ltv;
	private GainAdapter adapter;
	private GainAdapter.GainCallback callback;
	private  RadioGroup rg;
	/**
	 * First visible row saved before a load-more, so the scroll position can be restored after
	 * setAdapter runs again.
	 */
	private  int curPosition=0;
	/**
	 * Time of the last loaded item, sent as achieveTime on load-more requests; refresh sends an
	 * empty time instead.
	 */
	private  String lastTime="";
	/**
	 * Ordering sent to the server; only "最热" also adds the pageIndex and isGetOrder parameters.
	 */
	private  String condition="最新";
	private  TextView tv_count;
	private  RadioButton rb_hot,rb_new;
	/**
	 * Page asked for by load-more; rolled back by one when that load fails, so the same page is
	 * retried.
	 */
	private  int pageIndex=1;
	/**
	 * Copied from the last bean of each response; under "最热" no further page is requested once
	 * pageIndex reaches it.
	 */
	private  int totalPages=0;
	private  String isGetOrder="1";
	private  int userGetCount=0;
	private  int totalAchieveCount=0;
	
	/**
	 * Message codes that worker threads send to handler; refresh and load-more each have a success
	 * and a failure code.
	 */
	private final static int REFRESH_GAIN_SUCCESS=1;
	private final static int REFRESH_GAIN_FAILED=2;
	private final static int LOAD_GAIN_SUCCESS=3;
	private final static int LOAD_GAIN_FAILED=4;
	
			@Override
			@SuppressLint("InflateParams")
			public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
				rootView=inflater.inflate(R.layout.fragment_gain_other, null);
				swipeRefresh=(RefreshLayout) rootView.findViewById(R.id.swipe_layout);
				swipeRefresh.setColorScheme(
			            R.color.umeng_comm_lv_header_color1,
			            R.color.umeng_comm_lv_header_color2,
			            R.color.umeng_comm_lv_header_color3,
			            R.color.umeng_comm_lv_header_color4);
			    swipeRefresh.setOnRefreshListener(mSwipeRefreshListener);
			    swipeRefresh.setOnLoadListener(mSwipeLoadListener);
				
			    datalist=new ArrayList<GainBean>();
			    adapter=new GainAdapter(getActivity());
			    // The adapter reports type 1 to add one to the user's count and any other type to
			    // subtract one; the header is redrawn against the unchanged total.
			    callback=new GainAdapter.GainCallback(){
			    	@Override
					public void call(int type) {
						if(type==1){
							userGetCount=userGetCount+1;
							refreshHeader(userGetCount, totalAchieveCount);
						}else{
							userGetCount=userGetCount-1;
							refreshHeader(userGetCount, totalAchieveCount);
						}
					}
				};
				adapter.setCallback(callback);
				ltv=(ListView) rootView.findViewById(R.id.ltv);
				ltv.setSelector(new ColorDrawable(Color.TRANSPARENT));
				ltv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position 0 is the header view
						if(position<1||position>datalist.size()){
							return;
						}
						Intent intent=new Intent(getActivity(),GainDetailActivity.class);
						// The header takes position 0, so tapping list position 3 opens
						// datalist.get(2).
						GainBean bean=datalist.get(position-1);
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
				View mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_gain_other, null);
				View mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_find, null);
				tv_count=(TextView)mHeaderView.findViewById(R.id.tv_count);
				rg=(RadioGroup) mHeaderView.findViewById(R.id.rg);
				rb_hot=(RadioButton) mHeaderView.findViewById(R.id.rb_hot);
				rb_new=(RadioButton) mHeaderView.findViewById(R.id.rb_new);
				// Each switch sets condition, swaps the two button backgrounds and reloads from
				// the first page.
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==R.id.rb_hot){
							condition="最热";
							rb_hot.setBackgroundResource(R.drawable.bg_btn_gain_newest);
							rb_new.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
							refresh();
						}else if(checkedId==R.id.rb_new){
							condition="最新";
							rb_hot.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
							rb_new.setBackgroundResource(R.drawable.bg_btn_gain_newest);
							refresh();
						}
					}
				});
				// Header and footer are added before any setAdapter call; the footer is passed
				// false so it cannot be selected.
				ltv.addHeaderView(mHeaderView);
				ltv.addFooterView(mFooterView, null, false);
				
				refresh();	
				return rootView;
			}
			
			@SuppressLint("HandlerLeak")
			private Handler handler=new Handler(){
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message msg) {
					// Drops results that arrive after the fragment has lost its activity, since
					// the Toast and resources need it.
					if(getActivity()==null){
						return;
					}
					if(msg.what==REFRESH_GAIN_FAILED){
						swipeRefresh.setRefreshing(false);
						Toast.makeText(getActivity(), "数据获取失败，请重试!", Toast.LENGTH_SHORT).show();
					}else if(msg.what==REFRESH_GAIN_SUCCESS){
						swipeRefresh.setRefreshing(false);
						// A refresh replaces the whole list rather than appending to it.
						datalist.clear();
						datalist.addAll((ArrayList<GainBean>)msg.obj);		
						if(datalist.size()>0){
							lastTime=datalist.get(datalist.size()-1).getTime();
							// Every bean in one response carries the same totals, so the last bean
							// gives the header counts and page count.
							userGetCount=datalist.get(datalist.size()-1).getGetCount();
							totalAchieveCount=datalist.get(datalist.size()-1).getAchieveCount();
							totalPages=datalist.get(datalist.size()-1).getTotalPages();
							refreshHeader(userGetCount, totalAchieveCount);
						}
						adapter.bindData(datalist);
						adapter.notifyDataSetChanged();
						ltv.setAdapter(adapter);
					}else if(msg.what==LOAD_GAIN_FAILED){
						swipeRefresh.setLoading(false);
						// Undoes the increment made in onLoad, so the next pull asks for the same
						// page again.
						pageIndex=pageIndex-1;
					}else if(msg.what==LOAD_GAIN_SUCCESS){
						swipeRefresh.setLoading(false);
						ArrayList<GainBean> list=((ArrayList<GainBean>)msg.obj);
						// An empty page leaves the list, lastTime and totalPages unchanged.
						if(list.size()>0){
							datalist.addAll(list);		
							if(datalist.size()>0){
								lastTime=datalist.get(datalist.size()-1).getTime();
								totalPages=datalist.get(datalist.size()-1).getTotalPages();
							}
							adapter.bindData(datalist);
							adapter.notifyDataSetChanged();
							ltv.setAdapter(adapter);
							// Restores the row saved in onLoad, because setting the adapter again
							// returns the list to the top.
							ltv.setSelection(curPosition);
						}
					}
				}
			};
			
			private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener(){
				@Override
				public void onRefresh() {
					refresh();
				}
			};
			
			
			private RefreshLayout.OnLoadListener mSwipeLoadListener=new RefreshLayout.OnLoadListener() {
				@Override
				public void onLoad() {
					curPosition=ltv.getFirstVisiblePosition();
					// For example, with pageIndex 3 and totalPages 3 under "最热", loading stops
					// with no request. Under "最新" a request is always sent, and paging depends on
					// lastTime.
					if(pageIndex>=totalPages&&condition.equals("最热")){
						swipeRefresh.setLoading(false);
					}else{
						pageIndex=pageIndex+1;
						// The user id is read here, before the thread starts; pageIndex is read
						// inside the thread after it has been incremented.
						final String userId=PreferenceUtils.getInstance(getActivity()).getSettingUserId();
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<GainBean> list=getAchieveList(userId, lastTime, "爱好", condition, String.valueOf(pageIndex), isGetOrder);
								if(list==null){
									handler.sendEmptyMessage(LOAD_GAIN_FAILED);
								}else{
									Message msg=new Message();
									msg.obj=list;
									msg.what=LOAD_GAIN_SUCCESS;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
				}
			};
			
			public void refresh() {
				swipeRefresh.setRefreshing(true);
				// Only "最热" resets the page counter; the request itself always asks for page "1".
				if(condition.equals("最热")){
					pageIndex=1;
				}
				final String userId=PreferenceUtils.getInstance(getActivity()).getSettingUserId();
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<GainBean> list=getAchieveList(userId, "", "爱好", condition, "1", isGetOrder);
						if(list==null){
							handler.sendEmptyMessage(REFRESH_GAIN_FAILED);
						}else{
							Message msg=new Message();
							msg.obj=list;
							msg.what=REFRESH_GAIN_SUCCESS;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
			
			@SuppressLint("InflateParams")
			public void refreshHeader(int getCount, int achieveCount) {
				// For example, counts 5 and 20 display as 已完成（5/20）.
				tv_count.setText("已完成（" + getCount + "/" + achieveCount + "）");
			}

			/**
			 * Static and synchronized, so calls from any instance run one at a time. It returns
			 * null on a non-200 status, on I/O failure or on a JSON error; otherwise it returns a
			 * list, which may be empty.
			 */
			private synchronized static List<GainBean> getAchieveList(String userId,String achieveTime,String achieveType,String condition,String pageIndex,String isGetOrder){
				List<GainBean> list=null;
				String url=Constants.HOST + "/WeBoth/action/AchieveListAction.php";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("achieveTime", achieveTime));
				// When achieveType is null the parameter is left out entirely.
				if(achieveType!=null){
					params.add(new BasicNameValuePair("achieveType", achieveType));
				}
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("condition", condition));
				// The paging parameters are sent only for "最热".
				if(condition.equals("最热")){
					params.add(new BasicNameValuePair("pageIndex", pageIndex));
					params.add(new BasicNameValuePair("isGetOrder",isGetOrder));
				}
				HttpPost method=new HttpPost(url);
				HttpClient httpClient=new DefaultHttpClient();
				HttpResponse response;
				try {
					if(params!=null){
						// Encodes the form as UTF-8 so the non-ASCII parameter values reach the
						// server intact.
						UrlEncodedFormEntity entityObj=new UrlEncodedFormEntity(params, "UTF-8");
						method.setEntity(entityObj);
					}
					response=httpClient.execute(method);
					// Any other status skips parsing, so list stays null and the caller reports
					// failure.
					if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						String entity=EntityUtils.toString(response.getEntity());
						JSONObject json=new JSONObject(entity);
						if(json!=null){
							list=new ArrayList<GainBean>();
							Log.i(TAG, json.toString());
							// optInt yields 0 for a missing key; these totals are copied into
							// every bean built below.
							int userGetCount=json.optInt("userGetCount");
							int totalAchieveCount=json.optInt("totalAchieveCount");
							int index=json.optInt("pageIndex");
							int totalPages=json.optInt("totalPage");
							// A missing achieveList throws JSONException, which makes the method
							// return null.
							JSONArray array=json.getJSONArray("achieveList");
							for(int i=0;i<array.length();i++){
								JSONObject item=array.getJSONObject(i);
								GainBean bean=new GainBean();
								bean.setGetCount(userGetCount);
								bean.setAchieveCount(totalAchieveCount);
								bean.setPageIndex(index);
								bean.setTotalPages(totalPages);
								bean.setId(item.optString("achieveUser"));
								bean.setName(item.optString("userName"));
								bean.setGainId(item.optString("achieveId"));
								bean.setTitle(item.optString("achieveTitle"));
								bean.setImg(item.optString("achieveImage"));
							    bean.setCnt(item.optString("achieveContent"));
								bean.setTucaoNum(item.optString("mesgCount"));
								bean.setFinishNum(item.optString("getCount"));
								bean.setTime(item.optString("achieveTime"));
								// "0" marks an item as collected but not gotten, and "1" as both
								// gotten and collected; any other value, including a missing key
								// (optString gives ""), sets neither.
								if(item.optString("isGet").equals("0")){
									bean.setIsGet(false);
									bean.setIsCollected(true);
								}else if(item.optString("isGet").equals("1")){
									bean.setIsGet(true);
									bean.setIsCollected(true);
								}else{
									bean.setIsGet(false);
									bean.setIsCollected(false);
								}
								list.add(bean);
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					// For these exceptions list has not been assigned yet, so the method still
					// returns null.
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}catch (JSONException e) {
					e.printStackTrace();
					// Clears a partly filled list, so a parse error mid-array is reported as a
					// failure rather than as a short page.
					list=null;
				}
				return list;
			}
			}
