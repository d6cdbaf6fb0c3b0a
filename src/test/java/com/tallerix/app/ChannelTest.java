/*
 * Tests the launcher's channel tab: the followed list and the hot list, the one-time follow tip,
 * opening a channel, toggling follow marks, and reloading after a failed load. Lists are read by
 * inflating each row afresh through its adapter and reading the mark image's resource id, so the
 * checks follow the adapters' data rather than the rows on screen.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tallerix.app.ui.ChannelNoteActivity;
import com.tallerix.app.ui.MainActivity;
import com.tallerix.app.utils.PreferenceUtils;

import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import weboth.WeBothServer;

/** The channels page of the launcher. */
public class ChannelTest extends AppTestCase {

	private static final String TIP = "点右边的标记就能关注频道哦~";

	private MainActivity activity;
	private View page;

	private void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.tv_tab_channel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up by the tag "channel" after idling, once the tab click has committed the
		// fragment.
		page = activity.getSupportFragmentManager().findFragmentByTag("channel").getView();
	}

	private void waitLoaded() throws Exception {
		// The loading cover goes GONE once loading has finished.
		waitFor(() -> page.findViewById(R.id.rlt_loading).getVisibility() == View.GONE);
	}

	private ListView list(int id) {
		return (ListView) page.findViewById(id);
	}

	private ListAdapter hot() {
		// The hot list wraps its adapter with a header and a footer, so positions on the ListView
		// are one ahead of the wrapped adapter's indices.
		return ((HeaderViewListAdapter) list(R.id.ltv_find).getAdapter()).getWrappedAdapter();
	}

	private View row(ListView list, ListAdapter adapter, int i) {
		// Passing no convertView inflates a fresh row, so clicks on it go through the listeners
		// the adapter sets on each row.
		return adapter.getView(i, null, list);
	}

	/** Rows as "name+" (followed mark) or "name-"; the followed list is "" while hidden. */
	private String rows(ListView list, ListAdapter adapter) {
		// The followed list reads as "" while its section rlt_concerned is hidden, e.g. after the
		// last channel is unfollowed.
		if (list.getId() == R.id.nsltv && page.findViewById(R.id.rlt_concerned).getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = row(list, adapter, i);
			// mResource is ImageView's stored drawable resource id, read by reflection because
			// ImageView has no getter for it.
			Object mark = ReflectionHelpers.getField(row.findViewById(R.id.iv_label_marked), "mResource");
			s.append(text(row, R.id.tv_label)).append((int) mark == R.drawable.pic_mark_yes ? "+ " : "- ");
		}
		// Each entry ends in a space, trimmed at the end, e.g. "校园生活+ 运动健身+".
		return s.toString().trim();
	}

	private String followed() {
		return rows(list(R.id.nsltv), list(R.id.nsltv).getAdapter());
	}

	@Test
	public void showsFollowedAndHotChannelsTipsOnceAndOpensAChannel() throws Exception {
		open();
		waitLoaded();
		assertEquals("校园生活+ 运动健身+", followed());
		assertEquals("校园生活+ 读书分享- 运动健身+ 二手交易- 表白墙-", rows(list(R.id.ltv_find), hot()));
		// The tip toast shows on the first successful load, and the first-channel flag is then
		// cleared.
		assertEquals(TIP, ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceUtils.getInstance(context()).getFirstChannel());

		// Position 2 on the hot list is wrapped index 1 because the header takes position 0.
		list(R.id.ltv_find).performItemClick(null, 2, 2);
		assertEquals("读书分享", nextStarted(activity).getStringExtra("postTag"));
		// Five rows after the header put the footer at position 6.
		list(R.id.ltv_find).performItemClick(null, 6, 6); // the footer
		assertNull(nextStarted(activity));
		// The followed list has no header, so position 1 is its second row.
		list(R.id.nsltv).performItemClick(null, 1, 1);
		Intent intent = nextStarted(activity);
		assertEquals(ChannelNoteActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("运动健身", intent.getStringExtra("postTag"));
	}

	@Test
	public void marksUnfollowAndFollowAndTheListsReload() throws Exception {
		open();
		waitLoaded();
		ListView header = list(R.id.nsltv);
		// Tapping the mark of followed row 0 unfollows it, with a progress dialog shown until the
		// lists reload.
		row(header, header.getAdapter(), 0).findViewById(R.id.iv_label_marked).performClick();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		waitFor(() -> followed().equals("运动健身+"));
		assertFalse(pd.isShowing());
		row(header, header.getAdapter(), 0).findViewById(R.id.iv_label_marked).performClick();
		waitFor(() -> followed().isEmpty());
		// The hot list's order comes from the server's reply and changes after the follows change.
		assertEquals("校园生活- 读书分享- 二手交易- 运动健身- 表白墙-", rows(list(R.id.ltv_find), hot()));

		// Index 4 of the hot adapter is 表白墙 in the order just checked.
		row(list(R.id.ltv_find), hot(), 4).findViewById(R.id.iv_label_marked).performClick();
		waitFor(() -> followed().equals("表白墙+"));
		assertEquals("校园生活- 读书分享- 二手交易- 表白墙+ 运动健身-", rows(list(R.id.ltv_find), hot()));
		assertEquals(1, ShadowToast.shownToastCount()); // the tip, on the first load only
	}

	@Test
	public void failedLoadOffersAReloadThatLoads() throws Exception {
		server.stop();
		open();
		waitForToast("加载频道列表失败");
		assertEquals("重新加载！", text(page, R.id.tv_loading));
		// A failed load leaves the first-channel flag set, so the tip still shows after the later
		// successful load.
		assertTrue(PreferenceUtils.getInstance(context()).getFirstChannel());

		// Restarts on the same port the app's host setting points at, parsed from the weboth.host
		// property.
		server = WeBothServer.start(URI.create(System.getProperty("weboth.host")).getPort());
		page.findViewById(R.id.tv_loading).performClick();
		// The loading text changes at once on the click, before any reply.
		assertEquals("正在加载…", text(page, R.id.tv_loading));
		waitLoaded();
		assertEquals("校园生活+ 运动健身+", followed());
		assertEquals(TIP, ShadowToast.getTextOfLatestToast());
	}
}
