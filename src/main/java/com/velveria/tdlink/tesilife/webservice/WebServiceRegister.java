/*
 * Builds the XML text of one SOAP 1.2 call. getContent picks the namespace and group credentials
 * from the two site flags, fills a fixed envelope template with String.format, and escapes each
 * value placed inside an element. The constructor only stores its six arguments, and nothing is
 * sent here.
 */
package com.velveria.tdlink.tesilife.webservice;

import com.velveria.tdlink.tesilife.constant.WebServiceConst;

/**
 * SOAP 1.2 request of the DataInterchange method. The site set (99jko, Hong Kong, else Studio A)
 * picks the namespace and the group account; the function's IData XML goes in as escaped text.
 */
public class WebServiceRegister {

	private String ClientID;
	private String ClientPassword;
	private String FuncID;
	private String IData;
	private boolean Is99jko;
	private boolean IsHongKong;

	public WebServiceRegister(String clientID, String clientPassword, String funcID,
			String iData, boolean is99jko, boolean ishongkong) {
		ClientID = clientID;
		ClientPassword = clientPassword;
		FuncID = funcID;
		IData = iData;
		Is99jko = is99jko;
		IsHongKong = ishongkong;
	}

	public String getContent() {
		String namespace = WebServiceConst.NAMESPACE_STUDIO_A;
		String groupAccount = WebServiceConst.GROUP_ACCOUNT_STUDIO_A;
		String groupPassword = WebServiceConst.GROUP_PASSWORD_STUDIO_A;
		// Is99jko is checked first, so when both flags are true the 99jko set wins; with neither
		// flag true the Studio A values set above stay.
		if (Is99jko) {
			namespace = WebServiceConst.NAMESPACE_99jko;
			groupAccount = WebServiceConst.GROUP_ACCOUNT_99jko;
			groupPassword = WebServiceConst.GROUP_PASSWORD_99jko;
		} else if (IsHongKong) {
			namespace = WebServiceConst.NAMESPACE_HONG_KONG;
			groupAccount = WebServiceConst.GROUP_ACCOUNT_HONG_KONG;
			groupPassword = WebServiceConst.GROUP_PASSWORD_HONG_KONG;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		sb.append(" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append("<soap12:Body>");
			// Placeholders are filled in order: the method name and namespace here, then the eight
			// element values, then the method name again for the closing tag below.
			sb.append("<%s xmlns=\"%s\">");
				sb.append("<APAccount>%s</APAccount>");
				sb.append("<APPassword>%s</APPassword>");
				sb.append("<GroupAccount>%s</GroupAccount>");
				sb.append("<GroupPassword>%s</GroupPassword>");
				sb.append("<ClientID>%s</ClientID>");
				sb.append("<ClientPassword>%s</ClientPassword>");
				sb.append("<FuncID>%s</FuncID>");
				sb.append("<IData>%s</IData>");
			sb.append("</%s>");
		sb.append("</soap12:Body>");
		sb.append("</soap12:Envelope>");

		// The eleven arguments must match the eleven %s in the template in count and order; the
		// namespace and method name go in unescaped.
		return String.format(sb.toString(), WebServiceConst.METHOD_DATA_INTER_CHANGE, namespace,
				escape(WebServiceConst.AP_ACCOUNT), escape(WebServiceConst.AP_PASSWORD),
				escape(groupAccount), escape(groupPassword), escape(ClientID), escape(ClientPassword),
				escape(FuncID), escape(IData), WebServiceConst.METHOD_DATA_INTER_CHANGE);
	}

	private static String escape(String text) {
		// A null value becomes an empty element rather than the text "null".
		if (text == null) {
			return "";
		}
		// The ampersand is replaced first so the entities added after it are not escaped again;
		// for example a<b becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
