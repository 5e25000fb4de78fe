/*
 * Builds a two-page vertical analysis pager for blood glucose records on top of BaseAnalysisPager,
 * and adds a BG floating tab popup once the inherited view exists. setViewPagers installs an
 * adapter with a statistics fragment at position 0 and a trend fragment at position 1. Each
 * fragment is created on first request and kept in a field, so later requests reuse it.
 * selectTrendFrag moves the floating tab to index 1 and, if the trend fragment exists, asks it to
 * select its overview.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapterVertical;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.popupwindow.BGFloatingTabPopupWindow;

public class BGAnalysisPager extends BaseAnalysisPager {

    public static String TAG = BGAnalysisPager.class.getSimpleName();

    private PagerAdapter mPagerAdapter;
    private BGStatisticsFragment mFrag1;
    private BGTrendFragment mFrag2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sFloatingTabWindows = new BGFloatingTabPopupWindow(mLayout, getActivity());
        return view;
    }

    @Override
    protected void setViewPagers() {
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        sViewPager.setAdapter(mPagerAdapter);
        sViewPager.setCurrentItem(0);
        // Keeps the inherited page index in step with the item set just above.
        sCurrentPage = 0;
    }

    public static BGAnalysisPager newInstance() {
        return new BGAnalysisPager();
    }

    public void selectTrendFrag() {
        changeFloatingTab(1);
        // mFrag2 is set only after the adapter has been asked for position 1, so before that only
        // the tab changes.
        if (mFrag2 != null) {
            mFrag2.selectOverView();
        }
    }

    private class PagerAdapter extends FragmentPagerAdapterVertical {

        private final static String TAG = "PagerAdapter";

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
            // Any position other than 0 or 1 returns null; getCount of 2 keeps the pager from
            // asking for one.
            Fragment f = null;
            switch (position) {
                case 0:
                    if (mFrag1 == null) mFrag1 = BGStatisticsFragment.newInstance();
                    f = mFrag1;
                    break;
                case 1:
                    if (mFrag2 == null) mFrag2 = BGTrendFragment.newInstance();
                    f = mFrag2;
                    break;
            }
            return f;
        }
    }
}
