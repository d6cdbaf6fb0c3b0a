/*
 * Tests the page listing who finished an achievement: opening it from a 挑战 list row, the
 * finisher's card with avatar, school and shared achievements, the avatar opening that user, and
 * leaving or failing before the data arrives. The checks rest on the server's seeded data and the
 * shared test helpers.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.origamilabs.library.views.StaggeredGridView;
import com.tallerix.app.adapter.MyFragmentPagerAdapter;
import com.tallerix.app.fragment.GainFragment;
import com.tallerix.app.ui.GainDetailActivity;
import com.tallerix.app.ui.MainActivity;
import com.tallerix.app.ui.UserInfoActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Who finished an achievement (GainDetailActivity hosting GainFinishedFragment). */
public class GainDetailTest extends AppTestCase {

	@Test
	public void listRowShowsWhoFinishedItAndAnAvatarOpensTheUser() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GainFragment gain = (GainFragment) main.getSupportFragmentManager().findFragmentByTag("gain");
		ViewPager vp = (ViewPager) gain.getView().findViewById(R.id.vp);
		// Page 2 is the 挑战 category, as in GainListsTest.
		vp.setCurrentItem(2);
		final ListView ltv = (ListView) ((MyFragmentPagerAdapter) vp.getAdapter()).getItem(2).getView()
				.findViewById(R.id.ltv);
		waitFor(() -> ltv.getAdapter() != null && ltv.getAdapter().getCount() > 4);
		// Position 2 counts the list header at position 0.
		ltv.performItemClick(null, 2, 0); // 挑战 newest: 23, 18 (爬上泰山看日出, done by u3 only), ...

		GainDetailActivity d = Robolectric.buildActivity(GainDetailActivity.class, nextStarted(main)).setup().get();
		View root = d.getWindow().getDecorView();
		assertEquals("爬上泰山看日出", text(root, R.id.actionbar_title));
		final StaggeredGridView grid = (StaggeredGridView) d.findViewById(R.id.stagger);
		// The grid fills only after the server replies; one finisher gives one card.
		waitFor(() -> grid.getChildCount() > 0);
		assertEquals(1, grid.getChildCount());
		final View row = grid.getChildAt(0);
		// The avatar loads asynchronously, so the test waits for the colour at the centre of the
		// server's image.
		waitFor(() -> shows(row, 0xffff8844)); // the avatar the server serves
		assertEquals("阿强", text(row, R.id.tv_name));
		// School and grade share one text view, separated by spaces.
		assertEquals("清华大学      大一级", text(row, R.id.tv_scl));
		assertEquals("2条共同点", text(row, R.id.tv_common));
		ListAdapter common = ((ListView) row.findViewById(R.id.nsLtv)).getAdapter();
		assertEquals("一个人去旅行", ((Map<?, ?>) common.getItem(0)).get("title"));
		assertEquals("一个人去看电影", ((Map<?, ?>) common.getItem(1)).get("title"));

		row.findViewById(R.id.iv_avatar).performClick();
		Intent user = nextStarted(d);
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		// The finisher's user id is passed as a string extra.
		assertEquals("3", user.getStringExtra("userId"));
	}

	private static ActivityController<GainDetailActivity> open(String achieveId) {
		// Extras the page reads on start; only achieveId affects what these tests check.
		Intent intent = new Intent(context(), GainDetailActivity.class).putExtra("achieveId", achieveId)
				.putExtra("achieveTitle", "t").putExtra("achieveContent", "c").putExtra("achieveImage", "");
		return Robolectric.buildActivity(GainDetailActivity.class, intent).setup();
	}

	@Test
	public void leavingBeforeTheListComesCrashesNothing() throws Exception {
		// Run once with the reply arriving after the page is destroyed, and once with the request
		// failing after that.
		for (final boolean fail : new boolean[] { false, true }) {
			whileHeld(500, () -> {
				// The whole lifecycle ends while the server holds the request, so the reply or
				// failure reaches a destroyed page.
				open("1").pause().stop().destroy();
				if (fail) {
					server.stop();
				}
			});
		}
	}

	@Test
	public void unknownIdNobodyYetAndNoServerEachSaySo() throws Exception {
		// An empty id, an id nobody finished and an unreachable server each give their own toast;
		// each awaited text differs from the one before, so a stale latest toast cannot pass the
		// check.
		open("");
		waitForToast("未知错误");
		open("4");
		waitForToast("暂时没人完成这个成就哦~");
		server.stop();
		open("1");
		waitForToast("获取数据失败");
	}
}
