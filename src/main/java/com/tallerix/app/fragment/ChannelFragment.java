/*
 * Shows followed channels in a header list above a list of hot channels, both loaded from the
 * network for the saved user id. refresh fetches a Channel on a worker thread and posts it to
 * handler, which hides the loading view, rebuilds both lists and restores the scroll position kept
 * in offset. Adapter callbacks save that position and call refresh when a follow state changes;
 * tapping a channel opens ChannelNoteActivity with its name as postTag.
 */
package com.tallerix.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.adapter.ChannelAdapter;
import com.tallerix.app.bean.Channel;
import com.tallerix.app.bean.ChannelBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.ui.ChannelNoteActivity;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.widget.NoScrollListView;

import java.util.ArrayList;

public class ChannelFragment extends Fragment implements View.OnClickListener{
	/**
	 * Lets the host show a one-time tip after the first successful load on a first visit.
	 */
	public interface ChannelTipCallback{
		public void call();
	}
	private ChannelTipCallback callback;
	private View v;
	//发现频道的listView
	private ListView ltv_find;
	//已关注频道的listView
	private NoScrollListView nsltv;
	//已关注频道的整个区域
	private RelativeLayout rlt_concerned;
	//加载页面
	private RelativeLayout rlt_loading;
	//频道模型对象，存有关注的频道列表和热门频道列表
	private Channel channel;
	//已关注的频道列表
	private ArrayList<ChannelBean> concerns;
	//热门频道列表
	private ArrayList<ChannelBean> hots;
	//各个适配器
	private ChannelAdapter adapter;
	//加载文字
	private TextView tv_loading = null;
	/**
	 * msg.what values posted from refresh's worker thread to handler.
	 */
	private static final  int REFRESH_FAILED = 0;
	private static final  int REFRESH_SUCCESS = 1;
	//listview刷新回来的偏移量
	private int offset = 0;
	
	@Override
	@SuppressLint({ "InlinedApi", "InflateParams" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_channel, null);
		initView(v);
		return v;
	}
	
	public void setCallback(ChannelTipCallback callback){
		this.callback = callback;
	}
	
