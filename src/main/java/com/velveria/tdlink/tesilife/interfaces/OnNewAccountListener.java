/*
 * Back and create callbacks; onCreate receives the account fields, a long birthday and the
 * disclaimer flag.
 */
package com.velveria.tdlink.tesilife.interfaces;

/**
 * 帳號建立/登入 畫面 接口
 * */
public interface OnNewAccountListener
{
	void onBack();

	void onCreate(String account, String email, long birthday, String password, boolean isAgreeDiclamer);

}
