/*
 * Holds the nested onResult callback, which reports a dialog's string result and the needReLoad
 * flag.
 */
package com.velveria.tdlink.tesilife.interfaces;

import android.support.v4.app.DialogFragment;

public interface InitDialogListener
{
	public interface onResult
	{
		public abstract void onFinish(DialogFragment dialog, String result, boolean needReLoad);
	}
}
