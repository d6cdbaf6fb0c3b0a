/*
 * Turns fixed smiley codes in text into inline images by laying an image span over each
 * occurrence, leaving the characters themselves unchanged.
 */
package com.tallerix.app.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.tallerix.app.R;

/**
 * 表情：把文字中的表情代码换成表情图片
 */
public class SmileUtils {

	private static final String[] CODES = { "[:)]", "[:(]", "[:D]" };
	/**
	 * ICONS is matched to CODES by index, so both arrays must keep the same length and order.
	 */
	private static final int[] ICONS = { R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3 };

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		String str = text.toString();
		for (int i = 0; i < CODES.length; i++) {
			int start = str.indexOf(CODES[i]);
			while (start >= 0) {
				spannable.setSpan(new ImageSpan(context, ICONS[i]), start, start + CODES[i].length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Searching again from the end of the match finds every non-overlapping
				// occurrence; e.g. "[:)][:)]" gets spans at 0-4 and 4-8.
				start = str.indexOf(CODES[i], start + CODES[i].length());
			}
		}
		return spannable;
	}
}
