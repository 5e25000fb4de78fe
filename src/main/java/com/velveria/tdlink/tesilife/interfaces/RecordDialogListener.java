package com.velveria.tdlink.tesilife.interfaces;

/**
 * 血糖紀錄新增後 對話窗 接口
 * */
public interface RecordDialogListener
{
	/**
	 * Called when the dialog shown after a new glucose record is added stops.
	 */
	public void onStop();
}
