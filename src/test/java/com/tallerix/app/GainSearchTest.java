/*
 * Drives the achievement search from start to finish. The launcher's search bar checks and trims
 * the typed title, then starts GainSearchActivity with it as the "search_title" extra. That screen
 * shows a result list, a progress dialog and toasts. Each test builds its activities with
 * Robolectric against the test case's server and reads started intents back through nextStarted.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tallerix.app.fragment.GainFragment;
import com.tallerix.app.ui.GainSearchActivity;
import com.tallerix.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Searching achievements by a title fragment, from GainFragment's search bar. */
public class GainSearchTest extends AppTestCase {

	@Test
	public void searchBarOpensTheResultsOfATitleFragment() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View gain = ((GainFragment) main.getSupportFragmentManager().findFragmentByTag("gain")).getView();
		// Tapping iv_search first puts the edit bar in place; GainTabsTest shows that edt_search
		// does not exist before this tap.
		gain.findViewById(R.id.iv_search).performClick();
		gain.findViewById(R.id.iv_gain_search).performClick();
		// With the bar empty, only the toast appears and nextStarted stays null, so no screen was
		// started.
		waitForToast("输入不能为空");
		assertNull(nextStarted(main));

		EditText edit = (EditText) gain.findViewById(R.id.edt_search);
		edit.setText(" 一个人 ");
		shadowOf(main).setCurrentFocus(edit); // Robolectric's getCurrentFocus() reports only this
		gain.findViewById(R.id.iv_gain_search).performClick();
		Intent intent = nextStarted(main);
		assertEquals(GainSearchActivity.class.getName(), intent.getComponent().getClassName());
		// The spaces around " 一个人 " are gone in the extra, so the fragment trims the text before
		// sending it.
		assertEquals("一个人", intent.getStringExtra("search_title"));

		GainSearchActivity search = Robolectric.buildActivity(GainSearchActivity.class, intent).setup().get();
		final ListView l = (ListView) search.findViewById(R.id.ltv);
		// The searched title matches three achievements, expected in the order 9, 5, 1.
		GainListsTest.waitIds(l, "9,5,1");
		// a result opens its detail page
		l.performItemClick(l.getChildAt(2), 2, 2);
		// Position 2 is the third row, and its title is passed to the detail screen as
		// "achieveTitle".
		assertEquals("一个人去看电影", nextStarted(search).getStringExtra("achieveTitle"));
	}

	@Test
	public void leavingDuringASearchClosesItsDialog() throws Exception {
		// The progress dialog has to be checked while the search is still running, so the whole
		// block runs inside whileHeld(500, …). Destroying the screen must dismiss the dialog on
		// its own.
		whileHeld(500, () -> {
			Intent intent = new Intent(context(), GainSearchActivity.class).putExtra("search_title", "一个人");
			ActivityController<GainSearchActivity> controller = Robolectric.buildActivity(GainSearchActivity.class, intent).setup();
			Dialog pd = ShadowDialog.getLatestDialog();
			assertTrue(pd.isShowing());
			controller.pause().stop().destroy();
			assertFalse(pd.isShowing());
		});
	}

	@Test
	public void emptyInputNoMatchAndAnUnreachableServerEachShowTheirToast() throws Exception {
		// A title of only spaces counts as empty here too, and the screen leaves the list without
		// an adapter.
		Intent intent = new Intent(context(), GainSearchActivity.class).putExtra("search_title", "  ");
		GainSearchActivity search = Robolectric.buildActivity(GainSearchActivity.class, intent).setup().get();
		waitForToast("输入不能为空哦~");
		ListView l = (ListView) search.findViewById(R.id.ltv);
		assertNull(l.getAdapter());

		((EditText) search.findViewById(R.id.edt_search)).setText("不存在的成就");
		search.findViewById(R.id.iv_gain_search).performClick();
		waitForToast("暂时没有相关成就哦");
		// A search with no match still sets an adapter, holding zero rows, along with its own
		// toast.
		assertEquals(0, l.getAdapter().getCount());

		// With the server stopped the request fails, which gives a third, different toast.
		server.stop();
		((EditText) search.findViewById(R.id.edt_search)).setText("一个人");
		search.findViewById(R.id.iv_gain_search).performClick();
		waitForToast("搜索失败");
	}
}
