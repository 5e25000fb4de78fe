/*
 * Hosts the HbA1c analysis as a vertically paged view with a summary page (HBA1CFragment) and a
 * trend page (HBA1CTrendFragment). onCreateView lets the base class build the view, then installs
 * a floating tab popup over mLayout. setViewPagers attaches the adapter to the shared sViewPager
 * and resets it to the first page.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapterVertical;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.popupwindow.HBA1CFloatingTabPopupWindow;

public class HBA1CPager extends BaseAnalysisPager {
	public static String TAG = "HBA1CPager";

	private PagerAdapter mPagerAdapter;

	public static HBA1CPager newInstance() {
		HBA1CPager pager = new HBA1CPager();

		return pager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		sFloatingTabWindows = new HBA1CFloatingTabPopupWindow(mLayout, getActivity());

		return view;
	}

	@Override
	protected void setViewPagers() {

		// The child fragment manager is used because the pages are nested inside this fragment.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		sViewPager.setAdapter(mPagerAdapter);
		sViewPager.setCurrentItem(0);

		// sCurrentPage is kept in step with the page selected just above.
		sCurrentPage = 0;
	}

	/**
	 * getItem returns null for any position other than 0 or 1, but getCount limits the pager to
	 * those two.
	 */
	private class PagerAdapter extends FragmentPagerAdapterVertical {
		private static final String TAG = "PagerAdapter";
		private int mPages = 2;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPages;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position) {
			case 0: fragment = HBA1CFragment.newInstance(); break;
			case 1: fragment = HBA1CTrendFragment.newInstance(); break;
			}
			return fragment;
		}
	}

}
