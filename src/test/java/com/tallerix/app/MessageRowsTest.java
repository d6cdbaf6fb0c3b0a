/*
 * Binds lists of beans into the app's four row adapters and checks the views they produce: texts,
 * icons compared by resource id, coloured spans, and which screen a tap opens. Each adapter gets
 * the activity built in startActivity and receives its data through bindData. row asks for a new
 * view every time, so one row's state cannot leak into another unless a test passes a view back in
 * on purpose. assertOpens reads the next intent the activity started, so it must come right after
 * the click it checks.
 */
package com.tallerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerix.app.adapter.GainReplyAdapter;
import com.tallerix.app.adapter.MsgGainAdapter;
import com.tallerix.app.adapter.MsgReplyAdapter;
import com.tallerix.app.adapter.OthersGainAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.bean.GainReplyBean;
import com.tallerix.app.bean.HomeBean;
import com.tallerix.app.bean.MsgGainBean;
import com.tallerix.app.bean.MsgReplyBean;
import com.tallerix.app.ui.CmtsReplyDetailActivity;
import com.tallerix.app.ui.UserInfoActivity;
import com.tallerix.app.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The message and reply row adapters, bound with an Activity context and a ListView parent. */
public class MessageRowsTest extends AppTestCase {

	private Activity activity;

	@Before
	public void startActivity() {
		// A plain Activity is enough to serve as the adapters' context and to record the intents
		// that clicks start.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private View row(BaseAdapter adapter, int position) {
		// A null convertView makes the adapter inflate a new row, and the ListView parent lets
		// layout params resolve as they would in a real list.
		return adapter.getView(position, null, new ListView(activity));
	}

	private static int drawable(View row, int id) {
		// Robolectric records the resource id a drawable was loaded from, so icons are compared by
		// that id rather than by pixels.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void assertOpens(Class<?> screen, String key, String value) {
		android.content.Intent intent = nextStarted(activity);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(value, intent.getStringExtra(key));
	}

	@Test
	public void msgGainRowsTellCommentFromFinish() {
		ArrayList<MsgGainBean> items = new ArrayList<MsgGainBean>();
		for (String[] v : new String[][] { { "2", "小红", "女", "message" }, { "3", "阿强", "男", "finish" } }) {
			MsgGainBean bean = new MsgGainBean();
			bean.setUserId(v[0]);
			bean.setUserName(v[1]);
			bean.setUserSex(v[2]);
			bean.setMsgType(v[3]);
			bean.setAvatar("");
			bean.setAchieveImg("");
			bean.setAchieveTitle("跑完一次马拉松");
			items.add(bean);
		}
		MsgGainAdapter adapter = new MsgGainAdapter(activity);
		adapter.bindData(items);
		View she = row(adapter, 0), he = row(adapter, 1);
		// The type word differs between "message" and "finish" rows; the spaces between name, type
		// and title are added only by the test.
		assertEquals("小红 吐槽了 跑完一次马拉松", text(she, R.id.tv_name) + " " + text(she, R.id.tv_type) + " " + text(she, R.id.tv_title));
		// The sex string picks the female or the male icon.
		assertEquals(R.drawable.pic_female_1, drawable(she, R.id.iv_sex));
		assertEquals("阿强 完成了", text(he, R.id.tv_name) + " " + text(he, R.id.tv_type));
		assertEquals(R.drawable.pic_male_1, drawable(he, R.id.iv_sex));
		he.findViewById(R.id.iv_avatar).performClick();
		assertOpens(UserInfoActivity.class, "userId", "3");
	}

