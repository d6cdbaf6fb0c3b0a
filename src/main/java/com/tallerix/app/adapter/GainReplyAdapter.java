/*
 * Renders reply and post notices from GainReplyBean entries, picking one of two layouts per entry
 * by its type: type 0 is a comment row with a name and smiley-processed content, and any other
 * type is a note row whose text is the poster's name followed by a fixed phrase. Anonymous entries
 * show a fixed anonymity avatar and a name from Constants.getRandomAnonymityNames with no profile
 * link, while the others load the avatar from Constants.HOST and open UserInfoActivity on tap. The
 * data list is supplied through bindData after construction.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.app.R;
import com.tallerix.app.bean.GainReplyBean;
import com.tallerix.app.ui.CmtsReplyDetailActivity;
import com.tallerix.app.ui.UserInfoActivity;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.utils.SmileUtils;
import com.tallerix.app.utils_image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GainReplyAdapter extends BaseAdapter {

	/**
	 * Type value that selects the comment layout; every other value selects the note layout and is
	 * also sent as the post id.
	 */
	private static final int REPLY_COMMENT = 0;

	private List<GainReplyBean> mItems;
	private LayoutInflater mInflater;
	private Context context;

	/**
	 * mItems stays null until bindData runs, so bindData must be called before the adapter is
	 * attached to a list, or getCount throws.
	 */
	public GainReplyAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Stores the list by reference and does not notify observers itself; the caller must refresh
	 * the list view after binding or changing data.
	 */
	public void bindData(ArrayList<GainReplyBean> datas) {
		this.mItems = datas;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public GainReplyBean getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GainReplyBean item = getItem(position);
		// A new holder and a freshly inflated row are made on every call and convertView is
		// ignored, so a row of either layout is never reused for the other; the holder is not
		// stored as a tag.
		ViewHolder holder = new ViewHolder();
		if (item.getType() == REPLY_COMMENT) {
			convertView = mInflater.inflate(R.layout.row_gain_reply, null);
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_cnt = (TextView) convertView.findViewById(R.id.tv_cnt);
			if (item.getIsAnonymity()) {
				holder.iv_avatar.setImageResource(R.drawable.pic_avatar_anonymity);
				holder.iv_avatar.setClickable(false);
				// In comment rows the anonymous name is chosen by the row position, so the name
				// for an entry can differ if its position changes.
				holder.tv_name.setText(Constants.getRandomAnonymityNames(position));
			} else {
				holder.iv_avatar.setImageResource(R.drawable.default_avatar);
				if (!item.getAvatar().equals("")) {
					ImageLoader.getInstance().displayImage(Constants.HOST + item.getAvatar(), holder.iv_avatar,
							ImageOptions.getOptions());
				}
				holder.tv_name.setText(item.getName());
				holder.iv_avatar.setClickable(true);
				holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UserInfoActivity.class);
						intent.putExtra("userId", item.getUserId());
						context.startActivity(intent);
						
					}
				});
			}
			// The content passes through SmileUtils.getSmiledText and is set as a Spannable rather
			// than as plain text.
			Spannable span = SmileUtils.getSmiledText(context, item.getCnt());
			holder.tv_cnt.setText(span);
		} else {
			convertView = mInflater.inflate(R.layout.row_gain_reply_note, null);
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_cnt = (TextView) convertView.findViewById(R.id.tv_cnt);
			holder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
			if (item.getIsAnonymity()) {
				holder.iv_avatar.setImageResource(R.drawable.pic_avatar_anonymity);
				holder.iv_avatar.setClickable(false);
				// In note rows the anonymous name is keyed by the entry's type value instead of by
				// position as in the comment branch.
				String cnt = Constants.getRandomAnonymityNames(item.getType()) + "  发了一篇帖子";
				SpannableString spanCnt = new SpannableString(cnt);
				// The colour covers the name only, from index 0 up to the first space. Example:
				// "Tom  发了一篇帖子" colours indices 0 to 3. If the name itself contains a space, only
				// its first word is coloured.
				spanCnt.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_5e5e5e)), 0, cnt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_cnt.setText(spanCnt);
			} else {
				holder.iv_avatar.setImageResource(R.drawable.default_avatar);
				if (!item.getAvatar().equals("")) {
					ImageLoader.getInstance().displayImage(Constants.HOST + item.getAvatar(), holder.iv_avatar,
							ImageOptions.getOptions());
				}
				// Two spaces separate the name from the phrase; the span below ends at the first
				// of them.
				String cnt = item.getName() + "  发了一篇帖子";
				SpannableString spanCnt = new SpannableString(cnt);
				// Same colouring rule as the anonymous branch; with an empty name indexOf returns
				// 0, the span is empty and nothing is coloured.
				spanCnt.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_5e5e5e)), 0, cnt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_cnt.setText(spanCnt);
				holder.iv_avatar.setClickable(true);
				holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UserInfoActivity.class);
						intent.putExtra("userId", item.getUserId());
						context.startActivity(intent);
						
					}
				});
			}
			// tv_note comes from row_gain_reply_note; the check skips the listener when that
			// lookup found no view.
			if (holder.tv_note != null) {
				holder.tv_note.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context,CmtsReplyDetailActivity.class);
						// The entry's type value is sent as the postId string; for example type 42
						// opens CmtsReplyDetailActivity with postId "42".
						intent.putExtra("postId",String.valueOf(item.getType()));
						context.startActivity(intent);
						
					}
				});
			}
		}

		return convertView;
	}

	/**
	 * tv_name is filled only for comment rows and tv_note only for note rows; the other stays
	 * null.
	 */
	private static class ViewHolder {
		ImageView iv_avatar;
		TextView tv_name;
		TextView tv_cnt;
		TextView tv_note;
	}
}
