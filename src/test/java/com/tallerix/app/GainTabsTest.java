/*
 * Checks GainFragment's header on the launcher. Five visible tab slots show a sliding window over
 * the seven page titles, the two titles left out appear under the "more" toggle, and an underline
 * marks the slot of the current page. assertTabs checks the pager position, every slot's title and
 * underline colour, and both hidden labels in one call, so each step of a test is one expected
 * state. start must run first, because click and assertTabs use the root and activity it sets.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ToggleButton;

import com.tallerix.app.ui.AddGainActivity;
import com.tallerix.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** GainFragment's tab titles, hidden categories, search bar and add icon on the launcher. */
public class GainTabsTest extends AppTestCase {

	/**
	 * Index i of TITLES and of LINES is the same slot, so the loop in assertTabs can pair each
	 * title with its underline.
	 */
	private static final int[] TITLES = { R.id.tv_tab1, R.id.tv_tab2, R.id.tv_tab3, R.id.tv_tab4, R.id.tv_tab5 };
	private static final int[] LINES = { R.id.line_tab1, R.id.line_tab2, R.id.line_tab3, R.id.line_tab4, R.id.line_tab5 };

	private MainActivity activity;
	private View root;

	private View start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		root = activity.getSupportFragmentManager().findFragmentByTag("gain").getView();
		return root;
	}

	private void click(int id) {
		root.findViewById(id).performClick();
	}

	/** Checks the five titles, the two hidden ones ("a b") and which tab is underlined. */
	private void assertTabs(int page, String titles, String hidden, int line) {
		assertEquals(page, ((ViewPager) root.findViewById(R.id.vp)).getCurrentItem());
		for (int i = 0; i < 5; i++) {
			// titles is split on single spaces, so it must hold exactly five names.
			assertEquals(titles.split(" ")[i], text(root, TITLES[i]));
			// Only the slot at index line may have ui_color; the four others must be white.
			int color = activity.getResources().getColor(i == line ? R.color.ui_color : R.color.white);
			assertEquals("line " + i, color, ((ColorDrawable) root.findViewById(LINES[i]).getBackground()).getColor());
		}
		assertEquals(hidden, text(root, R.id.tv_hide1) + " " + text(root, R.id.tv_hide2));
	}

	@Test
	public void tabTitlesFollowThePages() {
		start();
		click(R.id.tab5);
		// Pages 0 to 4 keep the first five titles, and on page 4 the underline sits on the last
		// slot.
		assertTabs(4, "推荐 糗事 挑战 爱好 杂项", "秘密 全部", 4);
		((ViewPager) root.findViewById(R.id.vp)).setCurrentItem(5);
		// Page 5 shifts the window by one, so its title stays on slot 4 and 推荐 moves into the
		// hidden pair.
		assertTabs(5, "糗事 挑战 爱好 杂项 秘密", "推荐 全部", 4);

		// the "more" toggle shows the hidden ones; tapping one goes to its page and folds them
		ToggleButton more = (ToggleButton) root.findViewById(R.id.tb_more);
		more.performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.llt_more).getVisibility());
		click(R.id.tv_hide2);
		assertFalse(more.isChecked());
		assertEquals(View.GONE, root.findViewById(R.id.llt_more).getVisibility());
		// hide2 was 全部, page 6, which shifts the window by two.
		assertTabs(6, "挑战 爱好 杂项 秘密 全部", "推荐 糗事", 4);

		// the second tab now is 爱好; back under five the titles reset
		click(R.id.tab2);
		assertTabs(3, "推荐 糗事 挑战 爱好 杂项", "秘密 全部", 3);
		more.performClick();
		click(R.id.tv_hide1);
		// After the reset hide1 was 秘密, so this tap goes to page 5; the next tap on hide1, now 推荐,
		// goes back to page 0.
		assertTabs(5, "糗事 挑战 爱好 杂项 秘密", "推荐 全部", 4);
		click(R.id.tv_hide1);
		assertTabs(0, "推荐 糗事 挑战 爱好 杂项", "秘密 全部", 0);
	}

	@Test
	public void searchIconSwapsTheBarAndAddOpensAddGain() {
		start();
		click(R.id.iv_search);
		assertNotNull(root.findViewById(R.id.edt_search));
		// The search icon is removed from the view tree rather than hidden, since findViewById
		// returns null for it.
		assertNull(root.findViewById(R.id.iv_search));
		click(R.id.iv_cancel);
		assertNull(root.findViewById(R.id.edt_search));
		click(R.id.iv_add);
		assertEquals(AddGainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}
}