	@SuppressLint("InflateParams") 
	public void initView(View v){
		//找到需要的listView和已关注频道的父布局以及加载页面布局
		ltv_find = (ListView) v.findViewById(R.id.ltv_find);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The followed-channel list lives in a header view of ltv_find, so both lists scroll
		// together.
		View header = inflater.inflate(R.layout.headerview_channel, null);
		rlt_concerned = (RelativeLayout) header.findViewById(R.id.rlt_concerned);
		nsltv = (NoScrollListView) header.findViewById(R.id.nsltv);
		nsltv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(),ChannelNoteActivity.class);
				// nsltv has no header, so the click position indexes concerns directly.
				intent.putExtra("postTag", concerns.get(position).getName());
				startActivity(intent);		
			}
		});
		
		View footer = inflater.inflate(R.layout.footer_find, null);
		// isSelectable false keeps the header from firing item clicks, but it still takes position
		// 0, shifting hot channels by one.
		ltv_find.addHeaderView(header, null, false);
		ltv_find.addFooterView(footer);
		
		adapter = new ChannelAdapter(getActivity());
		//若adapter内的关注状态改变，该回调接口使list页面自动刷新
		adapter.setCallback(new ChannelAdapter.ChannelCallback() {
			// Saves the scroll position before reloading so the success branch in handler can
			// restore it with setSelection.
			@Override
			public void call() {
				//获得当前listView的第一个可见元素的偏移量offset
				offset = ltv_find.getFirstVisiblePosition();
				//刷新listView
				refresh();
			}
		});
		ltv_find.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击footer时没有对应的频道
				if(position-1 >= hots.size()){
					return;
				}
				Intent intent = new Intent(getActivity(),ChannelNoteActivity.class);
				// Example with 3 hots: positions 1 to 3 read indexes 0 to 2; the footer at
				// position 4 gives 3 >= 3 and was rejected above.
				intent.putExtra("postTag", hots.get(position-1).getName());
				startActivity(intent);
			}
		});
		
		//设置加载时的页面
		tv_loading = (TextView) v.findViewById(R.id.tv_loading);
		rlt_loading = (RelativeLayout) v.findViewById(R.id.rlt_loading);
		tv_loading.setText(R.string.loading4);
		tv_loading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tv_loading.setText(R.string.loading4);
				refresh();
			}
		});
		tv_loading.setClickable(false);
		//刷新listView
		refresh();
	}
	
	public void refreshHeader(){
		//如果已关注的列表为0，则隐藏父布局
		if(concerns == null || concerns.size()==0){
			// Also covers a loaded Channel whose concerns list is null.
			rlt_concerned.setVisibility(View.GONE);
			nsltv.setVisibility(View.GONE);
		}else{
			//如果列表大于0，则显示出父布局，设置adapter对象
			rlt_concerned.setVisibility(View.VISIBLE);
			nsltv.setVisibility(View.VISIBLE);
			if(getActivity() != null){
				// A fresh adapter is built on every header refresh, with the same
				// save-position-and-reload callback as the hot list.
				ChannelAdapter concernAdapter = new ChannelAdapter(getActivity());
				concernAdapter.setCallback(new ChannelAdapter.ChannelCallback() {
					@Override
					public void call() {
						//获得当前listView的第一个可见元素的偏移量offset
						offset = ltv_find.getFirstVisiblePosition();
						//刷新listView
						refresh();
					}
				});
				concernAdapter.bindData(concerns);
				concernAdapter.notifyDataSetChanged();
				nsltv.setAdapter(concernAdapter);
			}
		}
	}
	
	/**
	 * Built in a field initializer, so it runs on the Looper of the thread that creates the
	 * fragment, not on refresh's worker thread.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//界面已离开，不再处理
			if(getActivity() == null){
				return;
			}
			//加载失败
			if(msg.what == REFRESH_FAILED){
				// The loading view stays visible and its text becomes a tappable retry that calls
				// refresh again.
				tv_loading.setText("重新加载！");
				tv_loading.setClickable(true);
				
				Toast.makeText(getActivity(), "加载频道列表失败",
						Toast.LENGTH_SHORT).show();
			}
			//加载渲染成功
			else if(msg.what == REFRESH_SUCCESS){
				rlt_loading.setVisibility(View.GONE);
				
				channel = (Channel) msg.obj;
				concerns = channel.getConcerns();
				hots = channel.getHots();
				
				//刷新header
				refreshHeader();
				//刷新热门频道列表
				adapter.bindData(hots);
				adapter.notifyDataSetChanged();
				// setAdapter resets the scroll position, so setSelection(offset) puts it back;
				// offset stays 0 until an adapter callback records one.
				ltv_find.setAdapter(adapter);
				//设置偏移选项
				ltv_find.setSelection(offset);	
				
				//第一次进发现,弹出提示框
				if(PreferenceUtils.getInstance(getActivity()).getFirstChannel()){
					// Clearing the flag first makes the tip show only once; setCallback must have
					// been called by now.
					PreferenceUtils.getInstance(getActivity()).setFirstChannel(false);
					callback.call();
				}
			}
		}
	};

	//获取关注和热门频道列表的列表以及内容
	public void refresh(){
		// Each call starts a new thread, so overlapping refreshes may finish in any order and the
		// last one handled wins.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//通过访问网络获取到频道列表对象模型channel
				Channel cha = HttpClientApi.TagListAction(PreferenceUtils.getInstance(getActivity()).getSettingUserId());
				if(cha == null){
					// A null result counts as a failure.
					handler.sendEmptyMessage(REFRESH_FAILED);
				}else{
					Message msg = new Message();
					msg.what = REFRESH_SUCCESS;
					msg.obj = cha;
					handler.sendMessage(msg);

				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View view) {
		
	}
}
