/*
 * Forwards every scroll change of this horizontal scroll view to the one listener last set, if
 * any, after the base class has handled it, with the view itself as the source.
 */
package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.velveria.tdlink.tesilife.interfaces.ScrollViewListener;

/**
 * HorizontalScrollView that reports each scroll change to a ScrollViewListener.
 */
public class HScrollView extends HorizontalScrollView {

	private ScrollViewListener mScrollViewListener;

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		// Replaces any earlier listener; null stops the reports.
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
