/*
 * Builds the AddNewData XML request that creates a case with login, birthday, sex, e-mail and
 * daily routine times. It also provides escapeXml, which the other request builders call. The two
 * flags choose the PSAID code and the PRaceNo content, while elements such as PName and PHeight
 * are always sent empty.
 */
package com.velveria.tdlink.tesilife.webservice;

public class WebServiceIDataNewAccount {
	public String Account;
	public String Password;
	public String PID;
	public String PAcct;
	public String PPwd;
	public String PBirthday;
	public String PSex;
	public String PEMail;
	public String PTGetUp;
	public String PTBreakfast;
	public String PTLunch;
	public String PTDinner;
	public String PTSleep;
	private boolean Is99jko;
	private boolean IsHongKong;
	
	public WebServiceIDataNewAccount(String account, String password, 
			String pID, String pAcct, String pPwd, String pBirthday, 
			String pSex, String pEMail, String pTGetUp, 
			String pTBreakfast, String pTLunch, String pTDinner, 
			String pTSleep, boolean is99jko, boolean ishongkong) {
		Account = account;
		Password = password;
		PID = pID;
		PAcct = pAcct;
		PPwd = pPwd;
		PBirthday = pBirthday;
		PSex = pSex;
		PEMail = pEMail;
		PTGetUp = pTGetUp;
		PTBreakfast = pTBreakfast;
		PTLunch = pTLunch;
		PTDinner = pTDinner;
		PTSleep = pTSleep;
		Is99jko = is99jko;
		IsHongKong = ishongkong;
	}
	
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<AddNewData>");
			sb.append("<Account>%s</Account>");
			sb.append("<Password>%s</Password>");
			sb.append("<ACase>");
				sb.append("<Case>");
				sb.append("<PID>%s</PID>");
				sb.append("<PAcct>%s</PAcct>");
				sb.append("<PPwd>%s</PPwd>");
				// Is99jko wins when both flags are true; when neither is set, the code is E23.
				if (Is99jko) {
					sb.append("<PSAID>E01</PSAID>");	
				} else if (IsHongKong) {	
					sb.append("<PSAID>E26</PSAID>");	
				} else {
					sb.append("<PSAID>E23</PSAID>");
				}
				sb.append("<PTZ></PTZ>");
				sb.append("<PName></PName>");
				sb.append("<PBirthday>%s</PBirthday>");
				sb.append("<PSex>%s</PSex>");
				sb.append("<PHeight></PHeight>");
				sb.append("<PWeight></PWeight>");
				sb.append("<PTel1></PTel1>");
				sb.append("<PTel2></PTel2>");
				sb.append("<PEMail>%s</PEMail>");

				sb.append("<PTGetUp>%s</PTGetUp>");
				sb.append("<PTBreakfast>%s</PTBreakfast>");
				sb.append("<PTLunch>%s</PTLunch>");
				sb.append("<PTDinner>%s</PTDinner>");
				sb.append("<PTSleep>%s</PTSleep>");

				sb.append("<PAddr></PAddr>");

				// Only the default branch writes 0 inside PRaceNo; the other two branches leave it
				// empty.
				if (Is99jko) {
					sb.append("<PRaceNo RaceNote=\"\"></PRaceNo>");
				} else if (IsHongKong) {
					sb.append("<PRaceNo RaceNote=\"\"></PRaceNo>");
				} else {
					sb.append("<PRaceNo RaceNote=\"\">0</PRaceNo>");
				}
				sb.append("</Case>");
			sb.append("</ACase>");
		sb.append("</AddNewData>");
		
		// Thirteen %s placeholders are filled in template order, Account through PTSleep. The
		// PSAID and PRaceNo text contains no placeholders, so it does not shift that order.
		String result = String.format(sb.toString(), escapeXml(Account), escapeXml(Password), 
				escapeXml(PID), escapeXml(PAcct), escapeXml(PPwd), escapeXml(PBirthday), escapeXml(PSex), escapeXml(PEMail),
				escapeXml(PTGetUp), escapeXml(PTBreakfast), escapeXml(PTLunch), escapeXml(PTDinner), escapeXml(PTSleep));
		return result;
	}

	/**
	 * "&" is replaced first so that entities made by later replacements are not escaped again;
	 * "a<b&c" becomes "a&lt;b&amp;c". Null passes through unchanged.
	 */
	static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
