/*
 * Shows achievements as rows with a cover image, title, description, comment count, completion
 * count, a completion toggle and a follow icon. The completion toggle starts a worker thread that
 * calls HttpClientApi to complete or undo the achievement. On the UI thread it then restyles the
 * row's views in place and updates the bean's finish count and flags. After that it reports 1 or 0
 * through GainCallback. The follow icon works the same way but only one way, from not followed to
 * followed. Both paths cast the context to Activity to post back to the UI thread.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.utils.BitmapTools;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GainAdapter extends BaseAdapter {
	
	/**
	 * Caches the row's views so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		RelativeLayout rlt_gain;
		RoundImageView img;
		TextView title;
		TextView cnt;
		TextView tucao_num;
		TextView get_num;
		ImageView collect;
		TextView finish;
		ImageView iv_finished;
	}

	private ArrayList<GainBean> datas;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Loaded once in the constructor and set as the background of every row, so all rows share
	 * this one drawable.
	 */
	private BitmapDrawable bg;

	private String userId = "";
	
	/**
	 * Receives 1 after a completion succeeds and 0 after an undo succeeds; it must be set before
	 * the toggle is tapped.
	 */
	private GainCallback callback;

	public GainAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		userId = PreferenceUtils.getInstance(context).getSettingUserId();
		bg = BitmapTools.dr(context, R.drawable.pic_bg_gain);
	}
	
	/**
	 * Stored as given; it must be bound before getCount runs, since that reads its size.
	 */
	public void bindData(ArrayList<GainBean> datas){
		this.datas = datas;
	}
	
	public void setCallback(GainCallback callback){
		this.callback = callback;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.row_gain, null);
			holder.img=(RoundImageView) convertView.findViewById(R.id.iv_img);
			// Corner radius 7 on the rounded image type.
			holder.img.setType(RoundImageView.TYPE_ROUND);
			holder.img.setBorderRadius(7);
			holder.finish=(TextView) convertView.findViewById(R.id.tv_finish);
			holder.iv_finished = (ImageView) convertView.findViewById(R.id.iv_finished);
			holder.title=(TextView) convertView.findViewById(R.id.tv_gain_title);
			holder.cnt=(TextView) convertView.findViewById(R.id.tv_gain_cnt);
			holder.tucao_num=(TextView) convertView.findViewById(R.id.tv_tucao_num);
			holder.get_num=(TextView) convertView.findViewById(R.id.tv_get_num);
			holder.collect=(ImageView) convertView.findViewById(R.id.iv_collect);
			holder.rlt_gain=(RelativeLayout) convertView.findViewById(R.id.rlt_gain);
			holder.rlt_gain.setBackgroundDrawable(bg);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the listeners below keep this row's bean and holder.
		final GainBean item = datas.get(position);
		if(item!=null){
			// getImg must not be null. The default cover is set first, so a recycled row with an
			// empty path does not keep a previous row's image.
			holder.img.setImageResource(R.drawable.defaultcovers);
			if(!item.getImg().equals("")){
				// The full URL is stored as the view's tag next to the load request.
				holder.img.setTag(Constants.HOST + item.getImg());
				ImageLoader.getInstance().displayImage(Constants.HOST + item.getImg(),holder.img);
			}
			// Styles the toggle from the bean's state: white "not done" text with the check image
			// hidden, or dark "get" text with it shown.
			if(!item.getIsGet()){
				holder.finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
				holder.finish.setText("未完成");
				holder.finish.setTextColor(context.getResources().getColor(R.color.white));
				holder.iv_finished.setVisibility(View.GONE);
			}else{
				holder.finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
				holder.finish.setText("get √");
				holder.finish.setTextColor(context.getResources().getColor(R.color.color_333333));
				holder.iv_finished.setVisibility(View.VISIBLE);
			}
			holder.finish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						public void run() {
							// The state is read when the thread runs, so it reflects any earlier
							// successful toggle that already flipped the flag.
							if(!item.getIsGet()){
								final boolean result = HttpClientApi.CompleteAchieveAction(userId, item.getGainId());
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										// On success the views are changed directly instead of
										// through notifyDataSetChanged, and completing also shows
										// the item as followed.
										if (result) {
											holder.finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_yes);
											holder.finish.setText("get √");
											holder.finish.setTextColor(context.getResources().getColor(R.color.color_333333));
											holder.iv_finished.setVisibility(View.VISIBLE);
											holder.collect.setImageResource(R.drawable.pic_collect_yes);
											// The finish count is kept as a decimal string and
											// parsed each time, e.g. "7" becomes "8"; a
											// non-numeric value would make parseInt throw on the
											// UI thread.
											item.setFinishNum(String.valueOf(Integer.parseInt(item.getFinishNum())+1));
											SpannableString get = new SpannableString(item.getFinishNum() + "人已完成");
											// The colour span covers only the digits, e.g. in
											// "8人已完成" it spans index 0 to 1.
											get.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff6600)), 0, item.getFinishNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
											holder.get_num.setText(get);
											// The callback runs before the bean's flags are
											// updated, so a callback that reads the bean still
											// sees the old state.
											callback.call(1);
											item.setIsGet(true);
											item.setIsCollected(true);
										} else {
											Toast.makeText(context, "Get成就失败",Toast.LENGTH_SHORT).show();
										}
									}
								});
							}else{
								final boolean result = HttpClientApi.CancelCompleteAchieveAction(userId, item.getGainId());
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										if (result) {
											holder.finish.setBackgroundResource(R.drawable.bg_tv_gain_finish_no);
											holder.finish.setText("未完成");
											holder.finish.setTextColor(context.getResources().getColor(R.color.white));
											holder.iv_finished.setVisibility(View.GONE);
											holder.collect.setImageResource(R.drawable.pic_collect_no);
											// Undoing lowers the count by one, e.g. "8" becomes
											// "7", and also clears the followed flag.
											item.setFinishNum(String.valueOf(Integer.parseInt(item.getFinishNum())-1));
											SpannableString get = new SpannableString(item.getFinishNum() + "人已完成");
											get.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff6600)), 0, item.getFinishNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
											holder.get_num.setText(get);
											callback.call(0);
											item.setIsGet(false);
											item.setIsCollected(false);
										} else {
											Toast.makeText(context, "取消Get失败",Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}
					}).start();
				}
			});
			// A followed item's icon is made unclickable, so following only goes from not followed
			// to followed in this row.
			if(item.getIsCollected()){
				holder.collect.setImageResource(R.drawable.pic_collect_yes);
				holder.collect.setClickable(false);
			}else{
				holder.collect.setImageResource(R.drawable.pic_collect_no);
				holder.collect.setClickable(true);
				holder.collect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {
							public void run() {
								// Reads the user id from preferences again at click time, not from
								// the userId field set in the constructor.
								final boolean result = HttpClientApi.SetAchieveConcernAction(
										PreferenceUtils.getInstance(context).getSettingUserId(), item.getGainId());
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										if (result) {
											item.setIsCollected(true);
											holder.collect.setImageResource(R.drawable.pic_collect_yes);
											holder.collect.setClickable(false);
										} else {
											Toast.makeText(context, "关注成就失败", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).start();
					}
				});
			}
			holder.title.setText(item.getTitle());
			// Descriptions of 34 or more characters use size 11 instead of 13, in the default
			// scaled-pixel unit.
			if (item.getCnt().length() >= 34) {
				holder.cnt.setTextSize(11);
			} else {
				holder.cnt.setTextSize(13);
			}
			holder.cnt.setText(item.getCnt());
			SpannableString tucao = new SpannableString(item.getTucaoNum()+"条吐槽");
			// Only the comment-count digits get the blue span, e.g. in "15条吐槽" characters 0 to 2.
			tucao.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_3399ff)), 0, item.getTucaoNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tucao_num.setText(tucao);
			SpannableString get = new SpannableString(item.getFinishNum() + "人已完成");
			get.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff6600)), 0, item.getFinishNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.get_num.setText(get);
		}
		return convertView;
	}
	
	/**
	 * state is 1 after a completion and 0 after an undo.
	 */
	public interface GainCallback{
		public void call(int state);
	}

}
