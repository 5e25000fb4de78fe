/*
 * Abstract base for the record classes here, holding the measure date, record id, status,
 * extension id, data system id and content text. Subclasses add only their own measured values.
 */
package com.velveria.tdlink.tesilife.vo;

import java.util.Date;

public abstract class MedicalRecordVO {
	/**
	 * The Date is stored and returned by reference, so changing it from outside changes this
	 * record.
	 */
	private Date mMeasureDate;
	private int mMedicalRecordId;
	private int mRecStatus;
	private int mExtensionId;
	private String mDataSysId;
	private String mContent;
	
	public Date getMeasureDate() {
		return mMeasureDate;
	}
	public int getMedicalRecordId() {
		return mMedicalRecordId;
	}
	public int getRecStatus() {
		return mRecStatus;
	}
	public String getDataSysId() {
		return mDataSysId;
	}
	public int getExtensionId() {
		return mExtensionId;
	}
	public String getContent() {
		return this.mContent;
	}
	public void setMeasureDate(Date measureDate) {
		this.mMeasureDate = measureDate;
	}
	public void setMedicalRecordId(int medicalRecordId) {
		this.mMedicalRecordId = medicalRecordId;
	}

	public void setRecStatus(int recStatus) {
		this.mRecStatus = recStatus;
	}
	public void setExtensionId(int extensionId) {
		this.mExtensionId = extensionId;
	}
	public void setDataSysId(String dataSysId) {
		this.mDataSysId = dataSysId;
	}
	
	public void setContent(String content) {
		this.mContent = content;
	}
	
}
