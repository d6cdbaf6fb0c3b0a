/*
 * Decodes a drawable resource into a bitmap and wraps it with the context's resources so density
 * scaling applies.
 */
package com.tallerix.app.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * 图片工具
 */
public class BitmapTools {

	/**
	 * 把图片资源读成BitmapDrawable
	 */
	public static BitmapDrawable dr(Context context, int resId) {
		return new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeResource(context.getResources(), resId));
	}
}
