package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.tesilife.R;

/**
 * Dialog base without title and window frame; subclasses size and draw their own root.
 */
public class NoFrameDialogFragmetBase extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_NoBorderDialog);
	}

}
