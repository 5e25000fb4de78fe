/*
 * Plain holder for one measurement row: timestamp, type and slot, demo flag, meter profile id, raw
 * data, two status codes, string ids, eight numeric values, two type codes, extension id, value
 * state, content and low and high values. The getters and setters pass values straight in and out,
 * with no validation. The only logic is the int overload of setValueState. It maps a stored
 * integer code onto PCLinkLibraryEnum.ValueState, so a code read as an int and a value taken from
 * the library enum end up in the same field.
 */
package com.velveria.tdlink.tesilife.model;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * DB 血糖紀錄 Model
 * */
public class MedicalRecord
{
	private int mId;

	private long mMeasureDateTime;
	private int mMeasurementType; // 餐前, 餐後...
	private int mMeasureSlot; // 0為人工, 1為自動
	private int mIsDemo; // 是否從範例帳號匯出到正式帳號

	private int mMeterProfileId;

	/**
	 * Kept as the exact string given; nothing in this class parses it.
	 */
	private String mRawData;
	private int mRecStatus;
	private int mRecStatus2;

	private String mDataSysId;
	private String mGId;
	private String mPId;
	/**
	 * Eight numeric slots with no meaning fixed by this class; each is 0.0 until set.
	 */
	private double mValue1;
	private double mValue2;
	private double mValue3;
	private double mValue4;
	private double mValue5;
	private double mValue6;
	private double mValue7;
	private double mValue8;
	private int mType1;
	private int mType2;

	private int mExtensionId;
	/**
	 * Null until one of the two setValueState overloads runs, because it is an object field.
	 */
	private PCLinkLibraryEnum.ValueState mValueState;
	private String mContent;

	/**
	 * Both start at 0.0 and are stored exactly as given.
	 */
	private double mLow;
	private double mHigh;

	// ////////////////////////////////////////////////////////////////////////////////
	public int getId()
	{
		return mId;
	}

	public long getMeasureDateTime()
	{
		return mMeasureDateTime;
	}

	public int getMeasurementType()
	{
		return mMeasurementType;
	}

	public int getMeasureSlot()
	{
		return mMeasureSlot;
	}

	public int getMeterProfileId()
	{
		return mMeterProfileId;
	}

	public String getRawData()
	{
		return mRawData;
	}

	public int getRecStatus()
	{
		return mRecStatus;
	}

	public int getRecStatus2()
	{
		return mRecStatus2;
	}

	public String getDataSysId()
	{
		return mDataSysId;
	}

	public String getGId()
	{
		return mGId;
	}

	public String getPId()
	{
		return mPId;
	}

	public double getValue1()
	{
		return mValue1;
	}

	public double getValue2()
	{
		return mValue2;
	}

	public double getValue3()
	{
		return mValue3;
	}

	public double getValue4()
	{
		return mValue4;
	}

	public double getValue5()
	{
		return mValue5;
	}

	public double getValue6()
	{
		return mValue6;
	}

	public double getValue7()
	{
		return mValue7;
	}

	public double getValue8()
	{
		return mValue8;
	}

	public int getType1()
	{
		return mType1;
	}

	public int getType2()
	{
		return mType2;
	}

	public int getIsDemo()
	{
		return mIsDemo;
	}

	public int getExtensionId()
	{
		return mExtensionId;
	}

	public String getContent()
	{
		return mContent;
	}

	public double getLow()
	{
		return mLow;
	}

	public double getHigh()
	{
		return mHigh;
	}

	/**
	 * Can return null if setValueState was never called.
	 */
	public PCLinkLibraryEnum.ValueState getValueState()
	{
		return mValueState;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public void setId(int _id)
	{
		mId = _id;
	}

	public void setMeasureDateTime(long measureDateTime)
	{
		mMeasureDateTime = measureDateTime;
	}

	public void setMeasurementType(int measurementType)
	{
		mMeasurementType = measurementType;
	}

	public void setMeasureSlot(int measureSlot)
	{
		mMeasureSlot = measureSlot;
	}

	public void setMeterProfileId(int meterProfileId)
	{
		mMeterProfileId = meterProfileId;
	}

	public void setRawData(String rawData)
	{
		mRawData = rawData;
	}

	public void setRecStatus(int recStatus)
	{
		mRecStatus = recStatus;
	}

	public void setRecStatus2(int recStatus2)
	{
		mRecStatus2 = recStatus2;
	}

	public void setDataSysId(String dataSysId)
	{
		mDataSysId = dataSysId;
	}

	public void setGId(String gId)
	{
		mGId = gId;
	}

	public void setPId(String pId)
	{
		mPId = pId;
	}

	public void setValue1(double value1)
	{
		mValue1 = value1;
	}

	public void setValue2(double value2)
	{
		mValue2 = value2;
	}

	public void setValue3(double value3)
	{
		mValue3 = value3;
	}

	public void setValue4(double value4)
	{
		mValue4 = value4;
	}

	public void setValue5(double value5)
	{
		mValue5 = value5;
	}

	public void setValue6(double value6)
	{
		mValue6 = value6;
	}

	public void setValue7(double value7)
	{
		mValue7 = value7;
	}

	public void setValue8(double value8)
	{
		mValue8 = value8;
	}

	public void setType1(int type)
	{
		mType1 = type;
	}

	public void setType2(int type)
	{
		mType2 = type;
	}

	public void setIsDemo(int isDemo)
	{
		mIsDemo = isDemo;
	}

	public void setExtensionId(int extensionId)
	{
		mExtensionId = extensionId;
	}

	public void setContent(String content)
	{
		mContent = content;
	}

	public void setLow(double low)
	{
		mLow = low;
	}

	public void setHigh(double high)
	{
		mHigh = high;
	}

	/**
	 * Maps an integer code to the enum: 1 gives High, 2 gives Low, -1 gives Invalid, and any other
	 * code, 0 included, gives Normal. For example, setValueState(3) stores Normal.
	 */
	public void setValueState(int valueState)
    {
        switch (valueState)
        {
            case 1:
                mValueState = PCLinkLibraryEnum.ValueState.High;
                break;

            case 2:
                mValueState = PCLinkLibraryEnum.ValueState.Low;
                break;

            case -1:
                mValueState = PCLinkLibraryEnum.ValueState.Invalid;
                break;

            // Because of this branch, the int overload never leaves the field null.
            default:
                mValueState = PCLinkLibraryEnum.ValueState.Normal;
                break;
        }
    }

	/**
	 * Stores the enum exactly as given, so passing null makes the state null; the int overload
	 * never does that.
	 */
	public void setValueState(PCLinkLibraryEnum.ValueState valueState)
	{
		mValueState = valueState;
	}
}
