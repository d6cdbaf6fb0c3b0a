/*
 * Adds load-more to SwipeRefreshLayout. It tracks the vertical drag of each touch, and when the
 * first child ListView shows its last row after an upward drag past the touch slop, it marks
 * itself loading and calls the listener. The check runs both on finger lift and on every scroll
 * callback, and the loading flag blocks repeat calls until the owner calls setLoading(false).
 */
package com.tallerix.app.refresher;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新，列表到底后上拉加载更多
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

	private int touchSlop;
	private ListView listView;
	private OnLoadListener onLoadListener;
	private boolean isLoading = false;
	// 按下和最后移动到的y坐标
	private float downY, lastY;

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Done in onLayout because the child list exists only after inflation; the null check
		// hooks the scroll listener once.
		if (listView == null && getChildCount() > 0 && getChildAt(0) instanceof ListView) {
			listView = (ListView) getChildAt(0);
			listView.setOnScrollListener(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Both points are reset, so a tap with no move gives a drag of 0 and cannot trigger a
			// load.
			downY = event.getRawY();
			lastY = downY;
			break;
		case MotionEvent.ACTION_MOVE:
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (canLoad()) {
				loadData();
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	// 到了最后一行，向上拉过，且没有在加载
	private boolean canLoad() {
		// downY - lastY is positive for an upward drag; e.g. with a slop of 16, down at 800 and
		// last at 780 gives 20, which passes.
		return !isLoading && downY - lastY >= touchSlop && listView != null && listView.getAdapter() != null
				&& listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
	}

	private void loadData() {
		if (onLoadListener != null) {
			// Set before onLoad so a scroll callback fired during the load sees isLoading and does
			// not call again.
			setLoading(true);
			onLoadListener.onLoad();
		}
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
		if (!loading) {
			// Clearing the points makes the drag 0, so the next scroll callback cannot reuse the
			// finished gesture to load again.
			downY = 0;
			lastY = 0;
		}
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		onLoadListener = loadListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Lets a fling that reaches the bottom after the finger lifts still trigger loading, using
		// the drag of the gesture that caused it.
		if (canLoad()) {
			loadData();
		}
	}

	public interface OnLoadListener {
		public void onLoad();
	}
}
