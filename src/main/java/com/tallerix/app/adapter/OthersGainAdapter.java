/*
 * Fills one list row per gain item: a rounded cover image, a done or not-done badge, a collect
 * icon, the title, the content text sized by its length, and two counts whose number part is
 * coloured. bindData stores the list that getCount, getItem and getView read, so it must run
 * before the list asks for rows. Rows are recycled through a ViewHolder kept as the view's tag.
 * Settings made only at inflation, like the image rounding, carry over to reused rows, while
 * per-item values are written again on each call.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class OthersGainAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private ArrayList<GainBean> datas;

	public OthersGainAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void bindData(ArrayList<GainBean> datas) {
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public GainBean getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_gain, null);

			holder.img = (RoundImageView) convertView.findViewById(R.id.iv_img);
			// Rounding is set once when the row is created; reused rows keep it through the
			// holder.
			holder.img.setType(RoundImageView.TYPE_ROUND);
			holder.img.setBorderRadius(7);
			holder.finish = (TextView) convertView.findViewById(R.id.tv_finish);
			holder.iv_finished = (ImageView) convertView.findViewById(R.id.iv_finished);
			holder.title = (TextView) convertView.findViewById(R.id.tv_gain_title);
			holder.cnt = (TextView) convertView.findViewById(R.id.tv_gain_cnt);
			holder.tucao_num = (TextView) convertView.findViewById(R.id.tv_tucao_num);
			holder.get_num = (TextView) convertView.findViewById(R.id.tv_get_num);
			holder.collect = (ImageView) convertView.findViewById(R.id.iv_collect);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GainBean bean = datas.get(position);

		if (bean != null) {

			// The default cover is set first so a reused row with an empty image path does not
			// keep the last row's picture. For a non-empty path, the full URL is also stored as
			// the view's tag.
			holder.img.setImageResource(R.drawable.defaultcovers);
			if (!bean.getImg().equals("")) {
				holder.img.setTag(Constants.HOST + bean.getImg());
				ImageLoader.getInstance().displayImage(Constants.HOST + bean.getImg(), holder.img);
			}

			// getIsGet picks between the two badge styles and text colours. The check-mark image
			// is shown only for completed items, and it is hidden again when a row is reused for
			// an unfinished one.
			if (!bean.getIsGet()) {
				holder.finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
				holder.finish.setText("未完成");
				holder.finish.setTextColor(context.getResources().getColor(R.color.white));
				holder.iv_finished.setVisibility(View.GONE);
			} else {
				holder.finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
				holder.finish.setText("get √");
				holder.finish.setTextColor(context.getResources().getColor(R.color.color_333333));
				holder.iv_finished.setVisibility(View.VISIBLE);
			}

			if (bean.getIsCollected()) {
				holder.collect.setImageResource(R.drawable.pic_collect_yes);
			} else {
				holder.collect.setImageResource(R.drawable.pic_collect_no);
			}

			holder.title.setText(bean.getTitle());

			// Content of 34 characters or more uses 11sp, shorter content 13sp. For example, 40
			// characters gives 11sp and 20 gives 13sp.
			if (bean.getCnt().length() >= 34) {
				holder.cnt.setTextSize(11f);
			} else {
				holder.cnt.setTextSize(13f);
			}

			holder.cnt.setText(bean.getCnt());

			// The span covers only the count's own characters. A count of "12" colours indices 0
			// to 2 and leaves the suffix in the default colour. The finished count below works the
			// same way.
			SpannableString tucao = new SpannableString(bean.getTucaoNum() + "条吐槽");
			tucao.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_3399ff)), 0, bean.getTucaoNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tucao_num.setText(tucao);

			SpannableString get = new SpannableString(bean.getFinishNum() + "人已完成");
			get.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff6600)), 0, bean.getFinishNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.get_num.setText(get);
		}
		return convertView;
	}

	class ViewHolder {
		RoundImageView img;
		TextView finish;
		ImageView iv_finished;
		TextView title;
		TextView cnt;
		TextView get_num;
		TextView tucao_num;
		ImageView collect;
	}
}
