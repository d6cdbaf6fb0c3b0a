/*
 * Tests the lists inside the launcher's achievement pager: the recommended page with its count of
 * newer entries and one-time tip, a category page paged by time or hotness through pull-up
 * loading, completing, cancelling and following a row, retrying a failed pull, and leaving
 * mid-request. Static helpers reach a page's ListView, read its achievement ids, build header and
 * row views afresh and simulate the pull-up gesture; results are checked against the server's
 * seeded data.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tallerix.app.adapter.MyFragmentPagerAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.fragment.GainFragment;
import com.tallerix.app.refresher.RefreshLayout;
import com.tallerix.app.ui.MainActivity;
import com.tallerix.app.utils.PreferenceUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The recommended page, a category page (挑战), and completing, cancelling and following a row. */
public class GainListsTest extends AppTestCase {

	/** Page i of GainFragment's pager in a newly started MainActivity, once its list is filled. */
	static ListView page(int i) throws Exception {
		return page(Robolectric.buildActivity(MainActivity.class).setup().get(), i);
	}

	/** Page i of the activity's GainFragment pager, shown, once its list is filled. */
	static ListView page(MainActivity a, int i) throws Exception {
		GainFragment gain = (GainFragment) a.getSupportFragmentManager().findFragmentByTag("gain");
		ViewPager vp = (ViewPager) gain.getView().findViewById(R.id.vp);
		// Without smooth scrolling the page becomes current at once.
		vp.setCurrentItem(i, false);
		// Advances the main looper's clock by a second so posted work, delayed work included, runs
		// before the page is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final ListView l = (ListView) ((MyFragmentPagerAdapter) vp.getAdapter()).getItem(i).getView().findViewById(R.id.ltv);
		// Waits until the adapter exists and the RefreshLayout has stopped refreshing, so the
		// first page has arrived.
		waitFor(() -> l.getAdapter() != null && !((RefreshLayout) l.getParent()).isRefreshing());
		return l;
	}

