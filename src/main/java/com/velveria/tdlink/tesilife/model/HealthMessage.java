/*
 * Plain holder for one health-care message row: id, resource id, timestamp, sender, int viewed and
 * shown values, logic code, URL and text value. Each field is read and written only through its
 * paired getter and setter, with no checks and no derived values.
 */
package com.velveria.tdlink.tesilife.model;

/***
 * DB 健康關懷訊息 Model
 **/
public class HealthMessage
{
	/**
	 * Starts at 0, like every int and long field here, until its setter is called.
	 */
	private int mId;

	private int mResId;
	private long mDateTime;
	private int mSender;
	private int mViewed;
	private int mShown;
	private int mLogic;

	/**
	 * Both String fields stay null until set, so callers that read them must allow for null.
	 */
	private String mUrl;
	private String mValue;

	// /////////////////////////////////////////////////////////////////////////////////
	public int getId()
	{
		return mId;
	}

	public long getDateTime()
	{
		return mDateTime;
	}

	public String getValue()
	{
		return mValue;
	}

	public int getResId()
	{
		return mResId;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public int getShown()
	{
		return mShown;
	}

	public int getViewed()
	{
		return mViewed;
	}

	public int getSender()
	{
		return mSender;
	}

	public int getLogic()
	{
		return mLogic;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	public void setId(int _id)
	{
		mId = _id;
	}

	public void setDateTime(long dateTime)
	{
		mDateTime = dateTime;
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	public void setResId(int resId)
	{
		mResId = resId;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setShown(int shown)
	{
		mShown = shown;
	}

	public void setViewed(int viewed)
	{
		mViewed = viewed;
	}

	public void setSender(int sender)
	{
		mSender = sender;
	}

	public void setLogic(int logic)
	{
		mLogic = logic;
	}
}
