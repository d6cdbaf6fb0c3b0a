/*
 * Binds a list of HomeBean posts to ListView rows built from row_school. Each row shows the
 * author, a relative post time, the text with an optional clickable topic prefix, the first image
 * and comment and praise counts. getView reuses rows through a ViewHolder kept in the view tag.
 * Taps open other activities, or run network calls on new threads whose results return through
 * runOnUiThread, which needs the context to be an Activity. A successful meet call ends in
 * showCommonDialog, which builds its own dialog from a CommonBean.
 */
package com.tallerix.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.bean.CommonBean;
import com.tallerix.app.bean.HomeBean;
import com.tallerix.app.client.HttpClientApi;
import com.tallerix.app.ui.ChatActivity;
import com.tallerix.app.ui.CmtsReplyDetailActivity;
import com.tallerix.app.ui.ShowBigImagesActivity;
import com.tallerix.app.ui.TopicActivity;
import com.tallerix.app.ui.UserInfoActivity;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.utils.PreferenceUtils;
import com.tallerix.app.utils.SmileUtils;
import com.tallerix.app.utils_image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The OnClickListener it implements is empty; each clickable view gets its own listener in
 * getView.
 */
public class SchoolAdapter extends BaseAdapter implements OnClickListener {

	private LayoutInflater mInflater;
	private ArrayList<HomeBean> mItems;
	private Context context;
	/**
	 * Read once in the constructor and used as the acting user in the praise and meet calls.
	 */
	private String userId = "";
	/**
	 * Points at the most recently shown common dialog only.
	 */
	private AlertDialog dialog;
	private Calendar calendar = Calendar.getInstance();
	
