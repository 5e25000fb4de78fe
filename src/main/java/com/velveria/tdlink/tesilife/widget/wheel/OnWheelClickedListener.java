package com.velveria.tdlink.tesilife.widget.wheel;

/**
 * Told when the user taps an item of the wheel, the centre one included.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
