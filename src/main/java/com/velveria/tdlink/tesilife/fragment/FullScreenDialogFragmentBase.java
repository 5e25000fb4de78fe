/*
 * Base dialog fragment whose onCreate applies a no-title style with a full-screen theme, so
 * subclasses get that look without setting it.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.tesilife.R;

public class FullScreenDialogFragmentBase extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設為無標題的樣式
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
	}

}