	public SchoolAdapter(Context context) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		userId = PreferenceUtils.getInstance(context).getSettingUserId();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
	}

	/**
	 * Keeps the caller's list itself, so later edits to it appear when rows are next bound; it
	 * must be called before the list queries getCount, which reads mItems directly.
	 */
	public void bindData(ArrayList<HomeBean> datas) {
		this.mItems = datas;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public HomeBean getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@SuppressLint({"InflateParams", "SimpleDateFormat"})
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Rows are inflated once and their child views cached in the tag, so a recycled row keeps
		// the last post's state unless each bind resets it, which is why icons and the avatar are
		// set on every call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_school, null);
			holder.head = (ImageView) convertView.findViewById(R.id.img_home_hot_head);
			holder.name = (TextView) convertView.findViewById(R.id.tv_home_hot_name);
			holder.sex = (ImageView) convertView.findViewById(R.id.img_home_hot_sex);
			holder.time = (TextView) convertView.findViewById(R.id.tv_home_hot_time);
			holder.contentStr = (TextView) convertView.findViewById(R.id.tv_home_hot_content);
			holder.contentStr.setSelected(true);
			holder.rlt_img = (RelativeLayout) convertView.findViewById(R.id.rlt_img);
			holder.contentImg = (ImageView) convertView.findViewById(R.id.img_home_hot_content);
			holder.tv_img_num = (TextView) convertView.findViewById(R.id.tv_img_num);
			holder.channel = (TextView) convertView.findViewById(R.id.tv_channel);
			holder.comment = (TextView) convertView.findViewById(R.id.tv_home_hot_comment);
			holder.good = (TextView) convertView.findViewById(R.id.tv_home_hot_good);
			holder.img_good = (ImageView) convertView.findViewById(R.id.img_home_hot_good);
			holder.rlt_good = (RelativeLayout) convertView.findViewById(R.id.rlt_good);
			holder.mark = (TextView) convertView.findViewById(R.id.btn_home_hot_mark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HomeBean item = getItem(position);
		if (item != null) {
			// Only the exact value "女" picks the female icon; any other value, empty included,
			// shows the male one.
			if (item.getSex().equals("女")) {
				holder.sex.setImageResource(R.drawable.pic_female);
			} else {
				holder.sex.setImageResource(R.drawable.pic_male);
			}
			// The text becomes "#topic#" plus the content, and the clickable span covers just the
			// prefix: topic "abc" gives "#abc#", length 5, so characters 0 to 4 open the topic.
			if(!item.getTopic().equals("")){
				String topic = "#"+item.getTopic()+"#";
				Spannable span = SmileUtils.getSmiledText(context, topic + item.getContentStr());
				SpannableString spanStr = new SpannableString(span);
				ClickableSpan clickTopic = new TopicClickableSpan(topic, item.getTopic(), context);
				spanStr.setSpan(clickTopic, 0, topic.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.contentStr.setText(spanStr);
				// A ClickableSpan only receives touches when the TextView has a
				// LinkMovementMethod.
				holder.contentStr.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				Spannable span = SmileUtils.getSmiledText(context, item.getContentStr());
				holder.contentStr.setText(span);			
			}
			holder.contentStr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CmtsReplyDetailActivity.class);
					intent.putExtra("postId", item.getNoteId());
					context.startActivity(intent);
				}
			});
			final ArrayList<String> paths = item.getContentImgs();
			// Only the first path is loaded, with the total as a badge: three paths show "3张".
			if(paths!=null&&paths.size()>0){
				holder.rlt_img.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(Constants.HOST + paths.get(0),holder.contentImg);
				holder.tv_img_num.setText(paths.size()+"张");
			}else{
				holder.rlt_img.setVisibility(View.GONE);
			}
			//贴子时间
			SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// Formatting and re-parsing the current time drops milliseconds, so both times are
				// compared at whole-second precision.
				Date curTime = sdf.parse(sdf.format(new Date(System.currentTimeMillis())));
				Date noteTime = sdf.parse(item.getTime());
				long diff = curTime.getTime()-noteTime.getTime();
			    // Years count as 360 days and months as 30. A 45-day gap gives year 0, month 1 and
			    // day 15, and shows "1个月以前". A 400-day gap gives year 1. Gaps of five minutes or
			    // less show "刚刚".
			    long year = diff/(12*30*24*60*60*1000L);
			    long month = diff/(30*24*60*60*1000L)-12*year;
			    long day = diff/(24*60*60*1000L)-12*year*30L-30*month;
			    long hour = diff/(60*60*1000L)-12*year*30L*24L-30*month*24L-24*day;
			    // The minute count is only shown when hour is 0, so hours need not be subtracted
			    // here.
			    long min = diff/(60*1000L)-12*year*30L*24L*60L-30*month*24L*60L-24*day*60L;
			    holder.time.setText(
			    		year>0?year+"年以前":
			    		month>0?month+"个月以前":
			    				day>0?day+"天前":
			    		hour>0?hour+"小时前":
			    		min>5?min+"分钟前":"刚刚");
			} catch (ParseException e) {
				// On a bad time string the time view keeps whatever text the recycled row last
				// had.
				e.printStackTrace();
			}
			if (item.getIsAnonymity()) {
				// The note id must parse as an int, or parseInt throws; the same id always gives
				// the same anonymous name.
				holder.name.setText(Constants.getRandomAnonymityNames(Integer
						.parseInt(item.getNoteId())));
				holder.head.setClickable(false);
				holder.head.setImageResource(R.drawable.pic_avatar_anonymity);
				holder.mark.setClickable(false);
			} else {
				// The default avatar is set first so a recycled row does not show the previous
				// author while the new image loads.
				holder.head.setImageResource(R.drawable.default_avatar);
				if (!item.getHead().equals("")) {
					ImageLoader.getInstance().displayImage(Constants.HOST + item.getHead(), holder.head,ImageOptions.getOptions());
				}
				holder.name.setText(item.getName());
				holder.head.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								UserInfoActivity.class);
						intent.putExtra("userId", item.getUserId());
						context.startActivity(intent);
					}
				});
				holder.mark.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Meeting oneself is refused before any network call; the id is read fresh
						// from preferences here.
						if(item.getUserId().equals(PreferenceUtils.getInstance(context).getSettingUserId())){
							Toast.makeText(context, "不能Yo自己哦~", Toast.LENGTH_SHORT).show();
							return;
						}
						// The request runs off the main thread; its result is posted back to the
						// UI, and a null bean means the call failed.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final CommonBean bean = HttpClientApi
										.UserMeetAction(userId,
												item.getUserId());
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (bean == null) {
				        					Toast.makeText(context, "数据获取失败",Toast.LENGTH_SHORT).show();
				        				} else {
				        					showCommonDialog(bean);
				        				}										
									}
								});
							}
						}).start();

					}
				});
			}
			holder.contentImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(context, ShowBigImagesActivity.class);
					// The whole path list is passed with index 0, matching the single thumbnail
					// shown.
					intent.putExtra("paths", paths);
					intent.putExtra("index", 0);
					context.startActivity(intent);
				}
			});
			if(!item.getTag().equals("")){
				holder.channel.setText(item.getTag());
			}else{
				// Posts without a tag fall back to this default channel label.
				holder.channel.setText("校园专区");
			}
			// A one-character count gets a leading space, so "7" is shown as " 7".
			if(item.getComment().length() ==1){
				holder.comment.setText(" "+item.getComment());
			}
			else{
				holder.comment.setText(item.getComment());
			}
			holder.good.setText(item.getGood());
			holder.img_good.setImageResource(R.drawable.pic_good_nor);
			// hasPraised is a string compared against "true" and "false", not a boolean.
			if(item.getHasPraised().equals("true")) holder.img_good.setImageResource(R.drawable.pic_good_sel);
			holder.rlt_good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The praise state is read on the worker thread, and the call made
							// toggles it. The bean and views change only when the server reports
							// success.
							if(item.getHasPraised().equals("false")){
								final boolean result = HttpClientApi.PraiseApi(userId,item.getNoteId());
//								...................主线程.........................
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(result){
											holder.img_good.setImageResource(R.drawable.pic_good_sel);
											item.setHasPraised("true");
											// good must hold an integer string; "12" becomes "13"
											// here and returns to "12" on cancel.
											item.setGood(String.valueOf(Integer.parseInt(item.getGood())+1));
											holder.good.setText(item.getGood());
										}	
									}
								});							
							}
							else{
								final boolean result = HttpClientApi.CancelPraiseApi(userId,item.getNoteId());
//								...................主线程.........................
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(result){
											holder.img_good.setImageResource(R.drawable.pic_good_nor);
											item.setHasPraised("false");
											item.setGood(String.valueOf(Integer.parseInt(item.getGood())-1));
											holder.good.setText(item.getGood());
										}	
									}
								});								
							}
						}
					}).start();
				}
			});
		}
		// listview中设置button不获取焦点
		((ViewGroup) convertView)
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		return convertView;
	}
	@SuppressLint("InflateParams")
	public void showCommonDialog(CommonBean bean) {
		// Each dialog's buttons dismiss that dialog, also when a newer one has replaced the field.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		this.dialog = dialog;
		View v = mInflater.inflate(R.layout.dialog_common, null);
		// The content view is set on the window after show(), so the layout replaces the standard
		// alert layout.
		dialog.show();
		dialog.getWindow().setContentView(v);
		ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
		TextView name = (TextView) v.findViewById(R.id.tv_name);
		ImageView sex = (ImageView) v.findViewById(R.id.iv_sex);
		TextView scl = (TextView) v.findViewById(R.id.tv_scl);
		TextView commonNum = (TextView) v.findViewById(R.id.tv_common_num);
		ListView ltv = (ListView) v.findViewById(R.id.ltv);
		Button btn = (Button) v.findViewById(R.id.btn_gouda);
		TextView score =(TextView) v.findViewById(R.id.tv_score);
		avatar.setImageResource(R.drawable.default_avatar);
		if (!bean.getAvatar().equals("")) {
			ImageLoader.getInstance().displayImage(
							Constants.HOST + bean.getAvatar(), avatar,ImageOptions.getOptions());
		}
		name.setText(bean.getName());
		if (bean.getSex().equals("女")) {
			sex.setImageResource(R.drawable.pic_female_1);
		} else {
			sex.setImageResource(R.drawable.pic_male_1);
		}

		// An empty grade is replaced in the bean itself with "2015".
		if (bean.getGrade().equals("")) {
			bean.setGrade("2015");
		}
		if (bean.getScl().equals("")) {
			scl.setText(bean.getGrade() + "级");
		} else {
			// School "X" with grade "2015" shows "X      2015级"; without a school only "2015级" is
			// shown.
			scl.setText(bean.getScl() + "      " + bean.getGrade() + "级");
		}
		commonNum.setText(bean.getCommonList().size() + "条共同点");
		score.setText(bean.getScore());
		// Each common-point entry is a map whose "title" value fills tv_title in
		// row_gain_finished_gain.
		SimpleAdapter adapter = new SimpleAdapter(context, bean.getCommonList(),
				R.layout.row_gain_finished_gain, new String[] { "title" },
				new int[] { R.id.tv_title });
		ltv.setAdapter(adapter);
		
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before chat opens with the other user's id, name and
				// avatar path.
				dialog.dismiss();
				Intent intent = new Intent(
						context,
						ChatActivity.class);
				intent.putExtra("userId",
						bean.getUserId());
				intent.putExtra("userName",
						bean.getName());
				intent.putExtra("headerUrl",
						bean.getAvatar());
				context.startActivity(intent);
			}
		});
		
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context,UserInfoActivity.class);
				intent.putExtra("userId", bean.getUserId());
				context.startActivity(intent);
			}
		});
	}
	@Override
	public void onClick(View v) {
	}
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		ImageView head;
		TextView name;
		ImageView sex;
		TextView time;
		TextView contentStr;
		RelativeLayout rlt_img;
		ImageView contentImg;
		TextView tv_img_num;
		TextView channel;
		TextView comment;
		TextView good;
		ImageView img_good;
		RelativeLayout rlt_good;
		TextView mark;
	}
	/**
	 * Colours the "#topic#" prefix and opens TopicActivity for that topic when tapped.
	 */
	public class TopicClickableSpan extends ClickableSpan {

	    String content = "";
	    String topic = "";
		Context context;
	    
	    public TopicClickableSpan(String content,String topic,Context context) {
	        this.content=content;
	        this.topic = topic;
	        this.context = context;
	    }

	    @Override
	    public void updateDrawState(TextPaint ds) {
	        // Only the colour is set, and super is not called, so the default link underline is
	        // not drawn.
	        ds.setColor(context.getResources().getColor(R.color.color_33b5e5));//设置span文字颜色  
	    }

	    @Override
	    public void onClick(View widget) {
	    	// Tapping a topic from within TopicActivity does nothing, so another topic screen is
	    	// not stacked on top.
	    	if (!(context instanceof TopicActivity)) {
				Intent intent = new Intent(context,TopicActivity.class);
				intent.putExtra("topicTitle", topic);
				context.startActivity(intent);
			}
	    }
	}
}
