package com.velveria.tdlink.tesilife.fragment;

import android.support.v4.app.DialogFragment;

/**
 * The manual Bluetooth import choice. view/ListViewDialog lists the paired meters; the activity
 * that hosts it imports from the meter chosen.
 */
public class ManualImportDialogFragment extends DialogFragment {

	public static interface OnManualImportClickListener {
		public void OnManualImportClicked(String macAddress);
	}
}
