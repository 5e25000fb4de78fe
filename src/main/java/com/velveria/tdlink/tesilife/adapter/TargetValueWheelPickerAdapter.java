/*
 * Supplies a number wheel from three ints fixed at construction: the wheel asks getItemsCount for
 * its length and getItemText for each row, which turns index i into min + i × interval.
 */
package com.velveria.tdlink.tesilife.adapter;

import android.content.Context;

import com.velveria.tdlink.tesilife.widget.wheel.adapter.AbstractWheelTextAdapter;

/**
 * Wheel of the numbers min, min + interval, ... up to max.
 */
public class TargetValueWheelPickerAdapter extends AbstractWheelTextAdapter {

	private final int mMinValue;
	private final int mMaxValue;
	private final int mInterval;

	public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval) {
		super(context, 0, 0);
		mMinValue = minValue;
		mMaxValue = maxValue;
		mInterval = interval;
	}

	public int getItemValue(int index) {
		return mMinValue + index * mInterval;
	}

	@Override
	public int getItemsCount() {
		// Integer division drops a partial last step: 70 to 185 by 10 gives 115 / 10 + 1 = 12
		// items, the last one 180.
		return (mMaxValue - mMinValue) / mInterval + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return String.valueOf(getItemValue(index));
	}
}
