package com.velveria.tdlink.tesilife.widget.wheel.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Items of a WheelView: how many there are and the view of each.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
