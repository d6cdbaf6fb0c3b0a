/*
 * Checks GuluActivity, which shows a match between 22:40:00 and 23:20:00 local time, a countdown
 * at other times, and an intro on the first visit. Each test calls open, which moves the default
 * time zone so that the real clock reads the wanted local time. restoreZone puts the zone back
 * after each test. skipIntro clears the first-visit flag in PreferenceUtils so the match or
 * countdown shows straight away. The match comes from the test case's server, and signing in as
 * another user or stopping the server changes the outcome.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerix.app.ui.ChatActivity;
import com.tallerix.app.ui.GuluActivity;
import com.tallerix.app.utils.PreferenceUtils;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The matching screen, its daily window 22:40:00-23:20:00 and its first-visit intro. */
public class GuluTest extends AppTestCase {

	/**
	 * This is captured when the test instance is built, before any open call changes the default
	 * zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Picks the time zone whose local time now is h:m:s, then opens the screen as the launcher does. The app
	 * reads the real clock a few seconds later, so times are chosen that stay on their side of the window.
	 */
	private static GuluActivity open(int h, int m, int s) {
		// This is the number of seconds from the current UTC time of day to the wanted time of
		// day. The millisecond clock counts from midnight UTC, so its remainder by 86400 is the
		// UTC time of day.
		long d = h * 3600 + m * 60 + s - System.currentTimeMillis() / 1000 % 86400;
		// Folds d into -43200..43199 so the offset stays within twelve hours of UTC. Example: a
		// wanted 22:40:00 (81600) at 01:00:00 UTC (3600) gives d=78000, then
		// (78000+86400+43200)%86400-43200 = -8400, a zone 2 h 20 min behind UTC, where the time is
		// 22:40.
		d = (d % 86400 + 86400 + 43200) % 86400 - 43200;
		// The offset is given in milliseconds; 43200 s times 1000 still fits in an int.
		TimeZone.setDefault(new SimpleTimeZone((int) d * 1000, "T"));
		return Robolectric.buildActivity(GuluActivity.class, new Intent(context(), GuluActivity.class)).setup().get();
	}

	private static void skipIntro() {
		PreferenceUtils.getInstance(context()).setFirstGulu(false);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void introShowsOnTheFirstVisitOnlyAndItsButtonReturnsOk() throws Exception {
		GuluActivity activity = open(12, 0, 0);
		Dialog first = ShadowDialog.getLatestDialog();
		Spanned content = (Spanned) ((TextView) first.findViewById(R.id.tv_content)).getText();
		ForegroundColorSpan[] spans = content.getSpans(0, content.length(), ForegroundColorSpan.class);
		// The intro colours the window's time span, and the test expects the first colour span to
		// read 10:40-11:20.
		assertEquals("10:40-11:20",
				content.subSequence(content.getSpanStart(spans[0]), content.getSpanEnd(spans[0])).toString());
		assertEquals(context().getColor(R.color.color_ff3300), spans[0].getForegroundColor());

		first.findViewById(R.id.btn).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		assertFalse(first.isShowing());
		assertEquals("关于成就", text(second.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("现在就去看看！", text(second.getWindow().getDecorView(), R.id.btn));
		second.findViewById(R.id.btn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		open(12, 0, 0);
		// Only the two intro dialogs from the first visit have been shown, so the second visit at
		// noon opens no intro.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void insideTheWindowTheMatchShowsTheUserAndOpensChatOrTellsWhyNot() throws Exception {
		skipIntro();
		// 22:40:00 is the very start of the window, so a few seconds of delay still land inside
		// it.
		GuluActivity activity = open(22, 40, 0);
		assertTrue(shown(activity, R.id.rlt_match) && !shown(activity, R.id.rlt_count));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("小红", text(dialog, R.id.tv_name));
		// The spaces inside this string are part of the expected text.
		assertEquals("北京大学      大三级", text(dialog, R.id.tv_scl));
		assertEquals("3条共同点", text(dialog, R.id.tv_common_num));
		assertEquals("60", text(dialog, R.id.tv_score));
		ListView common = (ListView) dialog.findViewById(R.id.ltv);
		assertEquals("跑完一次马拉松", text(common.getAdapter().getView(0, null, common), R.id.tv_title));
		dialog.findViewById(R.id.btn_gouda).performClick();
		Intent chat = nextStarted(activity);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen receives the matched user's id and name as string extras.
		assertEquals("2", chat.getStringExtra("userId"));
		assertEquals("小红", chat.getStringExtra("userName"));

		signIn("5");
		// Signed in as user 5, the server finds no match; with the server stopped, the same screen
		// gives a different toast.
		open(23, 15, 0);
		waitForToast("暂时没有匹配到合适的人，明天再来吧~");
		server.stop();
		open(23, 0, 0);
		waitForToast("未知错误");
	}

	@Test
	public void aMatchThatComesAfterTheScreenIsLeftShowsNoDialog() throws Exception {
		skipIntro();
		// The test expects no dialog after back has been pressed inside whileHeld, even though a
		// match would otherwise open one.
		whileHeld(500, () -> open(22, 40, 0).onBackPressed());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void outsideTheWindowTheCountDownRuns() throws Exception {
		skipIntro();
		// One second past the end of the window, so the countdown shows instead of the match.
		GuluActivity activity = open(23, 20, 1);
		assertTrue(shown(activity, R.id.rlt_count) && !shown(activity, R.id.rlt_match));
		String led = text(activity.getWindow().getDecorView(), R.id.ledView);
		assertTrue(led.startsWith("23:2"));
		// Real time has to pass before the countdown's clock changes, and idling the main looper
		// for a second then runs its pending update.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotEquals(led, text(activity.getWindow().getDecorView(), R.id.ledView));

		// Five minutes before the start also counts as outside the window.
		activity = open(22, 35, 0);
		assertTrue(shown(activity, R.id.rlt_count) && !shown(activity, R.id.rlt_match));
	}
}
