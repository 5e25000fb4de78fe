package com.velveria.tdlink.tesilife.popupwindow;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.fragment.AnalysisFragment;
import com.velveria.tdlink.tesilife.fragment.HBA1CPager;

public class HBA1CFloatingTabPopupWindow extends BaseFloatingTabPopupWindow {

	public HBA1CFloatingTabPopupWindow(View anchor, Activity activity) {
		super(anchor, activity);
	}

	@Override
	protected void onCheckChangedProc(int idx) {
		// Walks AnalysisStackFragment (the analysis tab), then its child AnalysisFragment, then HBA1CPager in that
		// fragment's own manager. If any step is missing, the page change is skipped.
		Fragment frag = ((MainActivity) mActivity).getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS");
		if (frag != null) {
			frag = frag.getChildFragmentManager().findFragmentByTag(AnalysisFragment.TAG);
			if(frag != null) {
				frag = frag.getFragmentManager().findFragmentByTag(HBA1CPager.TAG);
				if(frag != null) {
					HBA1CPager sub_frag = (HBA1CPager) frag;
					sub_frag.changeDataPage(idx);
				}
			}
		}
	}
}
