package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The profile's horizontal height ruler: the same scroll view as HScrollView, under the name
 * the profile layout uses.
 */
public class HeightPickerScrollView extends HScrollView {

	public HeightPickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
