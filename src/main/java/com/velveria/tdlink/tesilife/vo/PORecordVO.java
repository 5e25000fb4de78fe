/*
 * Adds two integer values, mPO and mPulse, to the shared fields of MedicalRecordVO.
 */
package com.velveria.tdlink.tesilife.vo;

public class PORecordVO extends MedicalRecordVO {
	private int mPO;
	private int mPulse;

	public int getPO() {
		return mPO;
	}
	public int getPulse() {
		return mPulse;
	}
	public void setPO(int po) {
		this.mPO = po;
	}
	public void setPulse(int pulse) {
		this.mPulse = pulse;
	}
	
}
