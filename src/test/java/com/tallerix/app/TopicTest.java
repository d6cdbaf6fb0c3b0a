package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerix.app.adapter.SchoolAdapter;
import com.tallerix.app.bean.HomeBean;
import com.tallerix.app.ui.ChannelNoteActivity;
import com.tallerix.app.ui.ChatActivity;
import com.tallerix.app.ui.CmtsReplyDetailActivity;
import com.tallerix.app.ui.ShowBigImagesActivity;
import com.tallerix.app.ui.TopicActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The topic page, started with "topicTitle" as a post's topic link does, and its post rows. */
public class TopicTest extends AppTestCase {

	private static TopicActivity start(String topic) {
		Intent intent = new Intent(context(), TopicActivity.class).putExtra("topicTitle", topic);
		return Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
	}

	private static TopicActivity open(String topic) throws Exception {
		TopicActivity activity = start(topic);
		waitFor(() -> list(activity).getAdapter() != null);
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.ltv);
	}

	private static SchoolAdapter posts(Activity activity) {
		return (SchoolAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
	}

	private static View row(Activity activity, int i) {
		return posts(activity).getView(i, null, list(activity));
	}

	private static String good(View row) {
		int icon = ReflectionHelpers.getField(row.findViewById(R.id.img_home_hot_good), "mResource");
		return text(row, R.id.tv_home_hot_good) + (icon == R.drawable.pic_good_sel ? "+" : "-");
	}

	private static ClickableSpan topicLink(View row) {
		Spanned content = (Spanned) ((TextView) row.findViewById(R.id.tv_home_hot_content)).getText();
		return content.getSpans(0, content.length(), ClickableSpan.class)[0];
	}

	@Test
	public void headerShowsTheTopicsAchievementAndItsPosts() throws Exception {
		TopicActivity activity = open("一个人去看电影");
		View page = activity.getWindow().getDecorView();
		assertEquals("#一个人去看电影#", text(page, R.id.tv_topic));
		assertEquals("1条成就", text(page, R.id.achieveNum));
		assertEquals("一个人去看电影", text(page, R.id.tv_gain_title));
		assertEquals("get √", text(page, R.id.tv_finish));
		assertEquals("2条帖子", text(page, R.id.noteNum));
		View anonymous = row(activity, 0);
		assertEquals("沉默的鲸鱼", text(anonymous, R.id.tv_home_hot_name));
		assertFalse(anonymous.findViewById(R.id.btn_home_hot_mark).isClickable());
		assertEquals("校园专区", text(anonymous, R.id.tv_channel));
		View post = row(activity, 1);
		assertEquals("小红", text(post, R.id.tv_home_hot_name));
		assertEquals("2张", text(post, R.id.tv_img_num));
		assertEquals("校园生活", text(post, R.id.tv_channel));
		assertEquals("2+", good(post));

		page = open("读书日").getWindow().getDecorView();
		assertEquals(View.GONE, page.findViewById(R.id.rlt_achieve).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.achieveNum).getVisibility());
		assertEquals("1条帖子", text(page, R.id.noteNum));

		server.stop();
		start("读书日");
		waitForToast("获取数据失败");
	}

	@Test
	public void praiseAddsOneAndAgainTakesItBackAndTheServerKeepsIt() throws Exception {
		View post = row(open("跑完一次马拉松"), 0);
		assertEquals("3-", good(post));
		post.findViewById(R.id.rlt_good).performClick();
		waitFor(() -> good(post).equals("4+"));

		View again = row(open("跑完一次马拉松"), 0);
		assertEquals("4+", good(again));
		again.findViewById(R.id.rlt_good).performClick();
		waitFor(() -> good(again).equals("3-"));
		assertEquals("3-", good(row(open("跑完一次马拉松"), 0)));
	}

	@Test
	public void yoShowsTheCommonDialogExceptOnYourOwnPost() throws Exception {
		TopicActivity activity = open("一个人去看电影");
		row(activity, 1).findViewById(R.id.btn_home_hot_mark).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_name) != null);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("小红", text(dialog, R.id.tv_name));
		assertEquals("3条共同点", text(dialog, R.id.tv_common_num));
		assertEquals("60", text(dialog, R.id.tv_score));
		dialog.findViewById(R.id.btn_gouda).performClick();
		Intent chat = nextStarted(activity);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("userId"));

		row(open("跑完一次马拉松"), 0).findViewById(R.id.btn_home_hot_mark).performClick();
		waitForToast("不能Yo自己哦~");
	}

	@Test
	public void linksOpenThePostItsImagesAndTheTopicOutsideTheTopicPage() throws Exception {
		TopicActivity activity = open("一个人去看电影");
		View post = row(activity, 1);
		topicLink(post).onClick(post);
		assertNull(nextStarted(activity));

		post.findViewById(R.id.tv_home_hot_content).performClick();
		Intent intent = nextStarted(activity);
		assertEquals(CmtsReplyDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("postId"));
		list(activity).performItemClick(null, 0, 0); // the header
		assertNull(nextStarted(activity));
		list(activity).performItemClick(null, 1, 0);
		assertEquals("2", nextStarted(activity).getStringExtra("postId"));

		post.findViewById(R.id.img_home_hot_content).performClick();
		intent = nextStarted(activity);
		assertEquals(ShowBigImagesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList("/WeBoth/upload/post1.png", "/WeBoth/upload/post2.png"),
				intent.getStringArrayListExtra("paths"));
		assertEquals(0, intent.getIntExtra("index", -1));

		Activity other = Robolectric.buildActivity(ChannelNoteActivity.class).setup().get();
		SchoolAdapter adapter = new SchoolAdapter(other);
		adapter.bindData(new ArrayList<HomeBean>(Arrays.asList(posts(activity).getItem(1))));
		View elsewhere = adapter.getView(0, null, null);
		topicLink(elsewhere).onClick(elsewhere);
		intent = nextStarted(other);
		assertEquals(TopicActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("一个人去看电影", intent.getStringExtra("topicTitle"));
	}
}
