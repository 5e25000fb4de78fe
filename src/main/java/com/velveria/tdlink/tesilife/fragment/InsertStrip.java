package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;

/**
 * The "insert a strip" prompt of the audio-jack measurement. MeasureObj shows it once the meter has
 * told its project code and dismisses it when the strip type arrives, on unplug or on an error.
 */
public class InsertStrip extends FullScreenDialogFragmentBase {

	public static InsertStrip newInstance() {
		return new InsertStrip();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored with a rebuilt screen, whose measuring session ended with the old one.
		if (savedInstanceState != null) dismissAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.insert_strip, container, false);
		((TextView) view.findViewById(R.id.tv_insert_strip)).setText(R.string.insert_strip);
		return view;
	}
}
