package com.velveria.tdlink.tesilife.widget.wheel.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items show a text. Each item is the layout itemResource with the text put
 * into its TextView itemTextResource; itemResource 0 gives a plain TextView, and itemTextResource
 * 0 means the item view is itself the TextView.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private Context context;
	private int itemResource;
	private int itemTextResource;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (itemResource == 0) {
				TextView text = new TextView(context);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				text.setGravity(Gravity.CENTER);
				text.setPadding(0, 8, 0, 8);
				view = text;
			} else {
				view = LayoutInflater.from(context).inflate(itemResource, parent, false);
			}
		}
		TextView text = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
		text.setText(getItemText(index));
		return view;
	}

	protected abstract CharSequence getItemText(int index);
}
