package com.velveria.tdlink.tesilife.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * DatePickerDialog that allows no date after today, the date twin of ATimePickerDialog (whose
 * time the caller clamps up to now).
 */
public class ADatePickerDialog extends DatePickerDialog {

	public ADatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		getDatePicker().setMaxDate(System.currentTimeMillis());
	}
}
