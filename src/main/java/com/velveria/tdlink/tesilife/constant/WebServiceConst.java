/*
 * Fixed strings for calling a web service: function codes, then three groups of namespace, service
 * path, group account and group password, then an id, a method name, a caregiver string and a
 * separate AP account and password. Every group uses the same service path. The second and third
 * groups also share one namespace, so in those two only the account and password differ.
 */
package com.velveria.tdlink.tesilife.constant;

/**
* Web Service Constants
*/
public class WebServiceConst {
	/**
	* 新增帳號(A0001)
	*/
	public static final String NEW_ACCOUNT_FUNC = "A0001";
	
	/**
	 * 新增血糖機(A0002)
	 */
	public static final String ADD_METER_FUNC = "A0002";
	
	/**
	* 監護人註冊(A0005)
	*/
	public static final String CAREGIVER_FUNC = "A0005";
	
	/**
	* 第一組網頁端的 web service参數
	*/
	public static final String NAMESPACE_99jko = "http://care.partner-one.example/";
	/**
	 * This path is the same text in all three groups.
	 */
	public static final String URL_EXTRA_99jko = "/WebService/WS_DataInterchangeService.asmx";
	public static final String GROUP_ACCOUNT_99jko = "group-account-one";
	public static final String GROUP_PASSWORD_99jko = "YOUR_GROUP_PASSWORD_ONE";
	
	/**
	 * 第二組網頁端的 web service参數
	 */
	public static final String NAMESPACE_STUDIO_A = "http://www.vendor-care.example/";
	public static final String URL_EXTRA_STUDIO_A = "/WebService/WS_DataInterchangeService.asmx";
	public static final String GROUP_ACCOUNT_STUDIO_A = "group-account-two";
	public static final String GROUP_PASSWORD_STUDIO_A = "YOUR_GROUP_PASSWORD_TWO";
	
	/**
	 * Hong Kong 網頁端的 web service参數
	 */
	public static final String NAMESPACE_HONG_KONG = "http://www.vendor-care.example/";
	/**
	 * Same namespace value as the second group.
	 */
	public static final String URL_EXTRA_HONG_KONG = "/WebService/WS_DataInterchangeService.asmx";
	public static final String GROUP_ACCOUNT_HONG_KONG = "group-account-three";
	public static final String GROUP_PASSWORD_HONG_KONG = "YOUR_GROUP_PASSWORD_THREE";
	
	public static final String ID_DATA_INTER_CHANGE = "ID_DATA_INTER_CHANGE";
	
	public static final String METHOD_DATA_INTER_CHANGE = "DataInterchange";
	public static final String CAREGIVER_01 = "Caregiver01";
	
	/**
	 * AP account and password
	 */
	public static final String AP_ACCOUNT = "ap-account";
	/**
	 * A credential pair kept apart from the three group pairs above.
	 */
	public static final String AP_PASSWORD = "YOUR_AP_PASSWORD";
	
}
