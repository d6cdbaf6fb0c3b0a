/*
 * Shows one topic's square: a header card with the topic's achievement and a list of its posts,
 * both loaded in a single background POST. onCreate reads the topic title from the intent, and
 * initView wires the list, adds the header, then starts initData. initData runs
 * searchByTopicAction on a worker thread and hands the parsed TopicDetailBean to the handler. The
 * handler then fills the fields and views on the main thread. Header buttons for completing and
 * following the achievement call HttpClientApi on new threads and apply the results through
 * runOnUiThread, updating the shared achieve bean in place.
 */
package com.tallerix.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.SchoolAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.bean.HomeBean;
import com.tallerix.app.bean.TopicDetailBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**话题圈广场
 */
public class TopicActivity extends Activity{
	private static final String TAG =  "TopicActivity";
	private TextView tv_topic;
	private ListView ltv;
	//帖子列表adapter
	private SchoolAdapter noteAdapter;
	/**
	 * Posts bound to the adapter; the item click listener also indexes into this list, so it must
	 * match what the adapter shows.
	 */
	private ArrayList<HomeBean> notes;
	private ProgressDialog pd;
	/**
	 * 刷新结果：成功
	 */
	private static final int REFRESH_SUCCESS = 1;
	/**
	 * 刷新结果：失败
	 */
	private static final int REFRESH_FAILED = 0;
	
	/**
	 * Set only by the handler on success; achieve and notes are taken from it and then shared with
	 * the header click listeners.
	 */
	private TopicDetailBean topicDetail;
	private GainBean achieve;
	private String topicTitle;
	
	
	private TextView achieveNum;
	private ImageView iv_collect;
	private TextView tv_finish;
	private ImageView iv_finish;
	private RoundImageView iv_img;
	private TextView tv_title;
	private TextView tv_cnt;
	private TextView tv_tucao;
	private TextView tv_get;
	private TextView noteNum;
	private RelativeLayout rlt_achieve;
	
