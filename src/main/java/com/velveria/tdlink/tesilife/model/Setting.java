/*
 * Holds one named configuration row whose value can be kept as an int, string, float or byte
 * array, next to an int type code. Nothing here checks that the type code matches the value field
 * that was set, so readers choose the field themselves.
 */
package com.velveria.tdlink.tesilife.model;

/**
 * DB 設定檔 Model
 * */
public class Setting
{
	private int mId;

	private int mConfValueType;

	private int mConfIntValue;

	private String mConfName;

	private String mConfStrValue;

	/**
	 * This field is public, so other code can write it directly without calling setConfFtValue.
	 */
	public float mConfFtValue;

	/**
	 * Stored and returned by reference, not copied.
	 */
	private byte[] mConfByteValue;

	// ////////////////////////////////////////////////////////////////////////////////
	public byte[] getConfByteValue()
	{
		return mConfByteValue;
	}

	public float getConfFtValue()
	{
		return mConfFtValue;
	}

	public int getConfIntValue()
	{
		return mConfIntValue;
	}

	public String getConfName()
	{
		return mConfName;
	}

	public String getConfStrValue()
	{
		return mConfStrValue;
	}

	public int getConfValueType()
	{
		return mConfValueType;
	}

	public int getId()
	{
		return mId;
	}

	// ////////////////////////////////////////////////////////////////////////////////
    public void setConfByteValue(byte[] confByteValue)
	{
		mConfByteValue = confByteValue;
	}

	public void setConfFtValue(float confFtValue)
	{
		mConfFtValue = confFtValue;
	}

	public void setConfIntValue(int confIntValue)
	{
		mConfIntValue = confIntValue;
	}

	public void setConfName(String confName)
	{
		mConfName = confName;
	}

	public void setConfStrValue(String confStrValue)
	{
		mConfStrValue = confStrValue;
	}

	public void setConfValueType(int confValueType)
	{
		mConfValueType = confValueType;
	}

	public void setId(int _id)
	{
		mId = _id;
	}
}
