package com.velveria.tdlink.tesilife.vo;

/**
 * Adds a single double, mTM, to the shared record fields.
 */
public class TMRecordVO extends MedicalRecordVO{
	
	private double mTM;
	
	public double getTM() {
		return mTM;
	}
	
	public void setTM(double tm) {
		this.mTM = tm;
	}
	
}
