/*
 * Hosts a pager of seven achievement categories. It shows five tab slots whose labels slide by an
 * offset, plus a toggle that reveals two extra entries for the pages not in view. Swipes go
 * through MyOnPageChangeListener to changeTabView, which keeps curIndex, offset and the two hidden
 * indices in step. Clicks map a slot plus offset back to a page. The action bar area swaps between
 * a normal layout and a search layout, and an isHidden flag kept across the lifecycle decides
 * whether onCreate re-hides the fragment after recreation.
 */
package com.tallerix.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tallerix.app.R;
import com.tallerix.app.adapter.MyFragmentPagerAdapter;
import com.tallerix.app.ui.AddGainActivity;
import com.tallerix.app.ui.GainSearchActivity;

import java.util.ArrayList;

public class GainFragment extends Fragment implements View.OnClickListener {

	
	private View v;

	// 顶部滚动条
	private String[] strTitles = { "推荐", "糗事", "挑战", "爱好", "杂项", "秘密", "全部"};	// 标题
	/**
	 * The underlined tab slot (0–4), not the page; while page 5 or 6 is showing it stays at 4.
	 */
	private int curIndex = 0;	// 滚动条起始为 0
	/**
	 * The page shown in slot 0; slot i shows page offset+i, so offset ranges over 0..2 for seven
	 * pages.
	 */
	private int offset = 0;		// 滚动条起始为平移点
	/**
	 * The pages opened by the two "more" entries; 5 and 6 are correct while offset is 0.
	 */
	private int hideIndex1 = 5, hideIndex2 = 6; // 三点

	private LinearLayout llt_actionbar;	

	// ViewPager
	private ViewPager vp;
	private ArrayList<Fragment> fragments;

	// 各分类的Fragment
	private GainRcmdFragment rcmdFragment;
	private GainEmbarrassFragment emFragment;
	private GainChallengeFragment chFragment;
	private GainInterestFragment inFragment;
	private GainMixedFragment mixFragment;		
	private GainSecretFragment seFragment;
	private GainAllFragment allFragment;
	
	private EditText edt_search;
	private LinearLayout llt_more;
	private TextView tv_hide1, tv_hide2;
	private ToggleButton tb_more;
	private ArrayList<TextView> titles;
	private ArrayList<View> lines;
	
	private InputMethodManager imm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the fragment again when the saved flag says it was hidden when its state was
		// saved.
		if (savedInstanceState == null || savedInstanceState.getBoolean("isMsgHidden") == false) {
		} else {
			getFragmentManager().beginTransaction().hide(this).commit();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_gain, null);
		initView();

