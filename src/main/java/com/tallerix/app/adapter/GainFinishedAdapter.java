/*
 * Binds a list of CommonBean entries, given at construction, to rows of row_gain_finished,
 * recycling each row through a ViewHolder kept as the view's tag. Each row shows an avatar loaded
 * from Constants.HOST plus the bean's avatar path, a name, a school and grade line, a count of the
 * entry's common items, and a nested NoScrollListView that lists each item's title through a
 * SimpleAdapter. Tapping the avatar opens UserInfoActivity with the entry's userId.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.CommonBean;
import com.tallerix.app.ui.UserInfoActivity;
import com.tallerix.app.utils_image.ImageOptions;
import com.tallerix.app.widget.NoScrollListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GainFinishedAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held by reference as passed in; getCount and getItem read it directly, so changes to the
	 * caller's list appear after the view refreshes.
	 */
	private List<CommonBean> mItems;
	private Context context;


	public GainFinishedAdapter(Context context, List<CommonBean> item) {
		mInflater = LayoutInflater.from(context);
		this.mItems = item;
		this.context = context;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public CommonBean getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an entry when the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up once per row; a recycled row reuses the holder cached
		// in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_gain_finished, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.scl = (TextView) convertView.findViewById(R.id.tv_scl);
			holder.sex = (ImageView) convertView.findViewById(R.id.iv_sex);
			holder.common = (TextView) convertView.findViewById(R.id.tv_common);
			holder.nsLtv = (NoScrollListView) convertView.findViewById(R.id.nsLtv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CommonBean item = getItem(position);
		if (item != null) {
			// Reset to the default first so a recycled row does not keep the previous entry's
			// avatar; an empty avatar path leaves the default in place.
			holder.avatar.setImageResource(R.drawable.default_avatar);
			if (!item.getAvatar().equals("")) {
				ImageLoader.getInstance().displayImage(Constants.HOST + item.getAvatar(), holder.avatar,
						ImageOptions.getOptions());
			}
			holder.name.setText(item.getName());
			// An empty grade is replaced by "2015" on the bean itself, so the change stays in
			// mItems. Example: scl "" and grade "" shows "2015级"; scl "A" and grade "2016" shows
			// "A      2016级".
			if(item.getGrade().equals("")) item.setGrade("2015");
			if(item.getScl().equals("")) holder.scl.setText(item.getGrade() + "级");
			else holder.scl.setText(item.getScl() + "      " + item.getGrade() + "级");
			holder.common.setText(item.getCommonList().size() + "条共同点");
			// A new SimpleAdapter is built on every bind, mapping the "title" key of each map in
			// the common list to tv_title in row_gain_finished_gain.
			SimpleAdapter adapter = new SimpleAdapter(context, item.getCommonList(), R.layout.row_gain_finished_gain,
					new String[] { "title" }, new int[] { R.id.tv_title });
			holder.nsLtv.setAdapter(adapter);

			// The listener is replaced on each bind and captures the current item, so a recycled
			// row opens the user now shown in it.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserInfoActivity.class);
					intent.putExtra("userId", item.getUserId());
					context.startActivity(intent);
					
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView scl;
		TextView common;
		ImageView sex;
		NoScrollListView nsLtv;
		
	}
}
