/*
 * Callbacks for the start and end of an import and an alert request, plus a getter for the
 * AndroidBluetoothConnection.
 */
package com.velveria.tdlink.tesilife.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnImportListener
{
	void onImportStarted();

	void onImportFinished();

	void onShowAlertDialog();

	AndroidBluetoothConnection getMeterConnection();
}
