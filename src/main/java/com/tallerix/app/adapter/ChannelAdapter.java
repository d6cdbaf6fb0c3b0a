/*
 * Shows a list of channels, each row with an image, a name, an introduction and a mark icon that
 * shows whether the user follows the channel. Tapping the mark shows a progress dialog and starts
 * a worker thread. That thread calls HttpClientApi to follow or unfollow the channel by its name,
 * then posts the result back to the UI thread. On success the adapter leaves the bean unchanged
 * and calls ChannelCallback, so the owner must reload or rebind the data to show the new state.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.ChannelBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.utils.PreferenceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Read once in the constructor, so a user id saved later is not seen by this adapter; both
	 * follow requests send it.
	 */
	private String userId = "";
	private List<ChannelBean> mItems;
	private LayoutInflater mInflater;
	/**
	 * Each tap replaces this with a new dialog, and the UI-thread result dismisses whichever
	 * dialog the field holds at that moment.
	 */
	private ProgressDialog pd = null;
	/**
	 * Must be set before a mark is tapped, because a successful request calls it directly.
	 */
	private ChannelCallback channelCallback;

	public ChannelAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		userId = PreferenceUtils.getInstance(context).getSettingUserId();
	}
	
	public void setCallback(ChannelCallback channelCallback){
		this.channelCallback = channelCallback;
	}
	
	/**
	 * The list is kept as given and must be bound before the adapter is attached, since getCount
	 * reads its size.
	 */
	public void bindData(ArrayList<ChannelBean> items) {
		this.mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ChannelBean getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_find_label, null);
			viewHolder.img = (ImageView) convertView
					.findViewById(R.id.iv_label);
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.tv_label);
			viewHolder.intruduce = (TextView) convertView
					.findViewById(R.id.tv_label_intruduce);
			viewHolder.mark = (ImageView) convertView
					.findViewById(R.id.iv_label_marked);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listener below keeps this row's bean, even after the row view is
		// recycled.
		final ChannelBean item = getItem(position);
		if (item != null) {
			ImageLoader.getInstance().displayImage(
					Constants.HOST + item.getImg(), viewHolder.img);
			viewHolder.label.setText(item.getName());
			viewHolder.intruduce.setText(item.getIntruduce());
			// The icon reflects the flag at bind time only; nothing here changes the flag after a
			// request.
			if (item.getIfConcern()) {
				viewHolder.mark.setImageResource(R.drawable.pic_mark_yes);
			} else {
				viewHolder.mark.setImageResource(R.drawable.pic_mark_no);
			}
			viewHolder.mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog appears before the thread starts, and touches outside it do not
					// close it while the request runs.
					pd = new ProgressDialog(context);
					pd.setMessage("通讯中，请稍候...");
					pd.setCanceledOnTouchOutside(false);
					pd.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The flag is read on the worker thread: a followed channel is
							// unfollowed, any other is followed, and both calls identify it by
							// name.
							if (item.getIfConcern()) {
								final boolean result = HttpClientApi.CancelTagConcernAction(userId, item.getName());
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										if (pd != null && pd.isShowing()) {
											pd.dismiss();
										}
										if (result) {
											channelCallback.call();
										} else {
											Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
										}
									}
								});
							} else {
								final boolean result = HttpClientApi.SetTagConcernAction(userId, item.getName());
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										if (pd != null && pd.isShowing()) {
											pd.dismiss();
										}
										if (result) {
											channelCallback.call();
										} else {
											Toast.makeText(context, "关注失败",Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}
					}).start();
				}
			});
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		ImageView mark;
		TextView label;
		TextView intruduce;
	}
	
	/**
	 * Called with no arguments after a follow change succeeds.
	 */
	public interface ChannelCallback{
		public void call();
	}
}
