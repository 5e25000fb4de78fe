/*
 * Collects one HbA1c value with a date and time in a frameless dialog and reports it to a
 * DialogResultListener. Date and time start at the current moment and are kept in the mYear to
 * mMinute fields. The picker dialogs change them, update the labels and call checkTime, which
 * fills the field from a record at that timestamp or empties it. The field is limited to five
 * characters while it is focused and shown locale-formatted once focus leaves it. Save parses the
 * text, converts mmol/L input to the po unit and reports the value with a Calendar; an empty Save
 * reports as Cancel.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.DialogResultListener;
import com.velveria.tdlink.tesilife.model.Hba1c;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.view.ADatePickerDialog;
import com.velveria.tdlink.tesilife.view.ATimePickerDialog;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText.AEditTextListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InputMeasuredDialogFragmet extends NoFrameDialogFragmetBase {
	public static String TAG = "InputMeasuredDialogFragmet";

	private TextView mTvDate;
	private TextView mTvTime;
	private TextView mTvUnit;
	private AEditText mEtHba1c;
	private Button mBtnSave;
	private Button mBtnCancel;

	private DialogResultListener mHandler;
	private KeyboardAwareRelativeLayout mRoot;
	private ADatePickerDialog mDatePicker;
	private ATimePickerDialog mTimePicker;

	/**
	 * Existing records, used only by checkTime to prefill the field. Their values are in the po
	 * unit and are converted for display when the setting is mmol/L.
	 */
	private List<Hba1c> mHba1cRecords;
	/**
	 * mMonth is zero-based, as with Calendar.MONTH and the month that DatePicker passes back.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Read from settings in init. It chooses the unit label and whether values are converted on
	 * display and on save.
	 */
	private TDLinkEnum.Hba1cUnit unit;

	private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {

		@Override
		public void onKeyboardStateChanged(int state) {
			switch (state) {
				// For state -2, clearing focus makes onFocusChangeListener format the typed value.
				case -2: {
					mEtHba1c.clearFocus();
				}
				break;

				default:
					break;
			}
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Clearing focus first formats and limits the field's text before the click is
			// handled.
			if (mEtHba1c.isFocused())
				mEtHba1c.clearFocus();

			switch (v.getId()) {
				case R.id.tv_time:
					timeClicked();
					break;
				case R.id.tv_date:
					dateClicked();
					break;
				case R.id.btn_save:
					Calendar cal = Calendar.getInstance();
					// Builds the timestamp from the stored fields, with seconds and milliseconds
					// zeroed, so it falls on a whole minute.
					cal.set(mYear, mMonth, mDay, mHour, mMinute, 0);
					cal.set(Calendar.MILLISECOND, 0);

					String str = mEtHba1c.getText().toString();
					// An empty field is reported with the cancel button id, the same as pressing
					// Cancel.
					if (TextUtils.isEmpty(str)) {
						mHandler.onFinish(InputMeasuredDialogFragmet.this,
								R.id.btn_cancel);
						return;
					}
					// Accepts a comma decimal separator: "6,5" becomes "6.5" and parses to 6.5.
					if (str.contains(","))
						str = str.replace(",", ".");
					float value;
					try {
						value = Float.valueOf(str);
					} catch (NumberFormatException e) {
						// Text that does not parse leaves the dialog open without notifying the
						// handler.
						return;
					}

					if (unit == TDLinkEnum.Hba1cUnit.mmolL)
						value = (float) MedicalRecordUtils.convertHba1cToPo(value);

					// The value is always in the po unit here, since mmol/L input is converted by
					// the line above.
					mHandler.onFinish(InputMeasuredDialogFragmet.this, v.getId(),
							value, cal);

					break;
				case R.id.btn_cancel:
					mHandler.onFinish(InputMeasuredDialogFragmet.this, v.getId());
					break;
				default:
					break;
			}
		}
	};

	private AEditTextListener mEditTextListener = new AEditTextListener() {
		@Override
		public void onImeBack(AEditText ctrl, String text) {
			ctrl.clearFocus();
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
		}
	};

	private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On gain, et_hba1c is limited to 5 characters. Other ids leave len at 0 and keep
			// their filters.
			if(hasFocus) {
				int len = 0;
				InputFilter[] fArray = new InputFilter[1];

				switch (v.getId()) {
					case R.id.et_hba1c:
						len = 5;
						break;
				}

				if (len > 0) {
					fArray[0] = new LengthFilter(len);
					((AEditText)v).setFilters(fArray);
				}
			}
			else
			{

				switch (v.getId()) {
					case R.id.et_hba1c:
						if (((AEditText)v).getText().length() > 0) {
							String str = ((AEditText)v).getText().toString();
							if (TextUtils.isEmpty(str))
								return;
							// Commas become dots before parsing. If parsing fails, strValue keeps
							// the dotted text.
							str = str.replace(",", ".");

							String strValue = str;
							try {
								double num;
								Double d = Double.valueOf(str);
								num = d.doubleValue();
								strValue = MathUtils.convertValueToLocaleString(getActivity(),
										num);
							} catch (NumberFormatException e) {

							}

							// The filter is sized to the formatted text so setText does not cut it
							// to the 5-character focus limit; it is replaced again when focus
							// returns.
							InputFilter[] fArray = new InputFilter[1];
							fArray[0] = new LengthFilter(strValue.length());
							((AEditText)v).setFilters(fArray);
							((AEditText)v).setText(strValue);

						}
						break;
				}
			}
		}
	};

	/**
	 * Handler and records are set straight on the instance; onCreate dismisses any copy restored
	 * from saved state.
	 */
	public static InputMeasuredDialogFragmet newInstance(
			DialogResultListener handler, List<Hba1c> mHba1cRecords) {
		InputMeasuredDialogFragmet f = new InputMeasuredDialogFragmet();
		f.mHandler = handler;
		f.mHba1cRecords = mHba1cRecords;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored with a rebuilt screen, without the handler that Save and Cancel report to.
		if (savedInstanceState != null) dismissAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.input_measured, container, false);
		// Back press and outside touches cannot close the dialog, so it ends only through Save or
		// Cancel, which both call the handler.
		setCancelable(false);
		findViews(view);
		setListeners();
		init();

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		mEtHba1c.clearFocus();

		// Dismisses open pickers and drops the references; the next date or time click then builds
		// a fresh one.
		if(mTimePicker != null) {
			mTimePicker.dismiss();
			mTimePicker = null;
		}

		if(mDatePicker != null) {
			mDatePicker.dismiss();
			mDatePicker = null;
		}
	}

	private void findViews(View view) {
		mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
		mTvDate = (TextView) view.findViewById(R.id.tv_date);
		mTvTime = (TextView) view.findViewById(R.id.tv_time);
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mEtHba1c = (AEditText) view.findViewById(R.id.et_hba1c);
		mBtnSave = (Button) view.findViewById(R.id.btn_save);
		mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
	}

	private void setListeners() {
		mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
		mEtHba1c.setOnEditTextImeBackListener(mEditTextListener);
		mEtHba1c.setOnFocusChangeListener(onFocusChangeListener);	
		
		mTvDate.setOnClickListener(mOnClickListener);
		mTvTime.setOnClickListener(mOnClickListener);
		mBtnSave.setOnClickListener(mOnClickListener);
		mBtnCancel.setOnClickListener(mOnClickListener);
	}

	private void init() {
		mEtHba1c.setIsNewPlanPage(true);
		
		Calendar cal = Calendar.getInstance();
		// Seconds are cleared so the date, the time and the checkTime lookup all start from the
		// current minute.
		cal.set(Calendar.SECOND, 0);
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);

		String strDate = DateUtils.getDateString(getActivity(), getActivity()
				.getResources().getConfiguration().locale, cal.getTime(),
				false, false);
		String strTime = DateUtils.getTimeString(getActivity(), cal.getTime());

		mTvDate.setText(strDate);
		mTvTime.setText(strTime);

		unit = MedicalRecordUtils.getHba1cUnitSetting(getActivity());

		// The po label is the default and is replaced only when the setting is mmol/L.
		mTvUnit.setText("(" + getString(R.string.po) + ")");
		if(unit == TDLinkEnum.Hba1cUnit.mmolL)
			mTvUnit.setText("(" + getString(R.string.mol) + ")");

		// Prefills the field if a record already exists at the starting time.
		checkTime(cal);
	}

	/**
	 * Any picker still open is replaced by a new one that starts at the stored date.
	 */
	private void dateClicked() {
		if(mDatePicker != null) {
			mDatePicker.dismiss();
			mDatePicker = null;
		}

		mDatePicker = new ADatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						mYear = year;
						mMonth = monthOfYear;
						mDay = dayOfMonth;
						Calendar cal = Calendar.getInstance();
						cal.set(mYear, mMonth, mDay, mHour, mMinute, 0);

						Date date = cal.getTime();

						String strDate = DateUtils.getDateString(getActivity(), getActivity()
								.getResources().getConfiguration().locale, date,
								false, false);
						mTvDate.setText(strDate);

						// Choosing a new day re-runs the lookup, so the field shows that day's
						// record at the current time or is emptied.
						checkTime(cal);
					}
				}, mYear, mMonth, mDay);

		mDatePicker.setCancelable(true);
		mDatePicker.setCanceledOnTouchOutside(true);
		mDatePicker.show();
	}

	/**
	 * Builds a time picker starting at the stored hour and minute, using 24-hour mode.
	 */
	private void timeClicked() {
		if(mTimePicker != null) {
			mTimePicker.dismiss();
			mTimePicker = null;
		}

		mTimePicker = new ATimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						mHour = hourOfDay;
						mMinute = minute;
						Calendar cal = Calendar.getInstance();
						cal.set(mYear, mMonth, mDay, mHour, mMinute, 0);

						Date date = cal.getTime();
						
						String strTime = DateUtils.getTimeString(getActivity(), date);
						mTvTime.setText(strTime);
						checkTime(cal);
					}
				}, mHour, mMinute, true);

		// allowed range: start of the selected day up to the current time of day
		Calendar minCal = Calendar.getInstance();
		minCal.set(mYear, mMonth, mDay, 0, 0, 0);

		Calendar maxCal = Calendar.getInstance();
		// For example, at 14:30 the latest time that can be picked is 14:30, even on an earlier
		// day.
		maxCal.set(mYear, mMonth, mDay,
				maxCal.get(Calendar.HOUR_OF_DAY), maxCal.get(Calendar.MINUTE), 0);

		mTimePicker.SetMinCalendar(minCal);
		mTimePicker.SetMaxCalendar(maxCal);
		mTimePicker.setCancelable(true);
		mTimePicker.setCanceledOnTouchOutside(true);
		mTimePicker.show();
	}

	/**
	 * Called on startup and after every date or time change. It overwrites whatever the user had
	 * typed.
	 */
	private void checkTime(Calendar cal) {
		// Hba1c.indexOf returns -1 when no record matches this minute.
		int findIdx = Hba1c.indexOf(mHba1cRecords, cal.getTimeInMillis());

		if(findIdx != -1)	{
			float value = (float) mHba1cRecords.get(findIdx).getValue();

			// Records are kept in the po unit, so they are converted back for display when the
			// setting is mmol/L.
			if(unit == TDLinkEnum.Hba1cUnit.mmolL) {
				value = (float) MedicalRecordUtils.convertHba1c(value);
			}

			String str = MathUtils.convertValueToLocaleString(getActivity(), value);
			// Filters are cleared first so that the last formatted-length limit cannot cut the new
			// text.
			mEtHba1c.setFilters(new InputFilter[0]);
			mEtHba1c.setText(str);
		}
		else {
			mEtHba1c.setText("");
		}
	}
}
