/*
 * Plain holder for one measurement record to upload. It carries the device id and type, the
 * measurement time and type, and a medical record id. It also has five numbered values and HCT and
 * HB readings. Every field is read and written only through its getter and setter.
 */
package com.velveria.tdlink.tesilife.obj;

public class UploadRecordObj {
	private String mDeviceId;
	private String mDeviceType;
	private long mMeasureTime;
	private int mMeasureType;
	private int mMedicalRecordId;
	/**
	 * The first three numbered values are floats and the last two are ints.
	 */
	private float mValue1;
	private float mValue2;
	private float mValue3;
	private int mValue4;
	private int mValue5;
	private float mHCT;
	private float mHB;
	
	/**
	 * Getters return the stored values unchanged; unset strings are null and unset numbers are
	 * zero.
	 */
	public String getDeviceId() { return mDeviceId; }
	public String getDeviceType() { return mDeviceType; }
	public long getMeasureTime() { return mMeasureTime; }
	public int getMeasureType() { return mMeasureType; }
	public int getMedicalRecordId() { return mMedicalRecordId; }
	public float getValue1() { return mValue1; }
	public float getValue2() { return mValue2; }
	public float getValue3() { return mValue3; }
	public int getValue4() { return mValue4; }
	public int getValue5() { return mValue5; }
	public float getHCT() { return mHCT; }
	public float getHB() { return mHB; }

	/**
	 * Setters store any value given, including null strings, with no validation or derived fields.
	 */
	public void setDeviceId(String deviceId) { mDeviceId = deviceId; }
	public void setDeviceType(String deviceType) { mDeviceType = deviceType; }
	public void setMeasureTime(long measureTime) { mMeasureTime = measureTime; }
	public void setMeasureType(int measureType) { mMeasureType = measureType; }
	public void setMedicalRecordId(int medicalRecordId) { mMedicalRecordId = medicalRecordId; }
	public void setValue1(float value1) { mValue1 = value1; }
	public void setValue2(float value2) { mValue2 = value2; }
	public void setValue3(float value3) { mValue3 = value3; }
	public void setValue4(int value4) { mValue4 = value4; }
	public void setValue5(int value5) { mValue5 = value5; }
	public void setHCT(float HCT) { mHCT = HCT; }
	public void setHB(float HB) { mHB = HB; }
}
