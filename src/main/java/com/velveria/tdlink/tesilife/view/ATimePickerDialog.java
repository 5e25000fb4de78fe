/*
 * Builds a TimePickerDialog that can hold the chosen time between a minimum and a maximum time of
 * day. Each change from the picker goes through onTimeChanged, which compares minutes since
 * midnight and snaps the wheels back to the nearer bound when the pick falls outside. The bounds
 * come from the second constructor or the two setters, and only their hour and minute are read.
 */
package com.velveria.tdlink.tesilife.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

public class ATimePickerDialog  extends TimePickerDialog {
	/**
	 * Set while the clamp runs, so that the onTimeChanged call the setCurrentHour/setCurrentMinute
	 * calls can cause is skipped instead of clamping again.
	 */
	private boolean onTimeChangedFlag;
	
	/**
	 * Both bounds must be non-null for any clamping to happen; the first constructor leaves them
	 * null until both setters are called.
	 */
	private Calendar mMinCalendar;
	private Calendar mMaxCalendar;

	public ATimePickerDialog(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}
	
	public ATimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView, Calendar minCalendar, Calendar maxCalendar) {
        super(context, theme, listener, hourOfDay, minute, is24HourView);
        mMinCalendar = minCalendar;
        mMaxCalendar = maxCalendar;
    }
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		
        if (!onTimeChangedFlag) {
            onTimeChangedFlag = true;
            // limit min/max check
            if (mMinCalendar != null && mMaxCalendar != null) {
                Calendar cal;
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                
                long timeValue = mMinCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mMinCalendar.get(Calendar.MINUTE);
                // A maximum hour of 0 counts as 24, so a 00:00 maximum means 1440 minutes (end of
                // day) and allows every time after the minimum.
                long timeValue2 = (mMaxCalendar.get(Calendar.HOUR_OF_DAY)==0 ? 24 : mMaxCalendar.get(Calendar.HOUR_OF_DAY)) * 60 + mMaxCalendar.get(Calendar.MINUTE);
                
                int tempValue = hourOfDay * 60 + minute;
                
                // For example, with minimum 08:30 (510) and a pick of 07:15 (435), 435 < 510, so
                // the wheels are set back to 8:30.
                if (tempValue < timeValue) {
                    view.setCurrentHour(mMinCalendar.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(mMinCalendar.get(Calendar.MINUTE));
                } else if (tempValue > timeValue2) {
                    view.setCurrentHour(mMaxCalendar.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(mMaxCalendar.get(Calendar.MINUTE));               
                }
            }
            onTimeChangedFlag = false;
        }
	}
	
	public void SetMinCalendar(Calendar cal) {
		this.mMinCalendar = cal;
	}
	
	public void SetMaxCalendar(Calendar cal) {
		this.mMaxCalendar = cal;
	}
}
