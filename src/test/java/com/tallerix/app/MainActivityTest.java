/*
 * Starts MainActivity with Robolectric and checks its achievement pages, its bottom tabs, and
 * teardown while requests are still pending. The first test also draws the window into
 * target/main-screen.png after the list and its cover have loaded, so the picture shows real
 * content. The gain page is a ViewPager whose MyFragmentPagerAdapter holds seven fragments in a
 * fixed order. The channels tab swaps in ChannelFragment, and the matching tab starts GuluActivity
 * for a result that returns to the gain page.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.tallerix.app.adapter.MyFragmentPagerAdapter;
import com.tallerix.app.fragment.ChannelFragment;
import com.tallerix.app.fragment.GainAllFragment;
import com.tallerix.app.fragment.GainChallengeFragment;
import com.tallerix.app.fragment.GainEmbarrassFragment;
import com.tallerix.app.fragment.GainFragment;
import com.tallerix.app.fragment.GainInterestFragment;
import com.tallerix.app.fragment.GainMixedFragment;
import com.tallerix.app.fragment.GainRcmdFragment;
import com.tallerix.app.fragment.GainSecretFragment;
import com.tallerix.app.ui.GuluActivity;
import com.tallerix.app.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher and its pages. Also the README's start command: it leaves target/main-screen.png. */
public class MainActivityTest extends AppTestCase {

	@Test
	public void launcherShowsTheSevenAchievementPagesAndLeavesAScreenshot() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// The fragments are looked up by the tags "gain" and "channel".
		GainFragment gain = (GainFragment) activity.getSupportFragmentManager().findFragmentByTag("gain");
		assertTrue(gain.isVisible());
		ViewPager vp = (ViewPager) gain.getView().findViewById(R.id.vp);
		MyFragmentPagerAdapter adapter = (MyFragmentPagerAdapter) vp.getAdapter();
		// There are seven pages but the header shows only five slots, which is why GainTabsTest
		// expects the titles to shift on pages 5 and 6.
		assertEquals(7, adapter.getCount());
		Class<?>[] pages = { GainRcmdFragment.class, GainEmbarrassFragment.class, GainChallengeFragment.class,
				GainInterestFragment.class, GainMixedFragment.class, GainSecretFragment.class, GainAllFragment.class };
		for (int i = 0; i < pages.length; i++) {
			// getItem is expected to return the fragment the pager shows, since its view is read
			// below.
			Fragment page = adapter.getItem(i);
			assertEquals(pages[i], page.getClass());
		}
		// the recommended page fills from the server
		final View list = adapter.getItem(0).getView().findViewById(R.id.ltv);
		// More than two rows means the server's data has arrived.
		waitFor(() -> ((android.widget.ListView) list).getAdapter() != null
				&& ((android.widget.ListView) list).getAdapter().getCount() > 2);
		// with the cover the server serves (its placeholder is solid blue)
		waitFor(() -> shows(list, 0xff3399ff));

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so setup must have laid out the window first.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A non-empty file shows that the PNG was written and that try-with-resources closed it.
		assertTrue(png.length() > 0);

		// the 秘密 page lists that type only
		vp.setCurrentItem(5);
		final View secret = adapter.getItem(5).getView();
		// The counter on page 5 must read 0 finished out of 4.
		waitFor(() -> "已完成（0/4）".equals(text(secret, R.id.tv_count)));
	}

	@Test
	public void channelsTabAndMatchingResultSwitchPages() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.tv_tab_channel).performClick();
		// Fragment transactions commit on the main looper, so the looper is idled before the
		// fragments are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment channel = activity.getSupportFragmentManager().findFragmentByTag("channel");
		Fragment gain = activity.getSupportFragmentManager().findFragmentByTag("gain");
		assertTrue(channel instanceof ChannelFragment && channel.isVisible() && gain.isHidden());
		assertTabMarked(activity, R.id.tv_tab_channel, R.id.tv_tab_gain);

		activity.findViewById(R.id.tv_tab_gulu).performClick();
		// The matching tab uses startActivityForResult, and receiveResult then feeds RESULT_OK
		// back, as GuluActivity's intro button does.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GuluActivity.class.getName(), intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A RESULT_OK result brings the gain page back and hides the channels page.
		assertTrue(gain.isVisible() && channel.isHidden());
		assertTabMarked(activity, R.id.tv_tab_gain, R.id.tv_tab_channel);
	}

	@Test
	public void leavingWhileThePagesLoadAndThenTheirRequestsFailCrashesNothing() throws Exception {
		// Everything runs under whileHeld(1000, …) so the pages' requests can still be pending
		// when the activity is destroyed. Stopping the server afterwards makes them fail, and the
		// test passes if nothing throws.
		whileHeld(1000, () -> {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			activity.findViewById(R.id.tv_tab_channel).performClick();
			activity.findViewById(R.id.tv_tab_gain).performClick();
			GainFragment gain = (GainFragment) activity.getSupportFragmentManager().findFragmentByTag("gain");
			((ViewPager) gain.getView().findViewById(R.id.vp)).setCurrentItem(6, false);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			controller.pause().stop().destroy();
			server.stop();
		});
	}

	/** The tab of the page shown has the app's colour, the other the plain one. */
	private static void assertTabMarked(Activity a, int shown, int other) {
		// Both tabs are checked together, so a switch that leaves the previous tab coloured also
		// fails.
		assertEquals(a.getResources().getColor(R.color.ui_color), ((TextView) a.findViewById(shown)).getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.color_5e5e5e), ((TextView) a.findViewById(other)).getCurrentTextColor());
	}
}
