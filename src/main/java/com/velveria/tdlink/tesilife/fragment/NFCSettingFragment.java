/*
 * A settings screen that loads the glucose unit, a time-sync switch and four alarm times from
 * shared preferences into its widgets, saves each user change back, and sends each changed value
 * to SettingService. onCreateView sets things up in a fixed order: it opens the database and
 * service, binds the views, loads saved values, creates the NFC tool, and only then attaches
 * listeners, so that loading values into widgets triggers no saves. Turning an alarm on opens a
 * time picker. Picking a time or cancelling both come back through the same checked-change
 * listener. getSetting packs the current widget state into a 48-byte payload with a trailing
 * checksum. NFC listening starts in onStart and stops in onStop.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.tool.NFCTool;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.ATimePickerDialog;

import java.util.Calendar;
import java.util.HashMap;

public class NFCSettingFragment extends Fragment{
	public final static String	TAG						= NFCSettingFragment.class.getSimpleName();

	/**
	 * Byte positions inside the payload built by getSetting. Each alarm takes two consecutive
	 * bytes after OFFSET_ALARM_HOUR1, so alarm n's hour is at 16 + 2*(n-1) and its minute is one
	 * byte after it.
	 */
	public final static int		OFFSET_DIRECTION		= 2;
	public final static int		OFFSET_CLOCK_STATE		= 4;
	public final static int		OFFSET_CLOCK_YEAR		= 5;
	public final static int		OFFSET_CLOCK_MONTH		= 6;
	public final static int		OFFSET_CLOCK_DAY		= 7;
	public final static int		OFFSET_CLOCK_HOUR		= 8;
	public final static int		OFFSET_CLOCK_MINUTE		= 9;
	public final static int		OFFSET_SYSTEM_FLAG		= 10;
	public final static int		OFFSET_ALARM_FLAG		= 14;
	public final static int		OFFSET_ALARM_HOUR1		= 16;
	public final static int		OFFSET_ALARM_MINUTE1	= 17;
	public final static int		OFFSET_CHECKSUM			= 46;

	/**
	 * Template of 48 values, each in 0..255, kept as ints so the additions in the checksum loop
	 * never see negative bytes. getSetting clones it and overwrites only the fields it controls;
	 * every other position keeps this default.
	 */
	private int[]				defaultPayload			= { 0xFF, 0xFF, 0xA3, 0xFF, 0x15, 0x11, 0x09, 0x0F, 0x0E, 0x14, 0x84,
			0x0F, 0x00, 0x00, 0xF0, 0x00, 0x09, 0x05, 0x0A, 0x0A, 0x0B, 0x0F, 0x0D, 0x14, 0x46, 0x82, 0x46, 0xB4, 0x46, 0x78,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xF4, 0x18								};


	private DbHelper             mDbHelper;
    private SQLiteDatabase       mDb;
    protected SettingService     mSettingService;
    private ImageButton          mIbBack;
    private RadioGroup           mRgUnit;
    private ToggleButton         mSwsync;
    private ToggleButton         mSwClock1;
    private ToggleButton         mSwClock2;
    private ToggleButton         mSwClock3;
    private ToggleButton         mSwClock4;
    private TextView             mTvClock1;
    private TextView             mTvClock2;
    private TextView             mTvClock3;
    private TextView             mTvClock4;
    private DialogFragment mAlertDlg;
    private NFCTool              mNFCToolObj;

	public static NFCSettingFragment newInstance() {
		NFCSettingFragment fragment = new NFCSettingFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.nfc_setting, container, false);
		
		setInstance();	
		findViews(view);
		initValue();
		initNFC();
		setListeners();
		return view;
	}

	@Override
	public void onStart() {
	    super.onStart();
        // Listening starts only when the tool exists and reports NFC ready, so a device whose NFC
        // is off or missing just shows the alert from initNFC.
        if (null != mNFCToolObj && mNFCToolObj.NFCReady()) {
            mNFCToolObj.startListen();
        }
    }
	
    @Override
	public void onStop() {
        // Relies on initNFC having created mNFCToolObj during onCreateView, which always runs
        // before onStop.
        mNFCToolObj.stopListen();
        super.onStop();
    }
	
    @Override
    public void onDestroy() {
        // Dismissing here stops the NFC alert dialog from outliving the fragment; clearing the
        // reference lets a later initNFC show it again.
        if (null != mAlertDlg) {
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }
        super.onDestroy();
    }    

    private void setInstance() {
        // The stored DEMO_MODE value, default false, is turned into text and parsed, so only a
        // case-insensitive "true" enables demo mode.
        boolean isDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        // The service shares the database handle opened just above and receives every change that
        // saveValue writes.
        mSettingService = new SettingService(mDb, isDemo);
    }

    private void findViews(View view) {
        mIbBack = (ImageButton) view.findViewById(R.id.ib_back);
        mSwsync = (ToggleButton) view.findViewById(R.id.sw_sync);
        mRgUnit = (RadioGroup) view.findViewById(R.id.rg_unit);
        mTvClock1 = (TextView) view.findViewById(R.id.tv_clock1);
        mTvClock2 = (TextView) view.findViewById(R.id.tv_clock2);
        mTvClock3 = (TextView) view.findViewById(R.id.tv_clock3);
        mTvClock4 = (TextView) view.findViewById(R.id.tv_clock4);
        mSwClock1 = (ToggleButton) view.findViewById(R.id.sw_clock1);
        mSwClock2 = (ToggleButton) view.findViewById(R.id.sw_clock2);
        mSwClock3 = (ToggleButton) view.findViewById(R.id.sw_clock3);
        mSwClock4 = (ToggleButton) view.findViewById(R.id.sw_clock4);
    }

    private void setListeners() {
        // The back button and the other listeners are attached last in onCreateView, after
        // initValue has already set every widget.
        mIbBack.setOnClickListener(mOnClickListener);
        mRgUnit.setOnCheckedChangeListener(mRgUnitOnCheckedChangeListener);
        mSwsync.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSwClock1.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSwClock2.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSwClock3.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSwClock4.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }
    
	/** ========== OnClick ========== */
	private View.OnClickListener	mOnClickListener	= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																onBackPressed();
															}
														};

	private RadioGroup.OnCheckedChangeListener          mRgUnitOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                                    // The first unit button stores "0" and the second
                                                                    // stores "1"; any other id saves nothing but still
                                                                    // recolours the buttons.
                                                                    switch (checkedId) {
                                                                    case R.id.rb_unit1:
                                                                            saveValue("GLUCOSE_UNIT", "0", "0");
                                                                            break;
                                                                    case R.id.rb_unit2:
                                                                            saveValue("GLUCOSE_UNIT", "1", "0");
                                                                            break;
                                                                    }
                                                                    // Each child is cast to RadioButton, so the group
                                                                    // must hold only radio buttons. The checked one
                                                                    // turns white and the rest turn grey.
                                                                    for (int i = 0; i < group.getChildCount(); i++) {
                                                                            RadioButton btn = (RadioButton) group.getChildAt(i);
                                                                            btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
                                                                    }
                                                            }
                                                    };

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                            switch (buttonView.getId()) {
                                                            case R.id.sw_sync:
                                                                    // TIME_SYNC is stored as "1" or "0". Its default of
                                                                    // "1" matches initValue, so a first switch-on with
                                                                    // no stored value counts as unchanged and is not
                                                                    // saved.
                                                                    saveValue("TIME_SYNC", isChecked ? "1" : "0", "1");
                                                                    break;
                                                            case R.id.sw_clock1:
                                                                    // Each alarm switch is paired with its own time
                                                                    // label and preference key; selClock decides whether
                                                                    // to open the picker or clear the alarm.
                                                                    selClock(mTvClock1, buttonView, isChecked, "CLOCK1");
                                                                    break;
                                                            case R.id.sw_clock2:
                                                                    selClock(mTvClock2, buttonView, isChecked, "CLOCK2");
                                                                    break;
                                                            case R.id.sw_clock3:
                                                                    selClock(mTvClock3, buttonView, isChecked, "CLOCK3");
                                                                    break;
                                                            case R.id.sw_clock4:
                                                                    selClock(mTvClock4, buttonView, isChecked, "CLOCK4");
                                                                    break;
                                                            }
                                                    }
                                            };

	/** ========== Click Listener ========== */
	public void onBackPressed() {
		// Assumes this fragment is a child of another fragment; it pops that parent's child back
		// stack rather than the activity's.
		getParentFragment().getChildFragmentManager().popBackStack();
	}

    /** ========== Init ========== */

    private void initValue() {
        String value = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GLUCOSE_UNIT", "0"));
        // Any stored unit other than "0" selects the second button.
        if ("0".equals(value)) {
            mRgUnit.check(R.id.rb_unit1);
        } else {
            mRgUnit.check(R.id.rb_unit2);
        }

        value = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TIME_SYNC", "1"));
        mSwsync.setChecked(value.equals("1"));

        // "00:00" is the stored marker for an alarm that is off: a label reading "00:00" loads
        // with its switch unchecked, and any other time loads with it checked.
        value = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "CLOCK1", "00:00"));
        mSwClock1.setChecked(!value.equals("00:00"));
        mTvClock1.setText(value);

        value = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "CLOCK2", "00:00"));
        mSwClock2.setChecked(!value.equals("00:00"));
        mTvClock2.setText(value);

        value = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "CLOCK3", "00:00"));
        mSwClock3.setChecked(!value.equals("00:00"));
        mTvClock3.setText(value);

        value = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "CLOCK4", "00:00"));
        mSwClock4.setChecked(!value.equals("00:00") ? true : false);
        mTvClock4.setText(value);
    }

	/** ========== Init NFC ========== */
    private void initNFC() {
        mNFCToolObj = new NFCTool(getActivity(), null);
        // The null check on mAlertDlg ensures that a second view creation while the alert is still
        // open does not stack another copy of the dialog.
        if (!mNFCToolObj.init() && null == mAlertDlg) {
            mAlertDlg = ImportFragment.AlertDialogFragment
                    .newInstance(getString(R.string.nfc_disable));
            mAlertDlg.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }
    }

    private void saveValue(String key, String value, String defaultValue) {
        // The stored value is read with the caller's default, so a key that was never saved counts
        // as unchanged when the new value equals that default.
        String oldValue = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, defaultValue).toString();
        // Unchanged values are skipped entirely, so neither the preferences nor the service are
        // written on a no-op toggle.
        if (!oldValue.equals(value)) {
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);

                // The service receives a single-entry map holding just the key that changed.
                HashMap<String, String> tmpMap = new HashMap<String, String>();
                tmpMap.put(key, value);
                mSettingService.updateSettingConfig(tmpMap);
        }
    }
    
    /**
     * Parses "HH:mm" onto today's date in the default time zone with seconds set to zero, so
     * "07:30" yields today at 07:30:00. Text without a colon or with non-numeric parts throws
     * instead of returning.
     */
    public static long getTimeFromString(String timeStr) {
        String[] timeArray = timeStr.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
        cal.set(Calendar.SECOND, 0);

        return cal.getTimeInMillis();
    }
    
    /** ==========Clock========== */

    private void selClock(TextView tv, CompoundButton buttonView, boolean isChecked, String key) {
        // Switching on does not save anything yet; the picker saves only after a time is chosen.
        if (isChecked) {
                ShowTimePicker(buttonView);
        } else {
                // Clearing resets the label to the off marker and stores it, which also runs when
                // the picker is cancelled and unchecks the switch.
                tv.setText("00:00");
                saveValue(key, "00:00", "00:00");
        }
    }
    
    private void ShowTimePicker(final CompoundButton buttonView) {
        final String keyName;
        final TextView timeView;

        // Picks the label and preference key that belong to the switch that opened the picker,
        // matching the pairing used in the checked-change listener.
        switch (buttonView.getId()) {
        case R.id.sw_clock1:
                keyName = "CLOCK1";
                timeView = mTvClock1;
                break;
        case R.id.sw_clock2:
                keyName = "CLOCK2";
                timeView = mTvClock2;
                break;
        case R.id.sw_clock3:
                keyName = "CLOCK3";
                timeView = mTvClock3;
                break;
        case R.id.sw_clock4:
                keyName = "CLOCK4";
                timeView = mTvClock4;
                break;
        default:
                keyName = "";
                timeView = null;
                break;
        }

        // The picker opens at the current hour and minute, not at the alarm's stored time.
        Calendar currentCal = Calendar.getInstance();

        ATimePickerDialog picker = new ATimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Zero-pads both fields, so 7 and 5 become "07:05", the same shape that
                        // initValue compares against and fillAlarmByte splits.
                        String value = String.format("%02d:%02d", hourOfDay, minute);

                        // The switch is already on when this runs, so setting it checked again
                        // does not fire the listener a second time.
                        buttonView.setChecked(true);
                        timeView.setText(value);
                        saveValue(keyName, value, "00:00");
                }
        }, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), true);
        picker.setTitle(R.string.tab_setting);

        picker.setCancelable(true);
        picker.setCanceledOnTouchOutside(true);
        // Cancelling by back press or outside touch unchecks the switch; that fires the listener
        // with false, and selClock then resets and saves "00:00".
        picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                        buttonView.setChecked(false);
                }
        });
        picker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        // The negative button takes the same path as cancelling, turning the alarm
                        // back off.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                buttonView.setChecked(false);
                        }
                }
        });

        picker.show();
    }

    /**
     * Builds the payload from the widgets as they are now, not from stored preferences, and
     * returns it as signed bytes. A value such as 0xA3 becomes -93 in the returned array.
     */
    public byte[] getSetting() {
        int[] payload = null;
        Calendar cal = Calendar.getInstance();
        // work on a copy so repeated calls always start from the defaults
        payload = defaultPayload.clone();

        payload[OFFSET_DIRECTION] = 0xA3;

        // Clock fields are filled only when sync is on; otherwise they keep the template values.
        // Calendar months start at zero, so the +1 turns March (2) into 3, and the hour uses the
        // 24-hour field.
        if (mSwsync.isChecked()) {
                payload[OFFSET_CLOCK_YEAR] = cal.get(Calendar.YEAR) - 2000;
                payload[OFFSET_CLOCK_MONTH] = cal.get(Calendar.MONTH) + 1;
                payload[OFFSET_CLOCK_DAY] = cal.get(Calendar.DAY_OF_MONTH);
                payload[OFFSET_CLOCK_HOUR] = cal.get(Calendar.HOUR_OF_DAY);
                payload[OFFSET_CLOCK_MINUTE] = cal.get(Calendar.MINUTE);
        }

        // Only the lowest bit is set, and only for the second unit; the other bits of the template
        // byte are left as they are.
        payload[OFFSET_SYSTEM_FLAG] |= (mRgUnit.getCheckedRadioButtonId() == R.id.rb_unit1 ? 0 : 1);

        // Both alarm flag bytes are cleared first, because fillAlarmByte adds bits onto the flag
        // byte instead of assigning it.
        payload[OFFSET_ALARM_FLAG] = 0;
        payload[OFFSET_ALARM_FLAG+1] = 0;
        fillAlarmByte(mSwClock1.isChecked(), 1, payload, mTvClock1.getText().toString());
        fillAlarmByte(mSwClock2.isChecked(), 2, payload, mTvClock2.getText().toString());
        fillAlarmByte(mSwClock3.isChecked(), 3, payload, mTvClock3.getText().toString());
        fillAlarmByte(mSwClock4.isChecked(), 4, payload, mTvClock4.getText().toString());

        // checksum stored as low byte, then high byte
        int checksum = 0;
        // Sums every byte before the checksum position, indices 0 to 45. For example, a total of
        // 4660 stores 52 (4660 % 256), then 18 (4660 / 256).
        for (int i = 0; i < OFFSET_CHECKSUM; i++) {
                checksum += payload[i];
        }
        payload[OFFSET_CHECKSUM] = checksum % 256;
        payload[OFFSET_CHECKSUM+1] = checksum / 256;

        byte[] buff = new byte[payload.length];
        // The cast keeps the low 8 bits of each int, so values in 0..255 keep their bit pattern.
        for (int i = 0; i < payload.length; i++) {
                buff[i] = (byte)payload[i];
        }

        return buff;
    }

    private void fillAlarmByte(boolean opened, int number, int[] payload, String timeStr) {
        if (opened) {
                // Expects the "HH:mm" text shown on the label; the label is read only when the
                // switch is on.
                String[] texts = timeStr.split(":");
                int hour = Integer.valueOf(texts[0]);
                int minute = Integer.valueOf(texts[1]);

                // alarm 1 uses the highest bit of the flag byte
                payload[OFFSET_ALARM_FLAG] += 1 << (8 - number);
                // Alarm 3 writes its hour to 20 and its minute to 21. Slots of alarms that are off
                // keep their template values.
                payload[OFFSET_ALARM_HOUR1 + ((number - 1) * 2)] = hour;
                payload[OFFSET_ALARM_MINUTE1 + ((number - 1) * 2)] = minute;
        }
    }
}
