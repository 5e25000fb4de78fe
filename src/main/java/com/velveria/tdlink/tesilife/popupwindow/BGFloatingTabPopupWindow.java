/*
 * Floating statistics/trend tab whose selection changes the data page of the BGAnalysisPager
 * inside the analysis tab fragment.
 */
package com.velveria.tdlink.tesilife.popupwindow;

import android.app.Activity;
import android.view.View;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.fragment.AnalysisStackFragment;
import com.velveria.tdlink.tesilife.fragment.BGAnalysisPager;

public class BGFloatingTabPopupWindow extends BaseFloatingTabPopupWindow {

	public BGFloatingTabPopupWindow(View anchor, Activity activity) {
		super(anchor, activity);
	}

	@Override
	protected void onCheckChangedProc(int idx) {
		// Finds the analysis tab by tag, then the pager in that tab's child manager; if either is
		// missing, the selection is dropped. The cast requires mActivity to be a MainActivity.
		AnalysisStackFragment frag = (AnalysisStackFragment) ((MainActivity) mActivity).getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS");
		if (frag != null) {
			BGAnalysisPager sub_frag = (BGAnalysisPager) frag.getChildFragmentManager().findFragmentByTag(BGAnalysisPager.TAG);
			if(sub_frag != null) {
				sub_frag.changeDataPage(idx);
			}		
		}
	}

}
