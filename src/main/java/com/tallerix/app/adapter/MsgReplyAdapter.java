/*
 * Fills one list row for each reply to a post: an avatar and name (or an anonymous picture and
 * name), a sex icon, a relative time, the reply text and the post's text. bindData supplies the
 * list that getCount, getItem and getView read, so it must be called before the list asks for
 * rows. Rows are recycled through a ViewHolder kept as the view's tag, so getView rewrites the
 * holder's views each time it binds an item.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.app.R;
import com.tallerix.app.bean.MsgReplyBean;
import com.tallerix.app.ui.UserInfoActivity;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.utils.SmileUtils;
import com.tallerix.app.utils_image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MsgReplyAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MsgReplyBean> mItems;
	private Calendar calendar = Calendar.getInstance();
	private Context context;

	public MsgReplyAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		calendar.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Keeps the caller's list itself, not a copy. Call this before the adapter is attached,
	 * because getCount reads mItems directly.
	 */
	public void bindData(ArrayList<MsgReplyBean> item) {
		mItems = item;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MsgReplyBean getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final MsgReplyBean item = getItem(position);
		// Child views are inflated and looked up only for a new row; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_msg_reply, null);
			viewHolder.head = (ImageView) convertView.findViewById(R.id.img_msg_reply_head);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_msg_reply_name);
			viewHolder.sex = (ImageView) convertView.findViewById(R.id.img_msg_reply_sex);
			viewHolder.time = (TextView) convertView.findViewById(R.id.tv_msg_reply_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_msg_reply_content);
			viewHolder.what = (TextView) convertView.findViewById(R.id.tv_msg_reply_what);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (item != null) {
			if (item.getAnonymity()) {
				viewHolder.head.setImageResource(R.drawable.pic_avatar_anonymity);
				viewHolder.head.setClickable(false);
				// getId must hold a decimal integer, or parseInt throws NumberFormatException. The
				// anonymous name is looked up by that number.
				viewHolder.name.setText(Constants.getRandomAnonymityNames(Integer.parseInt(item.getId())));
			} else {
				// The default avatar is set first, so a recycled row with an empty path does not keep
				// the previous row's picture; the image is loaded only for a non-empty path.
				viewHolder.head.setImageResource(R.drawable.default_avatar);
				if (!item.getHead().equals("")) {
					ImageLoader.getInstance().displayImage(Constants.HOST + item.getHead(), viewHolder.head, ImageOptions.getOptions());
				}
				viewHolder.name.setText(item.getName());
				viewHolder.head.setClickable(true);
				viewHolder.head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The context is cast to Activity, so the adapter must be built with an
						// Activity context for this click to start the screen. The clicked item's
						// userId travels as the "userId" extra.
						Intent intent = new Intent(context, UserInfoActivity.class);
						intent.putExtra("userId", item.getUserId());
						((Activity) context).startActivity(intent);
					}
				});
			}

			// Any value other than exactly "女", including an empty string, shows the male icon.
			if (item.getSex().equals("女")) {
				viewHolder.sex.setImageResource(R.drawable.pic_female);
			} else {
				viewHolder.sex.setImageResource(R.drawable.pic_male);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {

				// Formatting and re-parsing the current time drops its milliseconds, so both dates
				// have second precision like the item's time string.
				Date curTime = sdf.parse(sdf.format(new Date(System
						.currentTimeMillis())));
				Date noteTime = sdf.parse(item.getTime());
				long diff = curTime.getTime() - noteTime.getTime();

				// Each unit uses 30-day months and 360-day years and subtracts the larger units
				// already counted. For example, a diff of 45 days gives year 0, month 1 and day 45
				// - 30 = 15, so the months text is shown. A diff of 3 hours 10 minutes gives hour
				// 3.
				long year = diff / (12L * 30 * 24 * 60 * 60 * 1000);
				long month = diff / (30L * 24 * 60 * 60 * 1000) - 12 * year;
				long day = diff / (24 * 60 * 60 * 1000) - 12 * year * 30 - 30
						* month;
				long hour = (diff / (60 * 60 * 1000) - 12 * year * 30 * 24 - 30
						* month * 24 - 24 * day);
				long min = ((diff / (60 * 1000)) - 12 * year * 30 * 24 * 60
						- 30 * month * 24 * 60 - 24 * day * 60);

				String time = "";
				// Only the largest positive unit is shown. Five minutes or less, or a future time
				// where diff is negative, reaches the last branch.
				if (year > 0) {
					time = year + "年以前";
				} else if (month > 0) {
					time = month + "个月以前";
				} else if (day > 0) {
					time = day + "天前";
				} else if (hour > 0) {
					time = hour + "小时前";
				} else if (min > 5) {
					time = min + "分钟前";
				} else {
					time = "刚刚";
				}
				viewHolder.time.setText(time);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Both texts pass through SmileUtils so smiley codes become image spans. getNote must
			// return a note here for the second text.
			Spannable span = SmileUtils.getSmiledText(context, item.getCnt());
			viewHolder.content.setText(span);

			Spannable span2 = SmileUtils.getSmiledText(context, item.getNote().getContentStr());
			// TextUtils.concat keeps the smiley spans of span2.
			viewHolder.what.setText(TextUtils.concat("评论了你的帖子：", span2));
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView head;
		TextView name;
		ImageView sex;
		TextView time;
		TextView content;
		TextView what;
	}
}
