/*
 * Holds one meter's row id, demo flag, device id, MAC and type strings, and a lastImport byte
 * array. Each field has one plain getter and one plain setter.
 */
package com.velveria.tdlink.tesilife.model;

/**
 * DB 儀器檔 Model
 * */
public class MeterProfile
{
	private int mId;

	private int mIsDemo;

	private String mDeviceId;
	private String mDeviceMac;
	private String mDeviceType;

	/**
	 * The setter stores the array reference and the getter returns that same reference. If a
	 * caller changes the array, it also changes what this object holds.
	 */
	private byte[] mLastImport;

	// ////////////////////////////////////////////////////////////////////////////////
	public String getDeviceId()
	{
		return mDeviceId;
	}

	public String getDeviceMac()
	{
		return mDeviceMac;
	}

	public String getDeviceType()
	{
		return mDeviceType;
	}

	public int getId()
	{
		return mId;
	}

	public byte[] getLastImport()
	{
		return mLastImport;
	}

	public int getIsDemo()
	{
		return mIsDemo;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public void setDeviceId(String deviceId)
	{
		mDeviceId = deviceId;
	}

	public void setDeviceMac(String deviceMac)
	{
		mDeviceMac = deviceMac;
	}

	public void setDeviceType(String deviceType)
	{
		mDeviceType = deviceType;
	}

	public void setId(int _id)
	{
		mId = _id;
	}

	public void setLastImport(byte[] lastImport)
	{
		mLastImport = lastImport;
	}

	public void setIsDemo(int isDemo)
	{
		mIsDemo = isDemo;
	}
}
