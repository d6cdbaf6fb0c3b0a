/*
 * Fetches and shows the users who have finished one achievement. initView reads the achievement id
 * from the arguments and the stored user id. initData then runs a background thread that posts
 * both ids to the server and parses the JSON reply into CommonBean items. The list crosses back to
 * the main thread as a Message for the handler, which fills the StaggeredGridView or shows a
 * toast. The view must be inflated before initView runs, because the grid is looked up inside it.
 */
package com.tallerix.app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.GainFinishedAdapter;
import com.tallerix.app.bean.CommonBean;
import com.tallerix.app.utils.PreferenceUtils;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GainFinishedFragment extends Fragment {

	private StaggeredGridView stagger;
	
	private View v;
	
	private GainFinishedAdapter adapter;
	private ArrayList<CommonBean> datalist;
	private static final String TAG = "GainFinish";
	
	private static final int INIT_SUCCESS = 1;
	private static final int INIT_FAILED = 2;
	
	private String achieveId = "";
	private String userId = "";
	
	/**
	 * The bundle is expected to carry "achieveId"; an absent or empty value makes initView show an
	 * error toast and send no request.
	 */
	public static GainFinishedFragment newInstance(Bundle args) {
		GainFinishedFragment mFragment = new GainFinishedFragment();
		mFragment.setArguments(args);
		return mFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigned before initView because initView finds the grid through this view.
		v = inflater.inflate(R.layout.fragment_gain_finished, null);
		initView();
		
		return v;
	}
	
	
	@SuppressLint("NewApi")
	public void initView() {
		// 判断成就ID是否有效
		achieveId = getArguments().getString("achieveId", "");
		// On this path the grid is never looked up and no request is sent, so the screen stays
		// empty.
		if (achieveId.equals(""))  {
			Toast.makeText(getActivity(), "未知错误", Toast.LENGTH_SHORT).show();
		} else {
			userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
			stagger = (StaggeredGridView) v.findViewById(R.id.stagger);
			datalist = new ArrayList<CommonBean>();
			initData();
		}
		
	}
	
	/**
	 * The request cannot run on the main thread, so it runs here and reports through the handler:
	 * a null result means failure, and an empty list means nobody has finished the achievement.
	 */
	public void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// This local list shadows the field; the field is only assigned in the handler, on
				// the main thread.
				ArrayList<CommonBean> datalist = getAchieveDetailsAction(userId, achieveId);
				if (datalist == null) {
					handler.sendEmptyMessage(INIT_FAILED);
				} else {
					Message msg = new Message();
					msg.what = INIT_SUCCESS;
					msg.obj = datalist;
					handler.sendMessage(msg);
				}
			}
		}).start();
		
	}
	
	// 获取数据
	private ArrayList<CommonBean> getAchieveDetailsAction(String userId, String achieveId) {
		
		String URL = Constants.HOST + "/WeBoth/action/AchieveDetailsAction.php";
		
		// Stays null unless the status is 200 and the reply parses as JSON. If a JSONException is
		// thrown partway through the loop, the partly filled list is returned and is treated as
		// success.
		ArrayList<CommonBean> datalist = null;
		
		// 参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("userId", userId)); 
        params.add(new BasicNameValuePair("achieveId", achieveId));
        params.add(new BasicNameValuePair("requestType", "get"));
		HttpPost httpPost = new HttpPost(URL);
		
        HttpClient httpClient = new DefaultHttpClient();
		//请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		//读取超时
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		
		try {
			if(params!=null){
				//添加参数
				HttpEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
				httpPost.setEntity(entity);

				//发送Post,并返回一个HttpResponse对象
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Any other status skips parsing and leaves datalist null, which leads to
				// INIT_FAILED.
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){//如果状态码为200,就是正常返回
					String result = EntityUtils.toString(httpResponse.getEntity());
					
					JSONObject obj = new JSONObject(result);
					
					if (obj ==null) return datalist;
					
					Log.i(TAG, obj.toString());
					
					datalist = new ArrayList<CommonBean>();
					// A reply without "resultArray" throws here, after the empty list exists, so
					// the user sees the "nobody yet" toast rather than the failure toast.
					JSONArray jsonArray = obj.getJSONArray("resultArray");
					
					for (int i = 0; i < jsonArray.length() ; i++) {
						obj = jsonArray.getJSONObject(i);
						
						CommonBean bean = new CommonBean();
						// optString gives an empty string for missing fields, so absent user data
						// never throws.
						bean.setAvatar(obj.optString("userImage"));
						bean.setName(obj.optString("userName"));
						bean.setUserId(obj.optString("getUser"));
						bean.setScl(obj.optString("userSchool"));
						bean.setGrade(obj.optString("userGrade"));
						
						ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
						
						// Unlike the user fields, "commonList" is required; only each entry's
						// "achieveTitle" is kept, under the key "title".
						JSONArray commonArray = obj.getJSONArray("commonList");
						
						for (int j=0; j<commonArray.length(); j++) {
							JSONObject commonObj = commonArray.getJSONObject(j);
							Map<String, String> map = new HashMap<String, String>();
							map.put("title", commonObj.optString("achieveTitle"));
							list.add(map);
						}
						
						bean.setCommonList(list);
						
						datalist.add(bean);
					}
					
				}
			}
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		} catch (ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally{
			if (httpClient!=null){
				// Runs on success and on every caught failure, so the client's connections are
				// released either way.
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return datalist;
		
	}
	
	/**
	 * Built on the thread that creates the fragment, so handleMessage runs where views may be
	 * touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 界面已离开时不再处理
			if (getActivity() == null) {
				return;
			}
			if (msg.what == INIT_FAILED) {
				Toast.makeText(getActivity(), "获取数据失败",Toast.LENGTH_SHORT).show();
			} else if (msg.what == INIT_SUCCESS) {
				// The list is taken from the worker thread's message; the cast matches what
				// initData puts in msg.obj.
				datalist = (ArrayList<CommonBean>) msg.obj;
				
				if (datalist.size() == 0) {
					Toast.makeText(getActivity(), "暂时没人完成这个成就哦~",Toast.LENGTH_SHORT).show();
				} else {
					adapter = new GainFinishedAdapter(getActivity(), datalist);
					stagger.setAdapter(adapter);
				}
			}
		}
	};
}
