/*
 * Back and register callbacks; onRegister passes the credentials, the chosen MeterProfile and an
 * int session.
 */
package com.velveria.tdlink.tesilife.interfaces;

import com.velveria.tdlink.tesilife.model.MeterProfile;

/**
 * 註冊/登入畫面 接口
 * */
public interface OnRegisterListener
{
	void onBack();

	void onRegister(String account, String password, MeterProfile meter, int session);

}
