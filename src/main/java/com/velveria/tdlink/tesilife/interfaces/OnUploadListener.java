/*
 * Callbacks for the start and end of an upload, and a request to show an alert.
 */
package com.velveria.tdlink.tesilife.interfaces;

public interface OnUploadListener
{
	void onUploadStarted();

	void onUploadFinished();

	void onShowAlertDialog();
}
