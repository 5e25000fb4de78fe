/*
 * Sends a SOAP request body to the data-interchange web service on an AsyncTask background thread
 * and reduces the reply to one string. The constructor builds the service URL from a base URL held
 * in shared preferences. doInBackground posts the content, then either parses the two-level XML
 * reply into "name=value;..." pairs or builds an "Error:TYPE[:code]" string, and keeps that result
 * in mResult. onPostExecute runs on the UI thread and hands mCalledID, mFuncID and mResult to the
 * listener. An instance can be executed only once, as with any AsyncTask.
 */
package com.velveria.tdlink.tesilife.webservice;

import android.content.Context;
import android.os.AsyncTask;

import com.velveria.tdlink.tesilife.interfaces.CallWebServiceListener;
import com.velveria.tdlink.tesilife.service.TeleHealthService;
import com.velveria.tdlink.tesilife.util.MySSLSocketFactory;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.io.BufferedInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CallWebService extends AsyncTask<String, Integer, String> {

	/**
	 * These tokens follow "Error:" in a failure result; WebServiceFunc compares the second
	 * colon-separated field against them.
	 */
	public final static String ERROR_CONNECTION_TIMEOUT = "ERROR_CONNECTION_TIMEOUT";
	public final static String ERROR_XML_PARSE = "ERROR_XML_PARSE";
	public final static String ERROR_RESPONSE_CODE = "ERROR_RESPONSE_CODE";
	public final static String ERROR_UNKNOW = "ERROR_UNKNOW";
	
	/**
	 * Socket read timeout in milliseconds, set as SO_TIMEOUT in doInBackground.
	 */
	private final int TIMEOUT = 10000;
	
	
	
	private final String mCalledID;
	private final String mFuncID;
	private final CallWebServiceListener mHandler;
	private final String mContent;
	private final String METHOD_NAME;
	private final String URL;
	/**
	 * Value delivered to the listener. It is set on every error path, but on success it is set
	 * only when at least one pair was built.
	 */
	private Object mResult;
	private boolean Is99jko;
	private boolean IsHongKong;
	
	
	
	public CallWebService(Context context, String calledID, String methodName, 
			String funcID, String content, CallWebServiceListener handler, boolean is99jko, boolean ishongkong) {

		// Defaults to "" when nothing is stored. Everything from "/DeliverData" onward is cut, so
		// a stored "base/DeliverData" becomes "base".
		String server_url = SharePreferencesUtils.getValueFromSharedPreferences(context, 
				"TEMP_TELEHEALTH_URL", "").toString();
		
		if (server_url.contains("/DeliverData")) {
			server_url = server_url.substring(0, server_url.indexOf("/DeliverData"));
		}
		
		mCalledID = calledID;
		mFuncID = funcID;
		mContent = content;
		METHOD_NAME = methodName;
		Is99jko = is99jko;
		IsHongKong = ishongkong;
		if (Is99jko) {
			URL = String.format("%s/WebService/WS_DataInterchangeService.asmx", server_url);
		} else if (IsHongKong) {
			URL = String.format("%s/WebService/WS_DataInterchangeService.asmx", server_url);
		} else {
			URL = String.format("%s/WebService/WS_DataInterchangeService.asmx", server_url);
		}
		
		mHandler = handler;
	}
	
	
	@Override
	protected String doInBackground(String... arg0) {
		
		String resultData = "";

		// The connection timeout is 120000 ms, two minutes; the 10 s TIMEOUT on the next lines
		// limits only reads.
		int timeoutConnection = 120000; 

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		

		// The method name becomes the op query parameter, giving for example
		// ".../WS_DataInterchangeService.asmx?op=DataInterchange".
		HttpPost httpPost = new HttpPost(String.format("%s?op=%s", URL, METHOD_NAME));
		ByteArrayEntity byteEntityFile = new ByteArrayEntity(mContent.getBytes());
		
		byteEntityFile.setContentType("application/soap+xml;charset=utf-8");
		httpPost.setEntity(byteEntityFile);
		// Both return paths below shut this client's connection manager down.
		HttpClient httpclient = MySSLSocketFactory.createMyHttpClient(httpParameters);

		HttpResponse response;
		String responseResultCode;
		try {
			response = httpclient.execute(httpPost);
			responseResultCode = "";
			
			// An entity of unknown length (-1) or of length 0 skips this block, which leaves
			// responseResultCode empty.
			if (response.getEntity().getContentLength() > 0 && response.getEntity().getContentLength() <= 4) {
				// A body of at most 4 bytes is read as a result code
				BufferedInputStream buffer = new BufferedInputStream(
						response.getEntity().getContent());
				ByteArrayBuffer baf = new ByteArrayBuffer(4);
				int current = 0;
				while ((current = buffer.read()) != -1) {
					baf.append((byte) current);
				}
				responseResultCode = new String(baf.toByteArray());
			}
		} catch (Exception exception) {
			// Any exception while executing or reading is reported as ERROR_CONNECTION_TIMEOUT,
			// not only a timeout.
			resultData = String.format("%s:%s", "Error", ERROR_CONNECTION_TIMEOUT);
			mResult = resultData;
			httpclient.getConnectionManager().shutdown();
			return resultData;
		}
			
		// TeleHealthService decides success from the HTTP status and any short result code.
		if (TeleHealthService.isUploadSuccessful(response.getStatusLine().getStatusCode(), responseResultCode)) {
			try {
				// The reply is parsed twice. The text of the first child of the first
				// DataInterchangeResult element is itself an XML document, and it is parsed again
				// below.
				String xmlString = EntityUtils.toString(response.getEntity());
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlString));
				Document doc = db.parse(inStream);
				String innerXml = doc.getElementsByTagName("DataInterchangeResult").item(0).getChildNodes().item(0).getNodeValue();

				dbf = DocumentBuilderFactory.newInstance();
				db = dbf.newDocumentBuilder();
				inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(innerXml));
				doc = db.parse(inStream);
				
				doc.getElementsByTagName("AddNewResult");
				
				// Each child of the first AddNewResult element adds "name=value;", taken from its
				// node name and its first child's text. For example, children ReCode=0 and
				// ReMsg=OK give "ReCode=0;ReMsg=OK;". A missing element throws and becomes
				// ERROR_XML_PARSE.
				for (int i = 0; i < doc.getElementsByTagName("AddNewResult").item(0).getChildNodes().getLength(); i++) {
					String item = doc.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getNodeName();
					String value = doc.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					resultData +=  String.format("%s=%s;", item, value);
				}
				
				if (resultData.endsWith(";")) {
					// Drops the final separator, so "ReCode=0;ReMsg=OK;" becomes
					// "ReCode=0;ReMsg=OK".
					resultData = resultData.substring(0, resultData.length() - 1);
					mResult = resultData;
				}
					
			} catch (Exception exception) {
				resultData = String.format("%s:%s", "Error", ERROR_XML_PARSE);
				mResult = resultData;
			}
		} else {
			// A short body code takes precedence over the status. With no short body, status 500
			// gives "Error:ERROR_RESPONSE_CODE:500".
			if (responseResultCode.length() > 0) {
				resultData = String.format("%s:%s:%s", "Error", ERROR_RESPONSE_CODE, responseResultCode);
			} else {
				resultData = String.format("%s:%s:%s", "Error", ERROR_RESPONSE_CODE, response.getStatusLine().getStatusCode());
			}
			mResult = resultData;
		}

		httpclient.getConnectionManager().shutdown();
		return resultData;
	}
	

	
	@Override
	protected void onProgressUpdate(Integer... values) {
	    if (mHandler != null) {
	    	mHandler.onProgressUpdate(mCalledID, mFuncID, values);
	    }

	}
	
	@Override
	protected void onPostExecute(String result) {
	    if (mHandler != null) {
	    	// Passes mResult, not result. The two differ only when no pairs were built: result is
	    	// then "" while mResult is null.
	    	mHandler.onPostExecute(mCalledID, mFuncID, mResult);
	    }

	}

}
