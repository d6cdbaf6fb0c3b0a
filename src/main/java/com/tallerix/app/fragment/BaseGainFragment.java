/*
 * Fragment subclasses must implement refreshHeader(allCount, getCount) to update their header.
 */
package com.tallerix.app.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseGainFragment extends Fragment{
	public abstract void refreshHeader(int allCount,int getCount);
}