		return v;
	}


	/**
	 * 获取控件
	 */
	public void initView() {

		llt_actionbar = (LinearLayout) v.findViewById(R.id.llt_actionbar);

		// 初始化滑动的ViewPager
		initFragments();
		vp = (ViewPager) v.findViewById(R.id.vp);
		vp.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(),
				fragments));
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
		// Keeps up to three pages on each side alive, so nearby categories are not rebuilt on
		// every swipe.
		vp.setOffscreenPageLimit(3);	// 缓存更多的fragment

		llt_more = (LinearLayout) v.findViewById(R.id.llt_more);
		tb_more = (ToggleButton) v.findViewById(R.id.tb_more);
		tv_hide1 = (TextView) v.findViewById(R.id.tv_hide1);
		tv_hide2 = (TextView) v.findViewById(R.id.tv_hide2);
		// These labels match the default hideIndex1 and hideIndex2.
		tv_hide1.setText(strTitles[5]);
		tv_hide2.setText(strTitles[6]);
		tv_hide1.setOnClickListener(this);
		tv_hide2.setOnClickListener(this);

		// 事件监听 //
		tb_more.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Animation am_show = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_gain_iv_more);
					tb_more.startAnimation(am_show);
					llt_more.setVisibility(View.VISIBLE);
				} else {
					Animation am_hide = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_gain_iv_more_hide);
					tb_more.startAnimation(am_hide);
					llt_more.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * 设置正常的ActionBar
	 */
	public void setNormalActionBar() {
		llt_actionbar.removeAllViews();	// 移除所有view
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// inflate with a root attaches the layout and returns the root, so this v is llt_actionbar
		// and the lookups search the new bar.
		View v = inflater.inflate(R.layout.actionbar_gain, llt_actionbar);

		v.findViewById(R.id.iv_search).setOnClickListener(this);
		v.findViewById(R.id.iv_add).setOnClickListener(this);
	}
	
	
	/**
	 * 搜索ActionBar
	 */
	public void setSearchActionBar() {
		
		llt_actionbar.removeAllViews();	// 移除所有view
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.actionbar_gain_search, llt_actionbar);

		v.findViewById(R.id.iv_cancel).setOnClickListener(this);
		v.findViewById(R.id.iv_gain_search).setOnClickListener(this);
		
		edt_search = (EditText) v.findViewById(R.id.edt_search);
		
		// 得到焦点，立即弹出键盘！
		edt_search.requestFocus();
		edt_search.setFocusable(true);
		// Kept in a field so that search() can hide the keyboard later; search is reachable only
		// from this bar's button, so both fields are set first.
		imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// 显示软件盘
		imm.showSoftInput(edt_search, 0);
	}
	
	// 搜索
	public void search() {
		String searchTitle = edt_search.getText().toString().trim();
		if (searchTitle.equals("")) {
			Toast.makeText(getActivity(), "输入不能为空", Toast.LENGTH_SHORT).show();
		} else {
			
			// 隐藏软件盘
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			
			Intent intent = new Intent(getActivity(), GainSearchActivity.class);
			intent.putExtra("search_title", searchTitle);
			startActivity(intent);
		}
	}
	
	
	/**
	 * 初始化滑动的Fragment
	 */
	public void initFragments() {

		rcmdFragment = new GainRcmdFragment();
		// 添加回调接口
		rcmdFragment.setCallback(new GainRcmdFragment.GainRcmdCallback() {
			
			@Override
			public void call() {
				vp.setCurrentItem(6);
			}
		});
		
		emFragment = new GainEmbarrassFragment();

		chFragment = new GainChallengeFragment();

		inFragment = new GainInterestFragment();

		mixFragment = new GainMixedFragment();

		seFragment = new GainSecretFragment();

		allFragment = new GainAllFragment();

		fragments = new ArrayList<Fragment>();
		fragments.add(rcmdFragment);
		fragments.add(emFragment);
		fragments.add(chFragment);
		fragments.add(inFragment);
		fragments.add(mixFragment);
		fragments.add(seFragment);
		fragments.add(allFragment);
		

		// These lookups use the inflated root v, so initFragments must run after inflation.
		initTabs();

		initTitles();
		initLines();
		
	}

	/**
	 * 给Tab标题设置监听
	 */
	public void initTabs() {
		v.findViewById(R.id.tab1).setOnClickListener(this);
		v.findViewById(R.id.tab2).setOnClickListener(this);
		v.findViewById(R.id.tab3).setOnClickListener(this);
		v.findViewById(R.id.tab4).setOnClickListener(this);
		v.findViewById(R.id.tab5).setOnClickListener(this);
	}

	/**
	 * 初始化Titles
	 */
	public void initTitles() {
		titles = new ArrayList<TextView>();
		titles.add((TextView) v.findViewById(R.id.tv_tab1));
		titles.add((TextView) v.findViewById(R.id.tv_tab2));
		titles.add((TextView) v.findViewById(R.id.tv_tab3));
		titles.add((TextView) v.findViewById(R.id.tv_tab4));
		titles.add((TextView) v.findViewById(R.id.tv_tab5));
	}
	
	/**
	 * 初始化横线
	 */
	public void initLines() {
		lines = new ArrayList<View>();
		lines.add(v.findViewById(R.id.line_tab1));
		lines.add(v.findViewById(R.id.line_tab2));
		lines.add(v.findViewById(R.id.line_tab3));
		lines.add(v.findViewById(R.id.line_tab4));
		lines.add(v.findViewById(R.id.line_tab5));
	}
	
	
	/**
	 * 切换Tab的标题和横线
	 * @param from	当前的位置
	 * @param to	目标页的位置
	 */
	public void changeTabView(int from, int to) {
		
		// Example: curIndex 4 and to=6 gives offset 2, so the slots show pages 2–6. hideIndex2 =
		// ((2+4)%6)+1 = 1, so the hidden entries are pages 0 and 1. With to=5, offset 1 gives
		// ((1+4)%6)+1 = 6, so the hidden entries are 0 and 6.
		if (curIndex == 4) {	// 刚滑出另外一页
			if (to <= 4) {
				// Going back to a page 0–4 restores the default labels; the block at the end then
				// moves the underline to slot to.
				offset = 0;
				hideIndex1 = 5;
				hideIndex2 = 6;
				for (int i = 0; i < titles.size(); i++) {
					titles.get(i).setText(strTitles[i]);
				}
				tv_hide1.setText(strTitles[5]);
				tv_hide2.setText(strTitles[6]);
			} else {
				offset = to - 4;
				hideIndex1 = 0;
				hideIndex2 = ((offset+4)%6) + 1;
				for (int i = 0; i < titles.size(); i++) {
					titles.get(i).setText(strTitles[offset + i]);
				}
				tv_hide1.setText(strTitles[hideIndex1]);
				tv_hide2.setText(strTitles[hideIndex2]);
			}
		} else if (to > 4) {	// 刚滑到另外一页
			offset = to - 4;
			hideIndex1 = 0;
			hideIndex2 = ((offset+4)%6) + 1;
			for (int i = 0; i < titles.size(); i++) {
				titles.get(i).setText(strTitles[offset + i]);
			}
			tv_hide1.setText(strTitles[hideIndex1]);
			tv_hide2.setText(strTitles[hideIndex2]);
			if (curIndex < 4) {
				curIndex = 4;
				lines.get(from).setBackgroundColor(getResources().getColor(R.color.white));
				lines.get(4).setBackgroundColor(getResources().getColor(R.color.ui_color));
			}
		}
	
		// Pages 5 and 6 have always been placed in slot 4 above, so only pages 0–4 move the
		// underline here.
		if (curIndex != to && to < 5) {
			curIndex = to;
			lines.get(from).setBackgroundColor(getResources().getColor(R.color.white));
			lines.get(to).setBackgroundColor(getResources().getColor(R.color.ui_color));
		}
		
	}

	// 给ViewPager设置监听事件
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			vp.setCurrentItem(position);
			// The slot underlined at present is passed as from, so its line is cleared before the
			// new one is drawn.
			changeTabView(curIndex, position);
		}
	}

	/**
	 * 用于响应点击事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tab1) {
			// Slot plus offset gives the page; false jumps there without a smooth scroll.
			vp.setCurrentItem(offset, false);
		} else if (id == R.id.tab2) {
			vp.setCurrentItem(offset+1, false);
		} else if (id == R.id.tab3) {
			vp.setCurrentItem(offset+2, false);
		} else if (id == R.id.tab4) {
			vp.setCurrentItem(offset+3, false);
		} else if (id == R.id.tab5) {
			vp.setCurrentItem(offset+4, false);
			
		} else if (id == R.id.tv_hide1) {
			vp.setCurrentItem(hideIndex1, false); 
			// Unchecking the toggle runs its listener, which plays the hide animation and
			// collapses the panel.
			tb_more.setChecked(false);
		} else if (id == R.id.tv_hide2) {
			vp.setCurrentItem(hideIndex2, false); 
			tb_more.setChecked(false);
			
		} else if (id == R.id.iv_cancel) {	// 取消搜索
			setNormalActionBar();
		} else if (id == R.id.iv_search) {	// 搜索
			setSearchActionBar();
		} else if (id == R.id.iv_gain_search) {	// 搜索
			search();
			
		} else if (id == R.id.iv_add) {	// 添加
			startActivity(new Intent(getActivity(), AddGainActivity.class));
		}
	}

	
	/**
	 * 打开添加页面
	 */
	public void addGain() {
		
		Intent intent = new Intent(getActivity(), AddGainActivity.class);
		startActivity(intent);
		// Unlike the iv_add click in onClick, this path also applies a fade transition.
		getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}

	@Override
	public void onResume() {
		// Rebuilt on every resume, so a search bar left open is replaced by the normal bar on
		// return.
		setNormalActionBar();
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads this flag to decide whether to hide the fragment again.
		outState.putBoolean("isMsgHidden", isHidden);
	}
	
	/**
	 * Cleared on attach and set by pause, stop and destroy; its value at save time is what
	 * onSaveInstanceState stores.
	 */
	private boolean isHidden;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isHidden = false;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onStop() {
		super.onStop();
		isHidden = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isHidden = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isHidden = true;
	}
	
	
}
