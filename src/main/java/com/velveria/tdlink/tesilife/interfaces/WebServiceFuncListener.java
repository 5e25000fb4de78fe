/*
 * Result callbacks for new-account, caregiver and add-meter requests, each given the ercObj,
 * level, message and method strings. Separate callbacks cover XML parse errors, connection
 * timeouts, unknown errors and a bad response code.
 */
package com.velveria.tdlink.tesilife.interfaces;

public interface WebServiceFuncListener
{
	public abstract void onAfterNewAccount(String ercObj, String level, String message, String method);

	public abstract void onAfterCaregiver(String ercObj, String level, String message, String method);

	public abstract void onAfterAddMeter(String ercObj, String level, String message, String method);

	public abstract void onErrorXmlParse();

	public abstract void onErrorConnectionTimeout();

	public abstract void onErrorUnknow();

	public abstract void onErrorResponseCode(int responseCode);
}