	/**
	 * Created during activity construction on the UI thread, so messages from the loader thread
	 * are handled on the main looper, where views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is closed on both outcomes, so a failed load still ends the
			// wait.
			if(pd != null && pd.isShowing())
				pd.dismiss();
			if(msg.what == REFRESH_FAILED)
				Toast.makeText(TopicActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
			else if(msg.what == REFRESH_SUCCESS){
				topicDetail = (TopicDetailBean) msg.obj;
				achieve = topicDetail.getGain();
				notes = topicDetail.getNotes();
				// Uses the list size for the header count, for example 3 posts gives "3条帖子".
				noteNum.setText(String.valueOf(notes.size())+"条帖子");
				refreshHeader();
				noteAdapter.bindData(notes);
				noteAdapter.notifyDataSetChanged();
				// The header was added in addHeader before this point, so setting the adapter here
				// keeps it at list position 0.
				ltv.setAdapter(noteAdapter);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		// Sent both to the server as topicName and to the title bar.
		topicTitle = getIntent().getStringExtra("topicTitle");
		Log.i(TAG, topicTitle);
		initView();
	}
	
	/**
	 * Must run after setContentView; it creates the adapter before initData so the handler can
	 * bind to it.
	 */
	public void initView(){
		tv_topic = (TextView) findViewById(R.id.tv_topic);
		tv_topic.setText("#"+topicTitle+"#");
		ltv = (ListView) findViewById(R.id.ltv);
		ltv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header view
				if(position < 1)
					return;
				Intent intent = new Intent(TopicActivity.this, CmtsReplyDetailActivity.class);
				// List positions are shifted by the one header, so tapping position 3 opens the
				// post at notes index 2.
				intent.putExtra("postId", notes.get(position-1).getNoteId());
				startActivity(intent);
			}
		});
		noteAdapter = new SchoolAdapter(this);
		// ltv must already be found, since the header is attached to it.
		addHeader();
		initData();
	}
	
	@SuppressLint("InflateParams")
	public void addHeader(){
		View headerView = LayoutInflater.from(this).inflate(R.layout.headerview_topic, null);
		achieveNum = (TextView) headerView.findViewById(R.id.achieveNum);
		noteNum = (TextView) headerView.findViewById(R.id.noteNum);
		rlt_achieve = (RelativeLayout) headerView.findViewById(R.id.rlt_achieve);
		tv_finish = (TextView) headerView.findViewById(R.id.tv_finish);
		iv_finish = (ImageView) headerView.findViewById(R.id.iv_finished);
		iv_collect = (ImageView) headerView.findViewById(R.id.iv_collect);
		iv_img = (RoundImageView) headerView.findViewById(R.id.iv_img);
		// The cover is drawn with rounded corners of radius 7.
		iv_img.setType(RoundImageView.TYPE_ROUND);
		iv_img.setBorderRadius(7);
		tv_title = (TextView) headerView.findViewById(R.id.tv_gain_title);
		tv_cnt = (TextView) headerView.findViewById(R.id.tv_gain_cnt);
		tv_tucao = (TextView) headerView.findViewById(R.id.tv_tucao_num);
		tv_get = (TextView) headerView.findViewById(R.id.tv_get_num);
		ltv.addHeaderView(headerView);
	}
	
	/**
	 * Rebuilds the achievement card from achieve; called on each successful load, so listeners are
	 * reattached every time.
	 */
	public void refreshHeader(){
		// The card and its count are hidden when there is no achievement or its achieveUser id
		// came back empty.
		if(achieve == null || achieve.getId().equals("")){
			achieveNum.setVisibility(View.GONE);
			rlt_achieve.setVisibility(View.GONE);
		}
		else{
			achieveNum.setVisibility(View.VISIBLE);
			rlt_achieve.setVisibility(View.VISIBLE);
			// Passes the card's current bean values on, so a completion toggled here shows up in
			// the detail screen opened afterwards.
			rlt_achieve.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(TopicActivity.this, GainDetailActivity.class);
					it.putExtra("achieveId", achieve.getGainId());
					it.putExtra("achieveTitle", achieve.getTitle());
					it.putExtra("isCollected", achieve.getIsCollected());
					it.putExtra("achieveImage", achieve.getImg());
					it.putExtra("achieveContent", achieve.getCnt());
					it.putExtra("replyCount", achieve.getTucaoNum());
					it.putExtra("getCount", achieve.getFinishNum());
					it.putExtra("pagerIndex", 0);
					// The detail screen is flagged secret only when the type text is exactly "秘密".
					it.putExtra("isSecret", achieve.getAchieveType().equals("秘密"));
					startActivity(it);
				}
			});
			achieveNum.setText("1条成就");
			// The default cover is set first and stays when the image path is empty; otherwise the
			// loader replaces it from HOST plus the path.
			iv_img.setImageResource(R.drawable.defaultcovers);
			if(!achieve.getImg().equals(""))
				ImageLoader.getInstance().displayImage(Constants.HOST+achieve.getImg(), iv_img);
			// The completion button's look follows isGet: grey "未完成" and hidden badge when false,
			// "get √" with badge when true.
			if(!achieve.getIsGet()){
				tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
				tv_finish.setText("未完成");
				tv_finish.setTextColor(getResources().getColor(R.color.white));
				iv_finish.setVisibility(View.GONE);
			}
			else{
				tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
				tv_finish.setText("get √");
				tv_finish.setTextColor(getResources().getColor(R.color.color_333333));
				iv_finish.setVisibility(View.VISIBLE);
			}
			// Toggles completion: the current isGet decides whether to call complete or cancel on
			// the server.
			tv_finish.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// achieve is read here on the worker thread; its flags change only
							// later, in the runOnUiThread blocks, after the server answers.
							if(!achieve.getIsGet()){
								final boolean result = HttpClientApi.CompleteAchieveAction(
										PreferenceUtils.getInstance(TopicActivity.this).getSettingUserId(), 
										achieve.getGainId());
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(result){
											tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
											tv_finish.setText("get √");
											tv_finish.setTextColor(getResources().getColor(R.color.color_333333));
											iv_finish.setVisibility(View.VISIBLE);
											iv_collect.setImageResource(R.drawable.pic_collect_yes);
											// The count is kept as a string and bumped locally,
											// for example "5" becomes "6", instead of reloading
											// from the server.
											achieve.setFinishNum(String.valueOf(Integer.parseInt(achieve.getFinishNum())+1));
											SpannableString ss = new SpannableString(achieve.getFinishNum()+"人已完成");
											// Colours only the digits: for "6人已完成" the span covers
											// index 0 to 1, the length of "6".
											ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff6600)), 0, achieve.getFinishNum().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											tv_get.setText(ss);
											// Completing also marks the achievement as followed,
											// matching the filled collect icon set above.
											achieve.setIsGet(true);
											achieve.setIsCollected(true);
										}else
											Toast.makeText(TopicActivity.this, "Get成就失败", Toast.LENGTH_SHORT).show();
									}
								});
							}else{
								// Cancelling reverses every change of the complete branch,
								// including dropping the follow flag and icon.
								final boolean result = HttpClientApi.CancelCompleteAchieveAction(
										PreferenceUtils.getInstance(TopicActivity.this).getSettingUserId(), 
										achieve.getGainId());
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(result){
											tv_finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
											tv_finish.setText("未完成");
											tv_finish.setTextColor(getResources().getColor(R.color.white));
											iv_finish.setVisibility(View.GONE);
											iv_collect.setImageResource(R.drawable.pic_collect_no);
											// Decrements the stored count, for example "6" becomes
											// "5", then rebuilds the coloured text the same way.
											achieve.setFinishNum(String.valueOf(Integer.parseInt(achieve.getFinishNum())-1));
											SpannableString ss = new SpannableString(achieve.getFinishNum()+"人已完成");
											ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff6600)), 0, achieve.getFinishNum().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											tv_get.setText(ss);
											achieve.setIsGet(false);
											achieve.setIsCollected(false);
										}else
											Toast.makeText(TopicActivity.this, "取消Get失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
			});
			// A followed achievement gets a filled icon and is made unclickable, so following is
			// one-way from this screen.
			if(achieve.getIsCollected()){
				iv_collect.setImageResource(R.drawable.pic_collect_yes);
				iv_collect.setClickable(false);
			}else{
				iv_collect.setImageResource(R.drawable.pic_collect_no);
				iv_collect.setClickable(true);
				// The follow listener is attached only when the achievement is not yet followed.
				iv_collect.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {

							public void run() {
								final boolean result = HttpClientApi
										.SetAchieveConcernAction(
												PreferenceUtils.getInstance(
														TopicActivity.this)
														.getSettingUserId(),
												achieve.getGainId());
								runOnUiThread(new Runnable() {
									
									public void run() {
										if (result) {
											// On success the bean is updated and the icon
											// disabled, so a second tap cannot send the request
											// again.
											achieve.setIsCollected(true);
											iv_collect.setImageResource(R.drawable.pic_collect_yes);
											iv_collect.setClickable(false);
										} else
											Toast.makeText(TopicActivity.this,
													"关注成就失败", Toast.LENGTH_SHORT)
													.show();
									}
								});
							}
						}).start();
					}
				});
			}

			tv_title.setText(achieve.getTitle());
			// Long descriptions use a smaller font: 34 or more characters get size 11, shorter
			// ones 13.
			if(achieve.getCnt().length() >= 34)
				tv_cnt.setTextSize(11);
			else
				tv_cnt.setTextSize(13);
			tv_cnt.setText(achieve.getCnt());
			SpannableString tucao = new SpannableString(achieve.getTucaoNum()+"条吐槽");
			// The blue span covers just the count digits, for example "12条吐槽" colours indices 0 to
			// 2.
			tucao.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_3399ff)), 0, achieve.getTucaoNum().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_tucao.setText(tucao);
			SpannableString get = new SpannableString(achieve.getFinishNum()+"人已完成");
			get.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff6600)), 0, achieve.getFinishNum().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_get.setText(get);
		}
	}
	
	/**
	 * Shows a modal progress dialog, then loads on a new thread; the result always reaches the
	 * handler as exactly one message.
	 */
	public void initData(){
		pd = new ProgressDialog(this);
		pd.setMessage("通讯中，请稍候...");
		// Touches outside the dialog do not close it, so it stays until the handler dismisses it.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				TopicDetailBean topicDetailBean = searchByTopicAction(
						PreferenceUtils.getInstance(TopicActivity.this).getSettingUserId(),
						topicTitle, "1");
				// A null result covers both a failed request and unreadable data, and is reported
				// as one failure.
				if(topicDetailBean == null)
					handler.sendEmptyMessage(REFRESH_FAILED);
				else{
					Message msg = new Message();
					msg.what = REFRESH_SUCCESS;
					msg.obj = topicDetailBean;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * 根据话题查找帖子和成就
	 */
	public TopicDetailBean searchByTopicAction(String userId,String topicName,String isExact){
		// Posts userId, topicName and isExact as a UTF-8 form and parses the JSON reply into a
		// TopicDetailBean. It returns null when the status is not 200 or the JSON cannot be
		// parsed. Other caught exceptions are printed and return whatever result held when they
		// were thrown.
		String path = Constants.HOST + "/WeBoth/action/SearchByTopicAction.php";
		HttpPost httpRequest = new HttpPost(path);
		HttpClient httpClient = new DefaultHttpClient();
		// Both the connect timeout and the socket read timeout are 5000 ms, so a stalled server
		// ends the call with an IOException.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				5000);
		TopicDetailBean result = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("topicName", topicName));
		params.add(new BasicNameValuePair("isExact",isExact));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Any status other than 200 skips parsing and leaves result null.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				Log.i(TAG, jsonObject.toString());
				if(jsonObject == null)
					return  null;
				else{
					result = new TopicDetailBean();
					// getJSONArray throws JSONException when the key is absent, which ends in a
					// null result.
					JSONArray achieveArray = jsonObject.getJSONArray("achieveTopic");
					
					// Only the first achievement in the array is used; an empty array leaves the
					// bean without a gain.
					if(achieveArray.length() > 0){
						JSONObject achieveObj = achieveArray.getJSONObject(0);
						GainBean gainBean = new GainBean();
						gainBean.setId(achieveObj.optString("achieveUser"));
						gainBean.setName(achieveObj.optString("userName"));
						gainBean.setGainId(achieveObj.optString("achieveId"));
						gainBean.setTitle(achieveObj.optString("achieveTitle"));
						gainBean.setImg(achieveObj.optString("achieveImage"));
						gainBean.setCnt(achieveObj.optString("achieveContent"));
						gainBean.setTucaoNum(achieveObj.optString("mesgCount"));
						gainBean.setFinishNum(achieveObj.optString("getCount"));
						gainBean.setTime(achieveObj.optString("achieveTime"));
						gainBean.setAchieveType(achieveObj.optString("achieveType"));
						// isGet maps to two flags: "0" gives not completed but followed, "1" gives
						// completed and followed, and any other value, including a missing key,
						// gives neither.
						if(achieveObj.optString("isGet").equals("0")){
							gainBean.setIsGet(false);
							gainBean.setIsCollected(true);
						}else if(achieveObj.optString("isGet").equals("1")){
							gainBean.setIsGet(true);
							gainBean.setIsCollected(true);
						}else{
							gainBean.setIsGet(false);
							gainBean.setIsCollected(false);
						}
						result.setGain(gainBean);
					}
					// Posts are read only when the array is non-empty; otherwise no note list is
					// set on the bean.
					JSONArray postArray = jsonObject.getJSONArray("postTopic");
					if(postArray.length() > 0){
						ArrayList<HomeBean> notes = new ArrayList<HomeBean>();
						for(int m = 0; m < postArray.length(); m++){
							JSONObject postObj = postArray.getJSONObject(m);
							HomeBean homeBean = new HomeBean();
							homeBean.setHead(postObj.optString("userImage"));
							homeBean.setName(postObj.optString("userName"));
							homeBean.setUserId(postObj.optString("postUser"));
							homeBean.setNoteId(postObj.optString("postId"));
							homeBean.setSex(postObj.optString("userSex"));
							homeBean.setTime(postObj.optString("postTime"));
							homeBean.setTopic(postObj.optString("postTopic"));
							// Anonymous only when isAnonymity is the number 1; a missing key makes
							// optInt return 0, which reads as not anonymous.
							homeBean.setIsAnonymity(postObj.optInt("isAnonymity")==1);
							String contentImgs = postObj.optString("postImage");
							ArrayList<String> list = new ArrayList<String>();
							// Image paths arrive comma separated, so "a.jpg,b.jpg" gives two
							// entries, and an empty string gives an empty list.
							if(!contentImgs.equals("")){
								String[] imgs = contentImgs.split(",");
								for(String img : imgs)
									list.add(img);
							}
							homeBean.setContentImgs(list);
							homeBean.setContentStr(postObj.optString("postContent"));
							homeBean.setTag(postObj.optString("postTag"));
							homeBean.setComment(postObj.optString("postComment"));
							homeBean.setGood(postObj.optString("postPraise"));
							homeBean.setHasPraised(postObj.optString("hasPraised")); 
							notes.add(homeBean);
						}
						result.setNotes(notes);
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
			// A JSON error drops any partly built result so the caller sees a failure.
			result = null;
		}finally{
			if (httpClient != null) {
				// Shutting down the connection manager frees the client's connections on every
				// path, including after an exception.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
}
