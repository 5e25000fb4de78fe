/*
 * Provides a base fragment that hosts a vertical ViewPager whose pages each subclass supplies in
 * setViewPagers, which runs on every onStart. It tracks the current page index and keeps a
 * floating tab popup in step with paging. The popup is held in a static field shared by all
 * instances: a drag shows it or restarts its timer, settling restarts the timer, and a selection
 * checks the matching item. Callers can switch pages with changeDataPage, and leaving pops the
 * parent fragment's child back stack.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPagerVertical;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.popupwindow.BaseFloatingTabPopupWindow;

public abstract class BaseAnalysisPager extends Fragment {

	/** viewpager */
	protected ViewPagerVertical sViewPager;
	/** 目前页面索引 */
	protected int sCurrentPage = 0;

	/** 主布局 */
	protected LinearLayout mLayout;

	/** 控制连续图表页面切换选单 */
	protected static BaseFloatingTabPopupWindow sFloatingTabWindows;

	/** viewpager变更监听器 */
	private ViewPagerVertical.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPagerVertical.OnPageChangeListener() {
		/**
		 * This method will be invoked when the current page is scrolled
		 * 
		 * @param position
		 *            Position index of the first page currently being displayed
		 *            Page position+1 will be visible if positionOffset is
		 *            nonzero
		 */
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		// Syncs the popup only while it is showing; the current index is recorded in every case.
		public void onPageSelected(int position) {
			if (sFloatingTabWindows != null && sFloatingTabWindows.isShowing()) {
				sFloatingTabWindows.checkedDataPresentationItem(position);
				sFloatingTabWindows.resetFloatingTabTimer();
			}
			sCurrentPage = position;
		}

		/**
		 * ViewPager滑动事件变更
		 */
		public void onPageScrollStateChanged(int state) {
			// 1: 拖动中
			if (state == ViewPagerVertical.SCROLL_STATE_DRAGGING) {
				// A drag with no popup does nothing. If the popup is hidden it is shown, and if it
				// is showing its timer is restarted.
				if (sFloatingTabWindows == null) {
				} else if (sFloatingTabWindows.isShowing()) {
					sFloatingTabWindows.resetFloatingTabTimer();
				} else {
					sFloatingTabWindows.showFloatingTab();
				}
			// 2: 定位中
			} else if (state == ViewPagerVertical.SCROLL_STATE_SETTLING) {
				// Settling only restarts the timer of a popup that is already showing; it never
				// opens one.
				if (sFloatingTabWindows != null
						&& sFloatingTabWindows.isShowing()) {
					sFloatingTabWindows.resetFloatingTabTimer();
				}
			}
		}
	};

	/**
	 * 显示浮动选单并选取指定项目
	 */
	public void changeFloatingTab(int position) {
		// Shows the popup even if it is already visible, then checks the item for the given page.
		if (sFloatingTabWindows != null) {
			sFloatingTabWindows.showFloatingTab();
			sFloatingTabWindows.checkedDataPresentationItem(position);
		}
	}

	/**
	 * 关闭浮动选单
	 */
	public static void dismissFloatingTab() {
		// Static, so it closes the popup shared by every instance. The field is cleared even when
		// it was already null.
		if (sFloatingTabWindows != null) {
			sFloatingTabWindows.dismiss();
		}
		sFloatingTabWindows = null;
	}

	/**
	 * 改变显示图表
	 * @param index 要显示index
	 */
	public void changeDataPage(int index) {
		// Skips the call when the pager is not bound yet, the index is negative or the page is
		// already current. The index is stored here and again by onPageSelected.
		if (sViewPager != null && index >= 0 && sCurrentPage != index) {
			Log.d("change page", String.valueOf(index));
			sViewPager.setCurrentItem(index);
			sCurrentPage = index;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.analysis_pager, container, false);
		findViews(view);
		setListeners();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Subclasses repopulate the pager on every start.
		setViewPagers();
	}

	/**
	 * 取得介面物件
	 * 
	 * @param view
	 *            介面物件
	 */
	private void findViews(View view) {
		mLayout = (LinearLayout) view.findViewById(R.id.ll_root);
		sViewPager = (ViewPagerVertical) view.findViewById(R.id.vp_analysis);
	}

	/**
	 * 设定介面物件事件
	 */
	private void setListeners() {
		sViewPager.setOnPageChangeListener(mViewPagerOnPageChangeListener);
	}

	/**
	 * 设定ViewPager内容，由子类实现
	 */
	protected abstract void setViewPagers();

	/**
	 * 取得Fragment名称
	 * 
	 * @param viewId
	 *            View Id
	 * @param index
	 *            Index
	 * @return name Fragment名称
	 */
	public String getFragmentName(int viewId, long index) {
		// Builds the tag that FragmentPagerAdapter gives its page fragments, so a page fragment
		// can be found with findFragmentByTag.
		return "android:switcher:" + viewId + ":" + index;
	}

	/**
	 * 离开本页
	 * 
	 * @param state
	 * @param param
	 */
	public void onBackPressed(final TDLinkEnum.LeavePageState state,
			final Object param) {
		// R.string.no sends the Tab case to the branch that pops the page and then switches tab.
		afterShowAlertDialog(state, R.string.no, param);
	}

	/**
	 * 回上层页面
	 * 
	 * @param state
	 * @param clickedId
	 * @param param
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state,
			int clickedId, Object param) {
		switch (state) {
		case Back:
			// Pops the parent's child manager, removing the top entry inside the parent and not
			// the parent itself.
			this.getParentFragment().getChildFragmentManager()
					.popBackStack();
			break;
		case Tab:
			MainActivity activity = (MainActivity) this.getActivity();
			TabHost tabHost = activity.getTabBar();
			if (tabHost != null) {
				// Cancel returns to the setting tab. Otherwise the page is popped and the tab
				// named by param is selected, so param must be non-null there.
				if (clickedId == R.string.cancel) {
					tabHost.setCurrentTabByTag("TAB_SETTING");
				} else {
					// 返回上一页后切换至指定tab
					this.getParentFragment().getChildFragmentManager()
							.popBackStack();
					tabHost.setCurrentTabByTag(param.toString());
				}
			}
			break;
		}
	}
}
