/*
 * Holds one HbA1c reading: its row id, measure time, value and demo flag. A static helper finds a
 * reading in a list whose time matches to the minute.
 */
package com.velveria.tdlink.tesilife.model;

import java.util.Calendar;
import java.util.List;

/**
 * DB Hba1c 紀錄 Model
 * */
public class Hba1c
{
	private int mId;

	/**
	 * Epoch milliseconds, the unit indexOf relies on when it passes this value to
	 * Calendar.setTimeInMillis.
	 */
	private long mMeasureDateTime;

	private double mValue;

	private int mIsDemo;

	// ////////////////////////////////////////////////////////////////////////////////
	public int getId()
	{
		return mId;
	}

	public long getMeasureDateTime()
	{
		return mMeasureDateTime;
	}

	public double getValue()
	{
		return mValue;
	}

	public int getIsDemo()
	{
		return mIsDemo;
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

	public void setValue(double value)
	{
		mValue = value;
	}

	public void setIsDemo(int isDemo)
	{
		mIsDemo = isDemo;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public static int indexOf(List<Hba1c> hba1cs, long time)
	{
		int position = -1;

		// Returns -1 without scanning when the list is null or empty, or when time is zero or
		// negative.
		if (hba1cs != null && hba1cs.size() > 0 && time > 0)
		{
			Calendar tmpCal1 = Calendar.getInstance();
			tmpCal1.setTimeInMillis(time);

			for (int i = 0; i < hba1cs.size(); i++)
			{
				Calendar tmpCal2 = Calendar.getInstance();
				tmpCal2.setTimeInMillis(hba1cs.get(i).mMeasureDateTime);

				// Compares fields down to the minute in the default time zone, so seconds are
				// ignored. For example, 10:15:05 and 10:15:59 on the same day match, but 10:16:00
				// does not.
				if (tmpCal1.get(Calendar.YEAR) == tmpCal2.get(Calendar.YEAR)
						&& tmpCal1.get(Calendar.MONTH) == tmpCal2.get(Calendar.MONTH)
						&& tmpCal1.get(Calendar.DAY_OF_MONTH) == tmpCal2.get(Calendar.DAY_OF_MONTH)
						&& tmpCal1.get(Calendar.HOUR_OF_DAY) == tmpCal2.get(Calendar.HOUR_OF_DAY)
						&& tmpCal1.get(Calendar.MINUTE) == tmpCal2.get(Calendar.MINUTE))
				{
					position = i;
					// Stops at the first match, so when entries are duplicated the lowest index is
					// returned.
					break;
				}
			}
		}

		return position;
	}
}
