/*
 * Shows a feed of MsgGainBean entries, each row with the sender's avatar, name, a sex icon, an
 * action label, a title and a rounded image. Rows are recycled through a ViewHolder kept in the
 * view's tag, and the data list arrives through bindData after construction. Avatar and image
 * paths are loaded with ImageLoader from Constants.HOST plus the path, and tapping the avatar
 * opens UserInfoActivity for that sender.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.MsgGainBean;
import com.tallerix.app.ui.UserInfoActivity;
import com.tallerix.app.utils_image.ImageOptions;
import com.tallerix.app.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MsgGainAdapter extends BaseAdapter {

	private List<MsgGainBean> mItems;
	private LayoutInflater mInflater;
	private Context context;

	public MsgGainAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Keeps the list by reference; it must run before the adapter is attached, since getCount
	 * reads mItems and it is null until then.
	 */
	public void bindData(ArrayList<MsgGainBean> item) {
		this.mItems = item;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MsgGainBean getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_msg_gain, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.sex = (ImageView) convertView.findViewById(R.id.iv_sex);
			holder.type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.img = (RoundImageView) convertView.findViewById(R.id.iv_img);
			// The rounded shape and radius of 3 are set once when the row is inflated; recycled
			// rows keep them.
			holder.img.setType(RoundImageView.TYPE_ROUND);
			holder.img.setBorderRadius(3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MsgGainBean bean = mItems.get(position);
		if (bean != null) {
			// Each image is reset to its default before loading, so a recycled row does not keep
			// the previous entry's picture; an empty path keeps the default.
			holder.avatar.setImageResource(R.drawable.default_avatar);
			if (!bean.getAvatar().equals("")) {
				ImageLoader.getInstance().displayImage(Constants.HOST + bean.getAvatar(), holder.avatar,
						ImageOptions.getOptions());
			}
			// The listener is set again on each bind so the captured bean matches the entry the
			// row now shows.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserInfoActivity.class);
					intent.putExtra("userId", bean.getUserId());
					context.startActivity(intent);
					
				}
			});
			holder.name.setText(bean.getUserName());
			// Only the exact value "女" selects the female icon; any other value, including an
			// empty one, shows the male icon.
			if (bean.getUserSex().equals("女")) {
				holder.sex.setImageResource(R.drawable.pic_female_1);
			} else {
				holder.sex.setImageResource(R.drawable.pic_male_1);
			}
			holder.img.setImageResource(R.drawable.defaultcovers);
			if (!bean.getAchieveImg().equals("")) {
				// Unlike the avatar, the image is loaded without ImageOptions, so ImageLoader's
				// default display options apply.
				ImageLoader.getInstance().displayImage(Constants.HOST + bean.getAchieveImg(), holder.img);
			}
			// Only msgType "message" gets the 吐槽了 label; every other type is shown as 完成了.
			if (bean.getMsgType().equals("message")) {
				holder.type.setText("吐槽了");
			} else {
				holder.type.setText("完成了");
			}
			holder.title.setText(bean.getAchieveTitle());
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		ImageView sex;
		TextView title;
		RoundImageView img;
		TextView type;
	}
}
