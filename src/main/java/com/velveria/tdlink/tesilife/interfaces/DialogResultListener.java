/*
 * Callback a finished DialogFragment uses to hand back a result code and values.
 */
package com.velveria.tdlink.tesilife.interfaces;

import android.support.v4.app.DialogFragment;

public interface DialogResultListener
{
	public abstract void onFinish(DialogFragment dialog, int resultCode, Object... result);
}
