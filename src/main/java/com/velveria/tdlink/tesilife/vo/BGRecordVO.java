/*
 * Stores one glucose value with its MeasurementType and three BloodGlucoseType tags, on top of the
 * shared date, id and status fields of MedicalRecordVO. Every setter stores its argument as given,
 * with no checks or conversion.
 */
package com.velveria.tdlink.tesilife.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;

public class BGRecordVO extends MedicalRecordVO {

	private double mGlucose;
	private MeasurementType mMeasurementType;
	/**
	 * mType1, mType2 and mSlot share one enum type, so the compiler cannot catch a value passed to
	 * the wrong setter.
	 */
	private BloodGlucoseType mType1;
	private BloodGlucoseType mType2;
	private BloodGlucoseType mSlot;
	
	public double getGlucose() {
		return mGlucose;
	}
	
	public MeasurementType getMeasurementType() {
		return mMeasurementType;
	}
	
	public BloodGlucoseType getType1() {
		return mType1;
	}
	
	public BloodGlucoseType getType2() {
		return mType2;
	}
	
	public BloodGlucoseType getSlot() {
		return mSlot;
	}

	public void setGlucose(double glucose) {
		this.mGlucose = glucose;
	}

	public void setSlot(BloodGlucoseType slot) {
		this.mSlot = slot;
	}
	
	public void setMeasurementType(MeasurementType measurementType) {
		this.mMeasurementType = measurementType;
	}
	
	public void setType1(BloodGlucoseType type) {
		this.mType1 = type;
	}
	
	public void setType2(BloodGlucoseType type) {
		this.mType2 = type;
	}
	
}
