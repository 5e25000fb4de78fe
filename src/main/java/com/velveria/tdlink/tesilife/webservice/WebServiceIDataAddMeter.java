/*
 * Builds the AddNewData XML request that registers one meter under a case, for use as
 * CallWebService content. The inner Meter block is formatted first and stored in CaseMeterData.
 * The outer template then fills in the escaped account, password and PID, and inserts that block
 * unescaped as element content.
 */
package com.velveria.tdlink.tesilife.webservice;

import com.velveria.tdlink.tesilife.model.MeterProfile;

public class WebServiceIDataAddMeter {

	public String Account;
	public String Password;
	public String PID;
	public MeterProfile MeterProfile;
	public int Extension;
	public String CaseMeterData;
	
	
	public WebServiceIDataAddMeter(String account, String password, 
			String pID, MeterProfile meterProfile, int extension) {
		Account = account;
		Password = password;
		PID = pID;
		MeterProfile = meterProfile;
		Extension = extension;
	}

	
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<AddNewData>");
			sb.append("<Account>%s</Account>");
			sb.append("<Password>%s</Password>");
			sb.append("<ACase>");
				sb.append("<CaseMeterData PID=\"%s\">%s</CaseMeterData>");
			sb.append("</ACase>");
		sb.append("</AddNewData>");
		
		StringBuilder sbCaseMeterData = new StringBuilder();
		sbCaseMeterData.append("<Meter>");
			// The device type gets a "TD" prefix. The extension is sent one-based, so an Extension
			// of 0 becomes MeterExID 1.
			sbCaseMeterData.append("<MeterType>TD%s</MeterType>");
			sbCaseMeterData.append("<MeterExID>%d</MeterExID>");
			sbCaseMeterData.append("<MeterID>%s</MeterID>");
			sbCaseMeterData.append("<GatewayID>1122334455667788</GatewayID>");
		sbCaseMeterData.append("</Meter>");
		
		CaseMeterData = String.format(sbCaseMeterData.toString()
				, MeterProfile.getDeviceType(), Extension + 1, MeterProfile.getDeviceId());
		
		// Placeholders fill in order: Account, Password, the PID attribute, then the Meter block.
		// The block is not escaped, so it stays markup.
		String result = String.format(sb.toString(), WebServiceIDataNewAccount.escapeXml(Account),
				WebServiceIDataNewAccount.escapeXml(Password), WebServiceIDataNewAccount.escapeXml(PID),
				CaseMeterData);
		return result;
	}
}
