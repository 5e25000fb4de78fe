/*
 * Callbacks that report a named web-service call's progress, then its final result and error
 * message.
 */
package com.velveria.tdlink.tesilife.interfaces;

public interface CallWebServiceListener
{
	public abstract void onProgressUpdate(String serviceName, String errorMsg,  Integer... overview);

	public abstract void onPostExecute(String serviceName, String errorMsg, Object parameter);
}
