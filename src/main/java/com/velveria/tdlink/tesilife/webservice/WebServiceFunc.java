/*
 * Starts CallWebService requests for three DataInterchange functions and turns each result into a
 * WebServiceFuncListener callback. The three starter methods differ only in function ID: A0001,
 * A0005 or A0002. onPostExecute routes an "Error:" string to an error callback. Otherwise it pulls
 * ReCode, ReMsg, Caregiver and CName out of the "name=value;" string and calls the callback for
 * the matching function ID.
 */
package com.velveria.tdlink.tesilife.webservice;

import android.content.Context;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.interfaces.CallWebServiceListener;
import com.velveria.tdlink.tesilife.interfaces.WebServiceFuncListener;

public class WebServiceFunc implements CallWebServiceListener{

	private final Context mContext;
	private WebServiceFuncListener mWebServiceFuncHandler;
	private WebServiceRegister mNewAccount;


	public WebServiceFunc(Context context, WebServiceFuncListener webServiceEvent){
		mContext = context;
		mWebServiceFuncHandler = webServiceEvent;
	}
	
	@Override
	public void onProgressUpdate(String calledID, String funcID,
			Integer... values) {
	}

	@Override
	public void onPostExecute(String calledID, String funcID, Object result) {
		// A null result, where the reply held no pairs, ends without any callback.
		if (result != null) {
			if (result.toString().startsWith("Error:")) {
				String resultData = result.toString();
				if (resultData.startsWith("Error:")) {
					// "Error:ERROR_RESPONSE_CODE:404" splits to
					// ["Error","ERROR_RESPONSE_CODE","404"]. results[2] is read with
					// Integer.valueOf, so it must be a decimal number.
					String[] results = resultData.split(":");
					String err_type =  results[1];
					
					mContext.getString(R.string.callwebservice_unknow);
					if (err_type.equals(CallWebService.ERROR_CONNECTION_TIMEOUT)) {
						mWebServiceFuncHandler.onErrorConnectionTimeout();
					} else if (err_type.equals(CallWebService.ERROR_XML_PARSE)) {
						mWebServiceFuncHandler.onErrorXmlParse();
					} else if (err_type.equals(CallWebService.ERROR_RESPONSE_CODE)) {
						mWebServiceFuncHandler.onErrorResponseCode(Integer.valueOf(results[2]));
					} else {
						mWebServiceFuncHandler.onErrorUnknow();
					}
					return;
				}
			}
			
			// Only results from the ID_DATA_INTER_CHANGE caller are decoded. A field absent from
			// the reply stays "".
			if (calledID.equals("ID_DATA_INTER_CHANGE") && 
					mWebServiceFuncHandler != null) {
				String[] results = result.toString().split(";");
				String[] values = {"", "", "", ""};
				
				for(int i = 0; i < results.length; i++) {
					// Each whole "name=value" pair is tested with contains, and the value is the
					// text after the first '='; "ReMsg=OK" sets values[1] to "OK". The tests run
					// in order, so an earlier name wins.
					if (results[i].contains("ReCode")) {
						values[0] = results[i].substring(results[i].indexOf('=') + 1);
					} else if (results[i].contains("ReMsg")) {
						values[1] = results[i].substring(results[i].indexOf('=') + 1);
					} else if (results[i].contains("Caregiver")) {
						values[2] = results[i].substring(results[i].indexOf('=') + 1);
					} else if (results[i].contains("CName")) {
						values[3] = results[i].substring(results[i].indexOf('=') + 1);
					}
					
				}
				
				// Any other function ID produces no callback.
				if (funcID.equals("A0001")) {
					mWebServiceFuncHandler.onAfterNewAccount(values[0], values[1], values[2], values[3]);
				} else if (funcID.equals("A0005")) {
					mWebServiceFuncHandler.onAfterCaregiver(values[0], values[1], values[2], values[3]);
				} else if (funcID.equals("A0002")) {
					mWebServiceFuncHandler.onAfterAddMeter(values[0], values[1], values[2], values[3]);
				}
				
			}
		}
	}

	/**
	 * A new task is built on each call because an AsyncTask runs once. The reply comes back later
	 * through this object's onPostExecute.
	 */
	public void newAccountFunc(String content, boolean is99jko, boolean ishongkong) {
		CallWebService client = new CallWebService(mContext, 
                "ID_DATA_INTER_CHANGE", 
                "DataInterchange",
                "A0001", content, this, is99jko, ishongkong);
		client.execute();
	}
	
	public void caregiverFunc(String content, boolean is99jko, boolean ishongkong) {
        CallWebService client = new CallWebService(mContext, 
                "ID_DATA_INTER_CHANGE", 
                "DataInterchange", 
                "A0005", content, this, is99jko, ishongkong);
        client.execute();
	}
	
	public void addMeterFunc(String content, boolean is99jko, boolean ishongkong) {
        CallWebService client = new CallWebService(mContext, 
                "ID_DATA_INTER_CHANGE", 
                "DataInterchange", 
                "A0002", content, this, is99jko, ishongkong);
        client.execute();
	}

}
