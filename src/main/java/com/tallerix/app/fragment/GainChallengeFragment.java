/*
 * Shows a list of achievements of the "挑战" type with pull-to-refresh and load-more, plus a header
 * with a completed count and two radio buttons that pick the sort condition. Each refresh or load
 * starts a worker thread that calls getAchieveList, which posts a form to the server and parses
 * the JSON into GainBean objects. The result goes back as a Message to handler, which updates
 * datalist, the adapter and the header on the handler's thread. refresh replaces the list with the
 * first page, while onLoad appends the next page using lastTime and pageIndex as cursors.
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

public class GainChallengeFragment extends Fragment
{
	private static final String			TAG								= "GainChallengeFragment";
    /**
     * Message codes that the worker threads post to handler; each one picks a branch in
     * handleMessage.
     */
    private static final int			REFRESH_GAIN_SUCCESS			= 1;
    private static final int			REFRESH_GAIN_FAILED				= 2;
    private static final int			LOAD_GAIN_SUCCESS				= 3;
    private static final int			LOAD_GAIN_FAILED				= 4;

	private View						v;
	private ListView					ltv;

	private RefreshLayout 				swipeRefresh;
	
    /**
     * Backing list for the adapter; list positions are offset by one because the header view takes
     * position 0.
     */
    private ArrayList<GainBean>       	datalist;

    /**
     * First visible row, saved before a load-more and restored after the appended page is bound.
     */
    private int							curPosition						= 0;
    /**
     * Time of the last loaded item, sent as achieveTime on load-more; refresh sends "" instead.
     */
    private String						lastTime						= "";

    private String						condition						= "最新";
    /**
     * Page cursor; it is reset to 1 on refresh and sent to the server only under the "最热"
     * condition.
     */
    private int 						pageIndex						= 1;
    /**
     * Total page count, taken from the last bean after each load.
     */
    private int							totalPages						= 0;
    private String						isGetOrder						= "1";
    private GainAdapter               	adapter;
    private GainAdapter.GainCallback  	callback;
    
    private TextView					tv_count;
    private RadioGroup					rg;
    private RadioButton					rb_hot,rb_new;

    /**
     * Counts shown in the header as getCount/achieveCount; they come from the server and are
     * adjusted locally by the adapter callback.
     */
    private int 						userGetCount 					= 0 , totalAchieveCount= 0;
    
	@Override @SuppressLint("InflateParams") public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.fragment_gain_other, null);
		swipeRefresh = (RefreshLayout) v.findViewById(R.id.swipe_layout);
		swipeRefresh.setColorScheme(R.color.umeng_comm_lv_header_color1,
	            R.color.umeng_comm_lv_header_color2, R.color.umeng_comm_lv_header_color3,
	                R.color.umeng_comm_lv_header_color4);
	    swipeRefresh.setOnRefreshListener(mSwipeRefreshListener);
		swipeRefresh.setOnLoadListener(mSwipeLoadListener);
		
        datalist = new ArrayList<GainBean>();
        adapter = new GainAdapter(getActivity());
        // Adapter callback that keeps the header count in step with per-item toggles: type 1 turns
        // 3/10 into 4/10, and any other type turns it into 2/10.
        callback = new GainAdapter.GainCallback() {
			@Override
			public void call(int type) {
				if(type == 1)
				{
					userGetCount++;
					refreshHeader(userGetCount,totalAchieveCount);
					
				}
				else
				{
					userGetCount--;
					refreshHeader(userGetCount,totalAchieveCount);
					
				}
					
			}
		};
        adapter.setCallback(callback);
		ltv = (ListView) v.findViewById(R.id.ltv);
		ltv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ltv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(),GainDetailActivity.class);
				// Subtract one for the header row, so list position 1 maps to datalist index 0.
				GainBean bean = datalist.get(position - 1);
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
		
		View headerview = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_gain_other, null);
		View footerview = LayoutInflater.from(getActivity()).inflate(R.layout.footer_find, null);
		tv_count = (TextView) headerview.findViewById(R.id.tv_count);
		rg = (RadioGroup) headerview.findViewById(R.id.rg);
		rb_hot = (RadioButton) headerview.findViewById(R.id.rb_hot);
		rb_new = (RadioButton) headerview.findViewById(R.id.rb_new);
		// Switching tabs sets condition, swaps the two button backgrounds and reloads from the
		// first page.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.rb_hot)
				{
					condition = "最热";
					rb_hot.setBackgroundResource(R.drawable.bg_btn_gain_newest);
					rb_new.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
					refresh();
				}
				else if(checkedId == R.id.rb_new)
				{
					condition = "最新";
					rb_hot.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
					rb_new.setBackgroundResource(R.drawable.bg_btn_gain_newest);
					refresh();
				}
					
			}
		});
		ltv.addHeaderView(headerview);
		// The footer is added as not selectable, so it does not behave as a data row.
		ltv.addFooterView(footerview, null, false);
		
		// Initial load; handler binds the adapter when the first page arrives.
		refresh();
		return v;
	}


    private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override public void onRefresh()
        {
			refresh();
        }
    };

    /**
     * Shows the refresh spinner, then fetches page "1" with an empty achieveTime on a new thread.
     * The worker reads condition when it runs, so a tab change just before that is picked up.
     */
    public void refresh()
    {
    	swipeRefresh.setRefreshing(true);
    	if(condition.equals("最热"))
    		pageIndex = 1;
    	final String userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
    	new Thread(new Runnable() {
			@Override
			public void run() {
				List<GainBean> lists = getAchieveList(userId,
	                    "",
	                    "挑战",
	                    condition,
	                    "1",
	                    isGetOrder);
	        	// A null list means the request or parsing failed; an empty list is still treated
	        	// as success.
	        	if (lists == null)
	            	handler.sendEmptyMessage(REFRESH_GAIN_FAILED); //获取数据失败，显示重试
	        	else 
				{
					Message msg = new Message();
					msg.obj = lists;
					msg.what = REFRESH_GAIN_SUCCESS;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	@SuppressLint("InflateParams")
	public void refreshHeader(int getCount,int achieveCount)
	{
		// Example: with getCount 4 and achieveCount 10, the text reads "已完成（4/10）".
		tv_count.setText("已完成（"+getCount+"/"+achieveCount+"）");
		
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment; all view and list updates happen here.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Results that arrive after the fragment has left its activity are dropped.
			if (getActivity() == null)
				return;
			if (msg.what == REFRESH_GAIN_FAILED) //获取数据失败，显示重试
			{
				swipeRefresh.setRefreshing(false);
				Toast.makeText(getActivity(),"数据获取失败，请重试!",Toast.LENGTH_SHORT).show();
			}
			else if ((msg.what == REFRESH_GAIN_SUCCESS))
			{
				swipeRefresh.setRefreshing(false);
				datalist.clear();
				datalist.addAll((ArrayList<GainBean>) msg.obj);
				if (datalist.size() > 0)
				{
					// Every bean in a page carries the page-level counts, so the last item
					// supplies them; an empty result leaves the header and counters unchanged.
					lastTime = datalist.get(datalist.size() - 1).getTime();
					userGetCount = datalist.get(datalist.size() - 1).getGetCount();
					totalAchieveCount = datalist.get(datalist.size() - 1).getAchieveCount();
					totalPages = datalist.get(datalist.size() - 1).getTotalPages();
					refreshHeader(userGetCount,totalAchieveCount);
				}
				adapter.bindData(datalist);
				adapter.notifyDataSetChanged();
				// Setting the adapter again resets the scroll position, which is why the load
				// branch restores curPosition afterwards.
				ltv.setAdapter(adapter);			
			}
			else if(msg.what == LOAD_GAIN_FAILED)
	        {
				swipeRefresh.setLoading(false);
				// Undo the increment made in onLoad, so the next attempt requests the same page.
				pageIndex = pageIndex - 1;
	        }
			else if (msg.what == LOAD_GAIN_SUCCESS)
			{
				swipeRefresh.setLoading(false);
				ArrayList<GainBean> list = (ArrayList<GainBean>) msg.obj;
				// An empty page changes nothing and leaves pageIndex advanced.
				if (list.size() > 0)
				{
					datalist.addAll(list);
					if (datalist.size() > 0)
					{
						lastTime = datalist.get(datalist.size() - 1).getTime();
						totalPages = datalist.get(datalist.size() - 1).getTotalPages();
					}
					adapter.bindData(datalist);
					adapter.notifyDataSetChanged();
					ltv.setAdapter(adapter);
					ltv.setSelection(curPosition);
				}
	        }
		};
	};

    
	private RefreshLayout.OnLoadListener mSwipeLoadListener = new RefreshLayout.OnLoadListener()
	{
        @Override public void onLoad()
        {
        	// Saved here because setAdapter in the success branch would otherwise scroll back to
        	// the top.
        	curPosition = ltv.getFirstVisiblePosition();
    		// Paging stops only under "最热" once the last page is reached: with pageIndex 3 and
    		// totalPages 3 it stops. Under the other condition it always continues, and the server
    		// is given lastTime instead of a page number.
    		if(pageIndex >= totalPages && condition.equals("最热"))
    		{
    			swipeRefresh.setLoading(false);
    			return;
    		}else
    			pageIndex = pageIndex + 1;
        	
        	final String userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
            new Thread(new Runnable()
            {
                @Override public void run()
                {
                	// The worker reads pageIndex, lastTime and condition when it runs, not when
                	// onLoad was called.
                	List<GainBean> lists = getAchieveList(userId,
	                   lastTime,
	                   "挑战",
	                   condition,
	                   String.valueOf(pageIndex),
	                   isGetOrder);
                    if (lists == null)
                        handler.sendEmptyMessage(LOAD_GAIN_FAILED);
                    else
                    {
                        Message msg = new Message();
                        msg.obj = lists;
                        msg.what = LOAD_GAIN_SUCCESS;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }
    };
	
	/**
	 * Posts the filters as a UTF-8 form and parses the reply. It returns null on a non-200 status,
	 * a network or parse exception, or malformed JSON, and an empty list when achieveList is
	 * empty. It is synchronized on the class, so refresh and load requests run one at a time.
	 */
	private synchronized static List<GainBean> getAchieveList(String userId, String achieveTime, String achieveType, String condition , String pageIndex ,String isGetOrder)
	{
		List<GainBean> lists = null;
		String url = Constants.HOST + "/WeBoth/action/AchieveListAction.php";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("achieveTime", achieveTime));
		if(achieveType != null)
			params.add(new BasicNameValuePair("achieveType", achieveType));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("condition", condition));
		// pageIndex and isGetOrder are sent only for the "最热" condition; the other condition pages
		// by achieveTime alone.
		if(condition.equals("最热"))
		{
			params.add(new BasicNameValuePair("pageIndex", pageIndex));
			params.add(new BasicNameValuePair("isGetOrder", isGetOrder));
		}	
		HttpPost httpRequest = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			if (params != null)
	        {
	            // UTF-8 encoding carries the Chinese condition and type values correctly.
	            UrlEncodedFormEntity entitiy = new UrlEncodedFormEntity(params, "UTF-8");
	            httpRequest.setEntity(entitiy);
	        }
			
			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String strResult = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(strResult);

				if (jsonObject != null)
				{
					lists = new ArrayList<GainBean>();
					Log.i(TAG, jsonObject.toString());
					// optInt yields 0 for a missing key, so a reply without counts gives a 0/0
					// header.
					int getCount = jsonObject.optInt("userGetCount");
					int achieveCount = jsonObject.optInt("totalAchieveCount");
					int index = jsonObject.optInt("pageIndex");
					int totalPage = jsonObject.optInt("totalPage");
					// A missing achieveList throws JSONException, which leads to a null result
					// rather than an empty list.
					JSONArray listsarray = jsonObject.getJSONArray("achieveList");
					for (int i = 0; i < listsarray.length(); i++)
					{
						JSONObject jsonobject = listsarray.getJSONObject(i);
						GainBean entity = new GainBean();
						// Page-level values are copied onto each bean so that the handler can read
						// them from any item.
						entity.setGetCount(getCount);
						entity.setAchieveCount(achieveCount);
						entity.setPageIndex(index);
						entity.setTotalPages(totalPage);
						entity.setId(jsonobject.optString("achieveUser"));
						entity.setName(jsonobject.optString("userName"));
						entity.setGainId(jsonobject.optString("achieveId"));
						entity.setTitle(jsonobject.optString("achieveTitle"));
						entity.setImg(jsonobject.optString("achieveImage"));
						entity.setCnt(jsonobject.optString("achieveContent"));
						entity.setTucaoNum(jsonobject.optString("mesgCount"));
						entity.setFinishNum(jsonobject.optString("getCount"));
						entity.setTime(jsonobject.optString("achieveTime"));
						// The isGet value "0" means collected but not gotten, "1" means gotten and
						// collected, and any other value, including a missing one (optString gives
						// ""), means neither.
						if(jsonobject.optString("isGet").equals("0"))
						{	
							entity.setIsGet(false);
							entity.setIsCollected(true);
						}
						else if(jsonobject.optString("isGet").equals("1"))
						{	
							entity.setIsGet(true);
							entity.setIsCollected(true);
						}	
						else 
						{	
							entity.setIsGet(false);
							entity.setIsCollected(false);
						}
						lists.add(entity);
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ParseException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
			// lists may already hold parsed entries when an item fails, so it is cleared to report
			// failure as a whole.
			lists = null;
		}
		return lists;
	}
	
}