	@Test
	public void msgReplyRowsTellHowLongAgoAndHideAnonymousNames() {
		// The six ages test each unit of the relative time label: over a year, over a month, days,
		// hours and minutes. Five minutes still shows as 刚刚, while ten minutes shows in minutes.
		long now = System.currentTimeMillis(), min = 60000L, hour = 60 * min, day = 24 * hour;
		long[] ago = { 400 * day, 45 * day, 3 * day + 2 * hour, 2 * hour + 30 * min, 10 * min, 5 * min };
		String[] shown = { "1年以前", "1个月以前", "3天前", "2小时前", "10分钟前", "刚刚" };
		ArrayList<MsgReplyBean> items = new ArrayList<MsgReplyBean>();
		for (int i = 0; i < ago.length; i++) {
			MsgReplyBean bean = new MsgReplyBean();
			bean.setId(String.valueOf(i + 3));
			// Only the first row is anonymous.
			bean.setAnonymity(i == 0);
			bean.setHead("");
			bean.setName("小红");
			bean.setUserId("2");
			bean.setSex("女");
			// The time is formatted in the default zone, which the adapter is expected to read
			// back.
			bean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - ago[i])));
			bean.setCnt("同去");
			HomeBean note = new HomeBean();
			note.setContentStr("周末爬山");
			bean.setNote(note);
			items.add(bean);
		}
		MsgReplyAdapter adapter = new MsgReplyAdapter(activity);
		adapter.bindData(items);
		String[] times = new String[ago.length];
		for (int i = 0; i < ago.length; i++) {
			times[i] = text(row(adapter, i), R.id.tv_msg_reply_time);
		}
		assertArrayEquals(shown, times);

		View anonymous = row(adapter, 0), named = row(adapter, 1);
		// The anonymous name comes from Constants by a number, and the test expects 3, which is
		// the id of row 0 (i + 3).
		assertEquals(Constants.getRandomAnonymityNames(3), text(anonymous, R.id.tv_msg_reply_name));
		assertEquals(R.drawable.pic_avatar_anonymity, drawable(anonymous, R.id.img_msg_reply_head));
		// An anonymous head is not clickable, so it cannot open the poster's profile.
		assertFalse(anonymous.findViewById(R.id.img_msg_reply_head).isClickable());
		assertEquals("小红", text(named, R.id.tv_msg_reply_name));
		assertEquals(R.drawable.pic_female, drawable(named, R.id.img_msg_reply_sex));
		assertEquals("同去", text(named, R.id.tv_msg_reply_content));
		// The note's content follows a fixed prefix.
		assertEquals("评论了你的帖子：周末爬山", text(named, R.id.tv_msg_reply_what));
		// a named row without an avatar, bound to the anonymous row's view, shows the default one
		assertEquals(R.drawable.default_avatar, drawable(adapter.getView(1, anonymous, new ListView(activity)), R.id.img_msg_reply_head));
		named.findViewById(R.id.img_msg_reply_head).performClick();
		assertOpens(UserInfoActivity.class, "userId", "2");
	}

	/**
	 * Builds a reply of the given type. In the rows below, type 0 is a comment, and types 7 and 8
	 * are posts whose type also becomes the post id.
	 */
	private static GainReplyBean reply(int type, boolean anonymous) {
		GainReplyBean bean = new GainReplyBean();
		bean.setType(type);
		bean.setIsAnonymity(anonymous);
		bean.setAvatar("");
		bean.setName("阿强");
		bean.setUserId("3");
		bean.setCnt("加油");
		return bean;
	}

	@Test
	public void gainReplyRowsAreCommentsOrPostsByType() {
		GainReplyAdapter adapter = new GainReplyAdapter(activity);
		adapter.bindData(new ArrayList<GainReplyBean>(Arrays.asList(reply(0, false), reply(0, true), reply(7, false), reply(8, true))));
		View comment = row(adapter, 0), anonymous = row(adapter, 1), post = row(adapter, 2), anonymousPost = row(adapter, 3);
		assertEquals("阿强 加油", text(comment, R.id.tv_name) + " " + text(comment, R.id.tv_cnt));
		// Comment rows use a layout without tv_note, so findViewById returns null.
		assertNull(comment.findViewById(R.id.tv_note));
		comment.findViewById(R.id.iv_avatar).performClick();
		assertOpens(UserInfoActivity.class, "userId", "3");
		// For an anonymous comment, the test expects the name picked by 1, the row's position.
		assertEquals(Constants.getRandomAnonymityNames(1), text(anonymous, R.id.tv_name));

		Spanned cnt = (Spanned) ((TextView) post.findViewById(R.id.tv_cnt)).getText();
		assertEquals("阿强  发了一篇帖子", cnt.toString());
		// The colour span covers the two characters of the name, ending at index 2 just before the
		// two spaces.
		assertEquals(2, cnt.getSpanEnd(cnt.getSpans(0, cnt.length(), ForegroundColorSpan.class)[0]));
		post.findViewById(R.id.tv_note).performClick();
		// Type 7 comes back as postId "7".
		assertOpens(CmtsReplyDetailActivity.class, "postId", "7");
		// For an anonymous post, the name comes from 8, the type, and the avatar is the anonymous
		// picture.
		assertEquals(Constants.getRandomAnonymityNames(8) + "  发了一篇帖子", text(anonymousPost, R.id.tv_cnt));
		assertEquals(R.drawable.pic_avatar_anonymity, drawable(anonymousPost, R.id.iv_avatar));
	}

	@Test
	public void othersGainRowsShowFinishFollowAndCounts() {
		ArrayList<GainBean> items = new ArrayList<GainBean>();
		String cnt = "弹一首完整的曲子给朋友听，再录下来发到频道里让大家都听一听吧好吗呀啊";
		for (int i = 0; i < 2; i++) {
			// Row 0 is finished and collected and keeps the full text; row 1 is unfinished, not
			// collected, and drops the first character.
			GainBean bean = new GainBean("", "学会弹吉他", cnt.substring(i), "12", "3", "2026-01-01 10:00:00", "小红", i == 0);
			bean.setIsCollected(i == 0);
			items.add(bean);
		}
		OthersGainAdapter adapter = new OthersGainAdapter(activity);
		adapter.bindData(items);
		View done = row(adapter, 0), open = row(adapter, 1);
		assertEquals("get √", text(done, R.id.tv_finish));
		assertEquals(View.VISIBLE, done.findViewById(R.id.iv_finished).getVisibility());
		assertEquals(R.drawable.pic_collect_yes, drawable(done, R.id.iv_collect));
		assertEquals("未完成", text(open, R.id.tv_finish));
		assertEquals(View.GONE, open.findViewById(R.id.iv_finished).getVisibility());
		assertEquals(R.drawable.pic_collect_no, drawable(open, R.id.iv_collect));
		assertEquals("学会弹吉他", text(open, R.id.tv_gain_title));
		float density = activity.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize is in pixels, and multiplying sp by scaledDensity converts between them; row
		// 0 expects 11sp and row 1 expects 13sp.
		assertEquals(11 * density, ((TextView) done.findViewById(R.id.tv_gain_cnt)).getTextSize(), 0.01);
		assertEquals(13 * density, ((TextView) open.findViewById(R.id.tv_gain_cnt)).getTextSize(), 0.01);

		Spanned tucao = (Spanned) ((TextView) open.findViewById(R.id.tv_tucao_num)).getText();
		Spanned finished = (Spanned) ((TextView) open.findViewById(R.id.tv_get_num)).getText();
		assertEquals("12条吐槽 3人已完成", tucao + " " + finished);
		ForegroundColorSpan blue = tucao.getSpans(0, tucao.length(), ForegroundColorSpan.class)[0];
		ForegroundColorSpan orange = finished.getSpans(0, finished.length(), ForegroundColorSpan.class)[0];
		assertEquals(activity.getResources().getColor(R.color.color_3399ff), blue.getForegroundColor());
		// The blue span ends at 2, so it covers only "12" in "12条吐槽".
		assertEquals(2, tucao.getSpanEnd(blue));
		assertEquals(activity.getResources().getColor(R.color.color_ff6600), orange.getForegroundColor());
		// The orange span ends at 1, so it covers only the "3".
		assertEquals(1, finished.getSpanEnd(orange));
	}
}
