/*
 * Base for floating tabs holding two radio buttons. onCreate inflates the radio group and sets it
 * as content. A check change is mapped to an index and passed to the subclass, and
 * checkedDataPresentationItem maps an index back to a button.
 */
package com.velveria.tdlink.tesilife.popupwindow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.velveria.tdlink.tesilife.R;

public abstract class BaseFloatingTabPopupWindow extends BetterPopupWindow implements RadioGroup.OnCheckedChangeListener  {
	protected Activity mActivity;
	private RadioGroup mRG;
	
	public BaseFloatingTabPopupWindow(View anchor, Activity activity) {
		super(anchor);
		mActivity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the two known buttons maps to index 0.
		int idx = 0;
		switch (checkedId) {
		case R.id.rb_statistics:
			idx = 0;
			break;
		case R.id.rb_trend:
			idx = 1;
			break;
		}

		onCheckChangedProc(idx);
	}

	protected abstract void onCheckChangedProc(int idx);
	
	public void checkedDataPresentationItem(int index) {
		if (isShowing()) {
			// Acts only while the popup is showing; an index other than 0 or 1 leaves id at 0 and
			// passes that to check.
			int id = 0;
			switch (index) {
			case 0:
				id = R.id.rb_statistics;
				break;
			case 1:
				id = R.id.rb_trend;
				break;
			}
			mRG.check(id);
		}
	}
	
	private void findViews() {
		mRG = (RadioGroup) LayoutInflater.from(mAnchor.getContext()).inflate(R.layout.floating_tab, null);
	}
	
	private void setListeners() {
		mRG.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onCreate() {
		findViews();
		setListeners();
		setContentView(mRG);
	}
}
