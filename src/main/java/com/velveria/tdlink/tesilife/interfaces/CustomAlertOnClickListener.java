/*
 * Click callback that passes both the dialog and the clicked view.
 */
package com.velveria.tdlink.tesilife.interfaces;

import android.app.Dialog;
import android.view.View;

public interface CustomAlertOnClickListener
{
	public void onClick(Dialog dialog, View v);
}
