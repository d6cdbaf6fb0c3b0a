/*
 * Gives every caller a newly built set of image loader options in which an empty URI also falls
 * back to the default avatar, and loaded images are cached in memory and on disk.
 */
package com.tallerix.app.utils_image;

import com.tallerix.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 头像的显示设置：加载中和失败时显示默认头像
 */
public class ImageOptions {

	public static DisplayImageOptions getOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