	/** The achievement ids the list shows, in order. */
	static String ids(ListView l) {
		ListAdapter a = l.getAdapter();
		// Category lists wrap their adapter with a header; the ids come from the wrapped adapter
		// either way.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		StringBuilder s = new StringBuilder();
		// A null adapter gives an empty string.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Comma-separated ids, e.g. "23,18,15,12".
			s.append(i > 0 ? "," : "").append(((GainBean) a.getItem(i)).getGainId());
		}
		return s.toString();
	}

	static void waitIds(final ListView l, final String want) throws Exception {
		try {
			waitFor(() -> want.equals(ids(l)));
		} catch (AssertionError e) {
			assertEquals(want, ids(l));
		}
	}

	static View header(ListView l) {
		// Position 0 of the outer adapter is the header view, inflated anew.
		return l.getAdapter().getView(0, null, l);
	}

	static View row(ListView l, int i) {
		// Index i counts achievements only, skipping the header.
		return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getView(i, null, l);
	}

	/** The pull-up gesture on the list's RefreshLayout, with the list's last row shown. */
	static RefreshLayout pullUp(ListView l) {
		l.setSelection(l.getCount() - 2); // the last achievement; the footer is not selectable
		shadowOf(Looper.getMainLooper()).idle();
		RefreshLayout refresh = (RefreshLayout) l.getParent();
		long t = SystemClock.uptimeMillis();
		// A drag from y 600 up to y 400 over one second, then release, made while the list shows
		// its end.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, 400, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 400, 0));
		return refresh;
	}

	@Test
	public void recommendedPageCountsNewerOnesFillsAndShowsTheTipOnce() throws Exception {
		// The stored last-seen recommendation time decides which achievements count as newer.
		PreferenceUtils.getInstance(context()).setRcmdTime("2026-06-01 09:40:00");
		ListView l = page(0);
		View header = header(l);
		// Four achievements are newer than the stored time.
		assertEquals("4", text(header, R.id.tv_num));
		assertEquals(View.VISIBLE, header.findViewById(R.id.rlt_new).getVisibility());
		assertEquals("拍一百张日落", text(header, R.id.tv_gain_title));
		assertEquals("25,24,23,22", ids(l));
		View tip = ((View) l.getParent().getParent()).findViewById(R.id.iv_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());

		// the next visit: nothing newer than the newest seen, and no tip
		l = page(0);
		assertEquals(View.GONE, header(l).findViewById(R.id.rlt_new).getVisibility());
		assertEquals("25,24,23,22", ids(l));
		tip = ((View) l.getParent().getParent()).findViewById(R.id.iv_tip);
		assertEquals(View.GONE, tip.getVisibility());
	}

	@Test
	public void categoryPagePagesByTimeOrByHotnessUntilTheLastPage() throws Exception {
		final ListView l = page(2);
		// Three of the seven 挑战 achievements are already finished by the user.
		assertEquals("已完成（3/7）", text(header(l), R.id.tv_count));
		assertEquals("23,18,15,12", ids(l));
		pullUp(l);
		// The pull appends the next page; three more ids make all seven.
		waitIds(l, "23,18,15,12,9,6,1");

		// Switching to hot order starts again from the first page.
		header(l).findViewById(R.id.rb_hot).performClick();
		waitIds(l, "1,9,6,18");
		pullUp(l);
		waitIds(l, "1,9,6,18,15,23,12");
		// at the last page the pull sends nothing and leaves the list not loading
		assertFalse((Boolean) ReflectionHelpers.getField(pullUp(l), "isLoading"));
		header(l).findViewById(R.id.rb_new).performClick();
		// Back to newest order, reloaded from the first page.
		waitIds(l, "23,18,15,12");
	}

	@Test
	public void completingCancellingAndFollowingARowStickOnTheServer() throws Exception {
		ListView l = page(2);
		final View row = row(l, 0);
		assertEquals("一天不说话", text(row, R.id.tv_gain_title));
		row.findViewById(R.id.tv_finish).performClick();
		// The row's label updates only after the server answers.
		waitFor(() -> "get √".equals(text(row, R.id.tv_finish)));
		assertEquals("1人已完成", text(row, R.id.tv_get_num));
		// The header count rises by one, from 3/7 to 4/7.
		assertEquals("已完成（4/7）", text(header(l), R.id.tv_count));
		// A fresh activity reloads from the server, so the change must have been stored.
		l = page(2);
		assertEquals("get √", text(row(l, 0), R.id.tv_finish));
		assertEquals("已完成（4/7）", text(header(l), R.id.tv_count));

		final View done = row(l, 0);
		done.findViewById(R.id.tv_finish).performClick();
		waitFor(() -> "未完成".equals(text(done, R.id.tv_finish)));
		assertEquals("0人已完成", text(done, R.id.tv_get_num));
		assertEquals("已完成（3/7）", text(header(l), R.id.tv_count));
		l = page(2);
		final View undone = row(l, 0);
		assertEquals("未完成", text(undone, R.id.tv_finish));
		assertEquals("已完成（3/7）", text(header(l), R.id.tv_count));
		// A row not yet followed has a clickable collect icon.
		assertTrue(undone.findViewById(R.id.iv_collect).isClickable());

		undone.findViewById(R.id.iv_collect).performClick();
		// After following, the icon stops being clickable; a fresh page shows the same, and
		// following does not mark the row finished.
		waitFor(() -> !undone.findViewById(R.id.iv_collect).isClickable());
		View followed = row(page(2), 0);
		assertFalse(followed.findViewById(R.id.iv_collect).isClickable());
		assertEquals("未完成", text(followed, R.id.tv_finish));
	}

	@Test
	public void aFailedPullUpAsksForTheSamePageAgain() throws Exception {
		// One activity serves all four pages.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// page, and its hottest achievements once their second page is added
		String[][] pages = { { "1", "13,2,24,19,7" }, { "2", "1,9,6,18,15,23,12" }, { "3", "20,8,3,25,14" },
				{ "6", "1,20,9,8,6,3,25,18" } };
		// For each page: switch to hot order, fail one pull with the server stopped, then pull
		// again once it restarts; the second pull must add the page that failed, giving the listed
		// ids.
		for (String[] p : pages) {
			final ListView l = page(a, Integer.parseInt(p[0]));
			header(l).findViewById(R.id.rb_hot).performClick();
			waitFor(() -> !((RefreshLayout) l.getParent()).isRefreshing());
			server.stop();
			final RefreshLayout refresh = pullUp(l);
			// Waits until the failed pull has cleared isLoading before restarting the server.
			waitFor(() -> !(Boolean) ReflectionHelpers.getField(refresh, "isLoading"));
			startServer();
			pullUp(l);
			waitIds(l, p[1]);
		}
	}

	@Test
	public void leavingTheRecommendedPageWhileACompletionRunsAndItsTipShowsCrashesNothing() throws Exception {
		// Same stored time as the first test, so the tip shows.
		PreferenceUtils.getInstance(context()).setRcmdTime("2026-06-01 09:40:00");
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final ListView l = page(c.get(), 0);
		final View tip = ((View) l.getParent().getParent()).findViewById(R.id.iv_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// the tip hides itself 5 s after it shows
		whileHeld(5500, () -> {
			// Starts a completion from the header's own finish button, then destroys the activity
			// while the request is held; the 5.5 s settle outlasts the tip's 5 s timer.
			header(l).findViewById(R.id.tv_finish).performClick();
			c.pause().stop().destroy();
		});
	}
}
