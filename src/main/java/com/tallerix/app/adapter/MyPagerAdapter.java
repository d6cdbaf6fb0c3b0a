/*
 * Pages through a list of ready-made views. bindData swaps in the list, instantiateItem adds the
 * view at a position to the pager, destroyItem removes it, and each view itself serves as the page
 * key.
 */
package com.tallerix.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 显示一组View的ViewPager适配器
 */
public class MyPagerAdapter extends PagerAdapter {

	/**
	 * Starts empty, so getCount returns 0 before bindData is called.
	 */
	private ArrayList<View> views = new ArrayList<View>();

	public void bindData(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	// 列表变化后重建所有页
	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for every page makes notifyDataSetChanged drop and re-add all
		// pages after bindData.
		return POSITION_NONE;
	}
}
