/*
 * Builds the AddNewData XML request that adds a mapping of type "P" between UMapping and LMapping
 * for an account. Every field is escaped with WebServiceIDataNewAccount.escapeXml.
 */
package com.velveria.tdlink.tesilife.webservice;

public class WebServiceIDataCaregiver {
	public String Account;
	public String Password;
	public String MappingDataClientID;
	public String UMapping;
	public String LMapping;
	
	public WebServiceIDataCaregiver(String account, String password, 
			String mappingDataClientID, String uMapping, String lMapping) {
		Account = account;
		Password = password;
		MappingDataClientID = mappingDataClientID;
		UMapping = uMapping;
		LMapping = lMapping;
	}
	
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<AddNewData>");
			sb.append("<Account>%s</Account>");
			sb.append("<Password>%s</Password>");
			sb.append("<ACase>");
				sb.append("<MappingData MappingType = \"P\" MappingDataClientID = \"%s\">");
				sb.append("<UMapping>%s</UMapping>");
				sb.append("<LMapping>%s</LMapping>");
				sb.append("</MappingData>");
			sb.append("</ACase>");
		sb.append("</AddNewData>");
		
		// The five placeholders fill in order: account, password, the MappingDataClientID
		// attribute, UMapping, then LMapping. A null field comes out as the text "null", because
		// escapeXml returns null and %s formats it that way.
		String result = String.format(sb.toString(), WebServiceIDataNewAccount.escapeXml(Account),
				WebServiceIDataNewAccount.escapeXml(Password),
				WebServiceIDataNewAccount.escapeXml(MappingDataClientID),
				WebServiceIDataNewAccount.escapeXml(UMapping), WebServiceIDataNewAccount.escapeXml(LMapping));
		return result;
	}
}
