/*
 * Stores one measured value together with low and high bounds, a MeasurementType, a
 * BloodGlucoseType and a ValueState, on top of the shared MedicalRecordVO fields.
 */
package com.velveria.tdlink.tesilife.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;

public class ExtraBGRecordVO extends MedicalRecordVO {
	
	private double mValue;
	private MeasurementType mMeasurementType;
	private BloodGlucoseType mType1;
	private double mLow;
	private double mHigh;
	/**
	 * Nothing here derives mValueState from mValue, mLow or mHigh, so callers have to set the
	 * state to match the bounds themselves.
	 */
	private ValueState mValueState;
	
	
	public double getValue() {
		return mValue;
	}
	public MeasurementType getMeasurementType() {
		return mMeasurementType;
	}
	public BloodGlucoseType getType1() {
		return mType1;
	}
	public double getLow() {
		return mLow;
	}
	public double getHigh() {
		return mHigh;
	}
	
	
	public ValueState getValueState() {
		return mValueState;
	}

	public void setValue(double value) {
		this.mValue = value;
	}
	public void setMeasurementType(MeasurementType measurementType) {
		this.mMeasurementType = measurementType;
	}
	public void setType1(BloodGlucoseType type1) {
		this.mType1 = type1;
	}
	public void setLow(double low) {
		this.mLow = low;
	}
	public void setHigh(double high) {
		this.mHigh = high;
	}
	
	public void setValueState(ValueState valueState) {
		this.mValueState = valueState;
	}

	
}
