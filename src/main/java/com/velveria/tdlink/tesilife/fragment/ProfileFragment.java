/*
 * Shows and edits the user's gender, birthday and height, keeping working values in a map of
 * integers and comparing them with a snapshot to decide whether leaving needs a save prompt.
 * onCreateView finds views, attaches listeners, loads preferences into the map and snapshots it.
 * The height picker is a horizontal scroll view whose centre point maps to centimetres or feet and
 * inches. A nested date dialog writes into the same map and posts a message to refresh the
 * birthday. Each way of leaving goes through onBackPressed, and saving writes preferences, the
 * setting table and every weight record's BMI.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.interfaces.ScrollViewListener;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.HeightPickerScrollView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements ScrollViewListener so the height picker reports each scroll step to onScrollChanged,
 * which only updates the height text; the stored HEIGHT changes only when the touch listener sees
 * the scroll settle.
 */
public class ProfileFragment extends Fragment implements ScrollViewListener {
	
	public final static String TAG = ProfileFragment.class.getSimpleName();
	/**
	 * Message code sent by DatePickerFragment.onDateSet to ChangeBirthDayHandler once the map
	 * already holds the new date.
	 */
	public final static int MESSAGE_CHANGE_BIRTHDAY = 1;

	/**
	 * Save prompt last built by showAlertDialog; onStop dismisses it while an import is running.
	 */
	private AlertDialog alertDialog;
	/**
	 * True from just before the save prompt appears until one of its buttons is handled, and also
	 * held true around the tab switch in afterShowAlertDialog; public so other classes can read
	 * it.
	 */
	public boolean mAfterShowAlertDialogFlag;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private MedicalRecordDao mMedicalRecordDao;
	private ImageButton mBack;
	private Button mBtnHealthProfile;
	private ChangeBirthDayHandler mChangeBirthDayHandler;
	/**
	 * Read once in onCreate; only its SCREEN_WIDTH entry is used, to find the content position
	 * under the screen's centre.
	 */
	private HashMap<String, Integer> mScreenResolutionMap;
	/**
	 * Working values keyed GENDER_TYPE, BIRTHDAY_YEAR, BIRTHDAY_MONTH (zero-based, as Calendar
	 * uses), BIRTHDAY_DAY, WEIGHT_UNIT, HEIGHT (centimetres) and HEIGHT_X_POSITION; rebuilt by
	 * initValue and shared by reference with DatePickerFragment.
	 */
	private HashMap<String, Integer> mProfileMap;
	/**
	 * Snapshot of mProfileMap taken by backupData; isModify compares the working map against it.
	 */
	private HashMap<String, Integer> mBackupProfileMap;
	/**
	 * 16sp paint used only to measure label text so setHeightPicker can centre each label on its
	 * tick.
	 */
	private Paint mTextPaint;
	private Locale mLocale;
	private TextView mBirthday;
	private TextView mHeight;
	private RadioGroup mGenderType;
	private RadioGroup mHeightUnit;
	private RelativeLayout mHeightPickerLayout;
	private HeightPickerScrollView mHeightPicker;
	private QuestionFragment mQuestionFragment;
	protected SettingService mSettingService;
	
	public static ProfileFragment newInstance() {
		ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }
	
	/**
	 * DEMO_MODE is turned into text and parsed, so only a stored value whose text is true,
	 * ignoring case, enables it; one database handle backs both the record DAO and the setting
	 * service.
	 */
	private void setInstance() {
		boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
    	mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		mMedicalRecordDao = new MedicalRecordDao(mDb);
		mSettingService = new SettingService(mDb, demoMode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database objects must exist before any save, and the screen width before
        // onCreateView positions the height picker.
        setInstance();
        mTextPaint = new Paint();
        mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_SP));
        mLocale = this.getResources().getConfiguration().locale;
        mChangeBirthDayHandler = new ChangeBirthDayHandler(this);
        mScreenResolutionMap = GuiUtils.getScreenResolution(getActivity());
    }

	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container,
  	        Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
  		View view = inflater.inflate(R.layout.profile, container, false);
  		// Order matters: views are found before listeners are attached, and listeners are attached
  		// before initValue, so the check() calls there can fire the radio listeners, which write
  		// the same values the init methods store. backupData runs last so the snapshot equals the
  		// loaded values and isModify starts false.
  		findViews(view);
  		setListeners();
  		initValue();
  		backupData();
  		return view;
  	}
	
	/**
	 * Converts the content x under the screen centre into a height for display only. At density 1,
	 * 60dp per 10 cm is 6 px per cm; with a 720 px screen and scroll x 840 the centre sits at
	 * 1200, so 1200 / 6 − 30 = 170 cm. The 30 cm and 36 inch offsets match the zero label drawn at
	 * the third tick by setHeightPicker.
	 */
	@Override
	public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
		if (getActivity() != null) {
			int screenWidth = mScreenResolutionMap.get("SCREEN_WIDTH");
			int pickerLeftX = x + (screenWidth / 2);
			int heightUnitCheckButtonId = mHeightUnit.getCheckedRadioButtonId();
			String heightStr = "";
			switch (heightUnitCheckButtonId) {
				case R.id.metric: {
					float heightUnitWidth = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP);
    				float oneCmWidth = heightUnitWidth / 10;
    				int height = (int) (pickerLeftX / oneCmWidth) - 30;
    				heightStr = height + " " + getString(R.string.cm);
					break;
				}
				case R.id.imperial: {
					// 72dp per foot gives 6 px per inch at density 1; a centre at 576 gives 8 ft 0
					// in, minus 36 inches is 60 inches, shown as 5 ft 0 in. The float remainder
					// keeps the part of a foot past the last whole tick.
					float oneFtWidth = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
    				float oneInWidth = oneFtWidth / 12;
    				int ft = (int) (pickerLeftX / oneFtWidth);
    				int in = (int) ((pickerLeftX % oneFtWidth) / oneInWidth);
    				int heightIn = (ft * 12) + in - 36;
    				ft = heightIn / 12;
    				in = heightIn % 12;
    				heightStr = ft + " " + getString(R.string.ft) + " " + in + " " + getString(R.string.in);
					break;
				}
			}
			mHeight.setText(heightStr);
		}
	}
	
	@Override
  	public void onStart() {
		super.onStart();
  	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Closes the date picker by its tag through the parent fragment's child manager; the save
		// prompt is closed only while ImportActivity reports an import in progress.
		GuiUtils.dismissDialogFragment(getParentFragment().getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
		if (ImportActivity.sStartImport && alertDialog != null) {
			alertDialog.dismiss();
		}
	}
	
	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
    	mBtnHealthProfile = (Button) view.findViewById(R.id.btn_health_profile);
    	mHeightPickerLayout = (RelativeLayout) view.findViewById(R.id.height_picker_layout);
		mGenderType = (RadioGroup) view.findViewById(R.id.gender_type);
		mHeightUnit = (RadioGroup) view.findViewById(R.id.height_unit);
		mHeight = (TextView) view.findViewById(R.id.height);
		mBirthday = (TextView) view.findViewById(R.id.birthday);
		mHeightPicker = (HeightPickerScrollView) view.findViewById(R.id.height_picker_scroll_view);
	}
	
	/**
	 * A stored year above zero sets the calendar; otherwise today's date is shown and put in the
	 * map. The month is Calendar's zero-based month, so it passes unchanged to and from
	 * DatePickerDialog.
	 */
	private void initBirthday() {
		int year = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
				"BIRTHDAY_YEAR", PreferenceDefaultValue.BIRTHDAY_YEAR);
		int month = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
				"BIRTHDAY_MONTH", PreferenceDefaultValue.BIRTHDAY_MONTH);
		int day = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
				"BIRTHDAY_DAY", PreferenceDefaultValue.BIRTHDAY_DAY);
		Calendar c = Calendar.getInstance();
		if (year > 0) {
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
		}
		mBirthday.setText(DateUtils.getDateString(getActivity(), mLocale, c.getTime(), false, false));
		mProfileMap.put("BIRTHDAY_YEAR", c.get(Calendar.YEAR));
		mProfileMap.put("BIRTHDAY_MONTH", c.get(Calendar.MONTH));
		mProfileMap.put("BIRTHDAY_DAY", c.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Gender is stored as the string "0" for male and anything else counts as female; the map
	 * keeps it as 0 or 1.
	 */
	private void initGenderType() {
		boolean isMaleChecked = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
				"GENDER_TYPE", "0").toString()
				.equals("0");
		if (isMaleChecked) {
			mGenderType.check(R.id.male);
		} else {
			mGenderType.check(R.id.female);
		}
		mProfileMap.put("GENDER_TYPE", isMaleChecked ? 0 : 1);
	}
	
	/**
	 * The height unit comes from the WEIGHT_UNIT key, "0" meaning metric, so height and weight
	 * share one unit setting. HEIGHT defaults to 170 and is kept in centimetres; the map entries
	 * are written before setHeightText, which reads HEIGHT back from the map.
	 */
	private void initHeight() {
		boolean isMetric = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
				"WEIGHT_UNIT", "0")).equals("0");
		int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
				"HEIGHT", 170);
		int xPosition = calculateHeightScrollPos(height, isMetric);
		mProfileMap.put("WEIGHT_UNIT", isMetric ? 0 : 1);
		mProfileMap.put("HEIGHT", height);
		mProfileMap.put("HEIGHT_X_POSITION", xPosition);
		if (isMetric) {
			mHeightUnit.check(R.id.metric);
		} else {
			mHeightUnit.check(R.id.imperial);
		}
		setHeightText(isMetric);
		setHeightPicker(isMetric);
		// Passing true recomputes the scroll position from HEIGHT rather than reusing the stored
		// HEIGHT_X_POSITION.
		setHeightPickerScrollPosition(true, isMetric);
	}
	
	/**
	 * Rebuilds the ruler labels for the chosen unit, one tick every 60dp (10 cm) or 72dp (1 ft)
	 * and 30 intervals wide. removeAllViews keeps a unit switch from stacking a second set of
	 * labels.
	 */
	private void setHeightPicker(boolean isMetric) {
		int bgId;
		int defaultWidthPx;
		if (isMetric) {
			bgId = R.drawable.bg_weight_unit_cm;
			defaultWidthPx = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP);
		} else {
			bgId = R.drawable.bg_weight_unit_ft;
			defaultWidthPx = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
		}
		mHeightPickerLayout.setBackgroundResource(bgId);
		mHeightPickerLayout.setMinimumWidth(defaultWidthPx * 30);
		mHeightPickerLayout.removeAllViews();
		// Labels sit at ticks 1 to 29; ticks 1 and 2 stay blank and tick 3 shows 0, so metric
		// labels run 0 to 260 cm and imperial ones 0 to 26 ft.
		for (int i = 1; i < 30; i++) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.topMargin = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 20, TypedValue.COMPLEX_UNIT_DIP);
			int lpValue;
			int labelValue = 0;
			int textWidthPx = 0;
			if (isMetric) {
				if (i == 3) {
					textWidthPx = (int) GuiUtils.calTextWidth("0", mTextPaint);
				} else {
					textWidthPx = (int) GuiUtils.calTextWidth("100", mTextPaint);
				}
				// The left margin puts the label's centre on tick i; metric tick 5 at density 1
				// sits at 300 px minus half the width of "100".
				lpValue = i == 1 ? ((defaultWidthPx - (textWidthPx / 2))) : ((i * defaultWidthPx) - (textWidthPx / 2));
				if (i > 3) {
					labelValue = (i - 3) * 10;
				}
			} else {
				if (i < 10) {
					textWidthPx = (int) GuiUtils.calTextWidth("0", mTextPaint);
				} else {
					textWidthPx = (int) GuiUtils.calTextWidth("00", mTextPaint);
				}
				lpValue = i == 1 ? ((defaultWidthPx - (textWidthPx / 2))) : ((i * defaultWidthPx) - (textWidthPx / 2));
				if (i > 3) {
					labelValue = i - 3;
				}
			}
			lp.leftMargin = lpValue;
			TextView tmpView = new TextView(getActivity());
			if (i > 2) {
				tmpView.setText(labelValue + "");
			}
			tmpView.setTextColor(Color.WHITE);
			tmpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mHeightPickerLayout.addView(tmpView, lp);
		}
	}

	/**
	 * post defers the scroll to a later turn of the UI thread, after this call has returned, so it
	 * acts on the labels setHeightPicker has just rebuilt. The chosen position is stored back as
	 * HEIGHT_X_POSITION, which isModify also compares.
	 */
	private void setHeightPickerScrollPosition(final boolean isHeightUnitChanged, final boolean isMetric) {
		mHeightPicker.post(new Runnable() {
			@Override
			public void run() {
				int positionX = mProfileMap.get("HEIGHT_X_POSITION");
				if (isHeightUnitChanged) {
					int height = mProfileMap.get("HEIGHT");
					positionX = calculateHeightScrollPos(height, isMetric);
				}
				mProfileMap.put("HEIGHT_X_POSITION", positionX);
				mHeightPicker.smoothScrollTo(positionX, 0);
			}
		});
	}
	
	/**
	 * Inverse of the mapping in onScrollChanged: the scroll x that puts a centimetre height under
	 * the screen centre. Metric at density 1 with a 720 px screen turns 170 cm into 200 × 6 − 360
	 * = 840. Imperial converts to feet and inches, adds the 36 inch offset and renormalises; 60
	 * inches becomes 96, that is 8 ft 0 in, giving 576 − 360 = 216.
	 */
	private int calculateHeightScrollPos(int height, boolean isMetric) {
		int screenWidth = mScreenResolutionMap.get("SCREEN_WIDTH");
		int positionX;
		if (isMetric) {
    		float heightUnitWidth = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP);
    		float oneCmWidth = heightUnitWidth / 10;
    		height += 30;
            positionX = (int) ((height * oneCmWidth) - (screenWidth / 2));
    	} else {
    		float oneFtWidth = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
    		float oneInWidth = oneFtWidth / 12;
    		HashMap<String, Integer> ftInMap = MathUtils.convertMetricToImperial(height);
    		int tmp = ftInMap.get("FT") * 12;
        	tmp += ftInMap.get("IN") + 36;
        	int ft = tmp / 12;
    		int in = tmp % 12;
        	positionX = (int) ((ft * oneFtWidth) + (in * oneInWidth) - (screenWidth / 2));
    	}
		return positionX;
	}
	
	/**
	 * HEIGHT is kept in centimetres, so imperial text is converted on each call rather than
	 * stored.
	 */
	private void setHeightText(boolean isMetric) {
		int height = mProfileMap.get("HEIGHT");
		String heightText;
		if (!isMetric) {
			HashMap<String, Integer> ftInMap = MathUtils.convertMetricToImperial(height);
			heightText = String.valueOf(ftInMap.get("FT")) + " " + getString(R.string.ft) + " " 
					+ String.valueOf(ftInMap.get("IN")) + " " + getString(R.string.in);
		} else {
			heightText = height + " " + getString(R.string.cm);
		}
		mHeight.setText(heightText);
	}
	
	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
		mBtnHealthProfile.setOnClickListener(mOnClickListener);
		mGenderType.setOnCheckedChangeListener(mGenderTypeOnCheckedChangeListener);
		mHeightUnit.setOnCheckedChangeListener(mHeightUnitOnCheckedChangeListener);
		mBirthday.setOnClickListener(mBirthdayOnClickListener);
		mHeightPicker.setScrollViewListener(this);
		mHeightPicker.setOnTouchListener(mHeightPickerOnTouchListener);
	}
	
	/**
	 * Only the health-profile button uses this listener; leaving for the question page goes
	 * through the Child save check.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_health_profile:
					onBackPressed(TDLinkEnum.LeavePageState.Child, null);
					break;
			}
		}
	};
	
	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			onBackPressed(TDLinkEnum.LeavePageState.Back, null);
		}
	};
	
	/**
	 * Keeps the map in step with the radio choice; any id other than male records 1.
	 */
	private RadioGroup.OnCheckedChangeListener mGenderTypeOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			boolean isMaleChecked = false;
			switch (checkedId) {
				case R.id.male:
					isMaleChecked = true;
					break;
				case R.id.female:
					isMaleChecked = false;
					break;
			}
			mProfileMap.put("GENDER_TYPE", isMaleChecked ? 0 : 1);
		}
	};
	
	/**
	 * Switching unit leaves HEIGHT in centimetres untouched; only WEIGHT_UNIT, the label text, the
	 * ruler and its scroll position change, the last recomputed from HEIGHT since
	 * isHeightUnitChanged is true here.
	 */
	private RadioGroup.OnCheckedChangeListener mHeightUnitOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			boolean isMetric = false;
			boolean isHeightUnitChanged = true;
			switch (checkedId) {
				case R.id.metric:
					isMetric = true;
					break;
				case R.id.imperial:
					isMetric = false;
					break;
			}
			mProfileMap.put("WEIGHT_UNIT", isMetric ? 0 : 1);
			setHeightText(isMetric);
			setHeightPicker(isMetric);
			setHeightPickerScrollPosition(isHeightUnitChanged, isMetric);
		}
	};
	
	private View.OnClickListener mBirthdayOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Hands the handler and the live map to the dialog, which is added to this fragment's
			// child manager under the tag onStop looks for.
			DialogFragment newFragment = DatePickerFragment.newInstance(mChangeBirthDayHandler, mProfileMap);
	    	newFragment.show(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
		}
	};
	
	/**
	 * Detects when the picker comes to rest after the finger lifts: ACTION_UP queues a message
	 * after 5 ms, and each message compares the scroll x with the last reading, re-polling every
	 * 200 ms until two readings match, then handleStop turns the resting position into a stored
	 * height. onTouch returns false so the scroll view still handles the gesture.
	 */
	private View.OnTouchListener mHeightPickerOnTouchListener = new View.OnTouchListener() {
	    // Survives between gestures, so a first poll that finds the picker where the previous
	    // gesture left it stops at once.
	    private int lastX = 0;
	    // Message code for these polls; the handler ignores messages with any other code.
	    private int touchEventId = -9983761;
	    Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            View scroller = (View) msg.obj;
	            if (msg.what == touchEventId){
	                if (lastX == scroller.getScrollX()) {
	                    handleStop(scroller);
	                } else {
	                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 200);
	                    lastX = scroller.getScrollX();
	                }
	            }
	        }
	    };
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	if(event.getAction() == MotionEvent.ACTION_UP) {
	            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
	    	}
        	return false;
	    }
	    
	    private void handleStop(Object view) {
	    	// Needs the activity for unit conversion, so nothing happens once the fragment is
	    	// detached.
	    	if (getActivity() != null) {
	    		HeightPickerScrollView scroller = (HeightPickerScrollView) view;
	        	int screenWidth = mScreenResolutionMap.get("SCREEN_WIDTH");
	        	int coordinateX = scroller.getScrollX() + (screenWidth / 2);
	        	int heightUnitCheckButtonId = mHeightUnit.getCheckedRadioButtonId();
	        	int height = 0;
	        	boolean isMetric = false;
				switch (heightUnitCheckButtonId) {
					case R.id.metric: {
						isMetric = true;
						float heightUnitWidth = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP);
	    				float oneCmWidth = heightUnitWidth / 10;
	    				// Same centre mapping as onScrollChanged; results above 225 or below 3 cm
	    				// are clamped and the picker scrolls back to the limit.
	    				height = (int) (coordinateX / oneCmWidth) - 30;
	    				if (height > 225) {
	    					height = 225;
	    					int positionX = calculateHeightScrollPos(225, isMetric);
	            			mHeightPicker.smoothScrollTo(positionX, 0);
	    				} else if (height < 3) {
	    					height = 3;
	    					int positionX = calculateHeightScrollPos(3, isMetric);
	            			mHeightPicker.smoothScrollTo(positionX, 0);
	    				}
						break;
					}
					case R.id.imperial: {
						float oneFtWidth = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
	    				float oneInWidth = oneFtWidth / 12;
	    				int ft = (int) (coordinateX / oneFtWidth);
	    				int in = (int) ((coordinateX % oneFtWidth) / oneInWidth);
	    				// The whole height is kept as total inches with zero feet
	    				in = (ft * 12) + in - 36;
	    				ft = 0;
	    				// Converts the total inches to whole centimetres; the loop then tests
	    				// height + i against the same total inches and on each match adds one to
	    				// height, stopping at the first mismatch, so height rises by at most 3.
	    				height = (int) MathUtils.convertImperialToMetric(ft, in);
	    				for (int i = 1; i <= 3; i++) {
	    					HashMap<String, Integer> ftInMap = MathUtils.convertMetricToImperial(height + i);
	    					if (ftInMap.get("FT") * 12 + ftInMap.get("IN") == (ft * 12) + in) {
	    						height += 1;
	    					} else {
	    						break;
	    					}
	    				}
	    				// Over 88 inches clamps to 7 ft 4 in and applies the same nudge, comparing
	    				// feet and inches separately; under 1 inch clamps to 3 cm. Both branches
	    				// scroll the picker back to the clamped height.
	    				if (in > 88) {
	    					ft = 7;
	    					in = 4;
	    					height = (int) MathUtils.convertImperialToMetric(ft, in);
		    				for (int i = 1; i <= 3; i++) {
		    					HashMap<String, Integer> ftInMap = MathUtils.convertMetricToImperial(height + i);
		    					if (ftInMap.get("FT").equals(ft) && ftInMap.get("IN").equals(in)) {
		    						height += 1;
		    					} else {
		    						break;
		    					}
		    				}
	    					int positionX = calculateHeightScrollPos(height, isMetric);
	            			mHeightPicker.smoothScrollTo(positionX, 0);
	    				} else if (in < 1) {
	    					height = 3;
	    					int positionX = calculateHeightScrollPos(3, isMetric);
	            			mHeightPicker.smoothScrollTo(positionX, 0);
	    				} 
						break;
					}
				}
				// Only this settled value reaches the map; the text shown during scrolling is
				// never stored.
				mProfileMap.put("HEIGHT", height);
	    	}
	    }
	};
	
	/**
	 * Holds the fragment weakly so a queued message does not keep a destroyed fragment alive; it
	 * redraws the birthday label from the map, which onDateSet has already updated.
	 */
	private static class ChangeBirthDayHandler extends Handler {
		private final WeakReference<ProfileFragment> mFragment; 
		public ChangeBirthDayHandler(ProfileFragment fragment) {
			mFragment = new WeakReference<ProfileFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			ProfileFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
					case MESSAGE_CHANGE_BIRTHDAY:
						int year = fragment.mProfileMap.get("BIRTHDAY_YEAR");
						int month = fragment.mProfileMap.get("BIRTHDAY_MONTH");
						int day = fragment.mProfileMap.get("BIRTHDAY_DAY");
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);
		        		fragment.mBirthday.setText(DateUtils.getDateString(fragment.getActivity(), fragment.mLocale, c.getTime(), false, false));
						break;
				}
			}
		}
	}

	/**
	 * Date dialog that writes the picked date into the map it shares with ProfileFragment and then
	 * signals the handler to refresh the label.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
		private HashMap<String, Integer> mProfileMap;
		private Handler mChangeDateHandler;
		
		/**
		 * The map and handler travel in fields, not arguments, so a dialog the system recreates
		 * has them null until onCreateDialog fetches them from its parent.
		 */
		public static DatePickerFragment newInstance(Handler handler, HashMap<String, Integer> profileMap) {
			DatePickerFragment fragment = new DatePickerFragment();
			fragment.mChangeDateHandler = handler;
			fragment.mProfileMap = profileMap;
	        return fragment;
	    }
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // After recreation the fields set in newInstance are gone, so the parent
	        // ProfileFragment supplies its current map and handler.
	        if (mProfileMap == null && getParentFragment() instanceof ProfileFragment) {
	        	ProfileFragment parent = (ProfileFragment) getParentFragment();
	        	mProfileMap = parent.mProfileMap;
	        	mChangeDateHandler = parent.mChangeBirthDayHandler;
	        }
	        int year = mProfileMap.get("BIRTHDAY_YEAR");
	        int month = mProfileMap.get("BIRTHDAY_MONTH");
	        int day = mProfileMap.get("BIRTHDAY_DAY");
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }
	
	    /**
	     * The map is written first so the handler, which reads the date back from it, shows the
	     * new value.
	     */
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	mProfileMap.put("BIRTHDAY_YEAR", year);
			mProfileMap.put("BIRTHDAY_MONTH", month);
			mProfileMap.put("BIRTHDAY_DAY", day);
			mChangeDateHandler.sendEmptyMessage(MESSAGE_CHANGE_BIRTHDAY);
	    }
	}
  	
  	/**
  	 * A fresh map replaces any earlier one; gender, birthday and height each read their preference
  	 * and fill their keys.
  	 */
  	private void initValue() {
  		mProfileMap = new HashMap<String, Integer>();
  		initGenderType();
    	initBirthday();
    	initHeight();
  	}
  	
  	/**
  	 * Gender and unit are stored as strings and the other keys as integers, matching how the init
  	 * methods read them back. Preferences are written before the BMI update and the setting table
  	 * update; the table gets two calls because one map holds strings and the other integers.
  	 */
  	private void saveValue() {
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GENDER_TYPE", mProfileMap.get("GENDER_TYPE").toString());
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BIRTHDAY_YEAR", mProfileMap.get("BIRTHDAY_YEAR"));
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BIRTHDAY_MONTH", mProfileMap.get("BIRTHDAY_MONTH"));
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BIRTHDAY_DAY", mProfileMap.get("BIRTHDAY_DAY"));
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_UNIT", mProfileMap.get("WEIGHT_UNIT").toString());
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HEIGHT", mProfileMap.get("HEIGHT"));
  		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HEIGHT_X_POSITION", mProfileMap.get("HEIGHT_X_POSITION"));
  		backupData();
  		updateAllWeightBMI(); // Recalculate the BMI of all weight records with the saved profile
  		HashMap<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put("GENDER_TYPE", mProfileMap.get("GENDER_TYPE").toString());
		tmpMap.put("WEIGHT_UNIT", mProfileMap.get("WEIGHT_UNIT").toString());
		mSettingService.updateSettingConfig(tmpMap);
		HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>();
		tmpMap2.put("HEIGHT", mProfileMap.get("HEIGHT"));
		mSettingService.updateSettingConfig(tmpMap2);
  	}
  	
  	/**
  	 * Recomputes BMI for every body-weight record in the current demo mode from its value1 weight,
  	 * stores it in value3 and writes each record back one at a time.
  	 */
  	private void updateAllWeightBMI() {
    	boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), 
    			"DEMO_MODE", false).toString());
    	List<MedicalRecord> list = mMedicalRecordDao.findMedicalRecordByMeasureType(String.valueOf(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue()), demoMode);
    	for (MedicalRecord vo: list) {
    		double bmiValue = MedicalRecordUtils.calculateBmi(getActivity(), (float) vo.getValue1());
    		vo.setValue3(bmiValue);
    		mMedicalRecordDao.updateMedicalRecordValue3(vo);
    	}
    }
  	
  	/**
  	 * Copies the seven keys one by one; a null working map leaves the snapshot null.
  	 */
  	private void backupData() {
  		if (mProfileMap != null) {
			mBackupProfileMap = new HashMap<String, Integer>();
			mBackupProfileMap.put("GENDER_TYPE", mProfileMap.get("GENDER_TYPE"));
			mBackupProfileMap.put("BIRTHDAY_YEAR", mProfileMap.get("BIRTHDAY_YEAR"));
			mBackupProfileMap.put("BIRTHDAY_MONTH", mProfileMap.get("BIRTHDAY_MONTH"));
			mBackupProfileMap.put("BIRTHDAY_DAY", mProfileMap.get("BIRTHDAY_DAY"));
			mBackupProfileMap.put("WEIGHT_UNIT", mProfileMap.get("WEIGHT_UNIT"));
			mBackupProfileMap.put("HEIGHT", mProfileMap.get("HEIGHT"));
			mBackupProfileMap.put("HEIGHT_X_POSITION", mProfileMap.get("HEIGHT_X_POSITION"));
		} else {
			mBackupProfileMap = null;
		}
  	}
  	
  	/**
  	 * Reports a change as soon as any of the seven keys differs from the snapshot, so a new
  	 * HEIGHT_X_POSITION alone counts. It expects the snapshot to exist whenever the map does, as
  	 * onCreateView sets both; with no working map it reports a change only if a snapshot exists.
  	 */
  	public boolean isModify() {
  		if (mProfileMap != null) {
			if (!mBackupProfileMap.get("GENDER_TYPE").equals(mProfileMap.get("GENDER_TYPE"))) {
				return true;
			}
			if (!mBackupProfileMap.get("BIRTHDAY_YEAR").equals(mProfileMap.get("BIRTHDAY_YEAR"))) {
				return true;
			}
			if (!mBackupProfileMap.get("BIRTHDAY_MONTH").equals(mProfileMap.get("BIRTHDAY_MONTH"))) {
				return true;
			}
			if (!mBackupProfileMap.get("BIRTHDAY_DAY").equals(mProfileMap.get("BIRTHDAY_DAY"))) {
				return true;
			}
			if (!mBackupProfileMap.get("WEIGHT_UNIT").equals(mProfileMap.get("WEIGHT_UNIT"))) {
				return true;
			}
			if (!mBackupProfileMap.get("HEIGHT").equals(mProfileMap.get("HEIGHT"))) {
				return true;
			}
			if (!mBackupProfileMap.get("HEIGHT_X_POSITION").equals(mProfileMap.get("HEIGHT_X_POSITION"))) {
				return true;
			}
		} else {
			if (mBackupProfileMap != null) {
				return true;
			}
		}
  		return false;
  	}
  	
  	/**
  	 * Three-way prompt: yes saves and then leaves, cancel stays with the edits kept, and no
  	 * snapshots the unsaved edits so the page no longer counts as changed, then leaves. For Child
  	 * this page stays in the back stack, so no also reloads the stored values before the questions
  	 * open.
  	 */
  	private void showAlertDialog(final TDLinkEnum.LeavePageState state, String saveStr, final Object param) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle((state == TDLinkEnum.LeavePageState.Back) ? R.string.profile : R.string.tab_setting)
		.setMessage(saveStr)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveValue();
				backupData();
				afterShowAlertDialog(state, R.string.yes, param);
				mAfterShowAlertDialogFlag = false;
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mAfterShowAlertDialogFlag = false;//cancel			
			}
		});
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				backupData();
				if (state == TDLinkEnum.LeavePageState.Child) {
					initValue();
				}
				afterShowAlertDialog(state, R.string.no, param);
				mAfterShowAlertDialogFlag = false;
			}
		});
		// Set before show so the flag is true for as long as the prompt is visible.
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}
  	
  	/**
  	 * Back pops the parent's child back stack. Tab pops it and switches to the tab whose tag is
  	 * param, so param must not be null, while a cancel clickId returns to the settings tab. Child
  	 * replaces the fragment_stack container with QuestionFragment and adds that to the back stack
  	 * so back returns here.
  	 */
  	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickId, Object param) {
  		switch (state) {
			case Back:
				getParentFragment().getChildFragmentManager().popBackStack();
				break;
			case Tab:
				MainActivity activity = (MainActivity) getActivity();
				TabHost tabBar = activity.getTabBar();
		        if (tabBar != null) {
		        	if (clickId == R.string.cancel) {
		        		tabBar.setCurrentTabByTag("TAB_SETTING");
		        	} else {
		        		mAfterShowAlertDialogFlag = true;
		        		getParentFragment().getChildFragmentManager().popBackStack();
		        		tabBar.setCurrentTabByTag(param.toString());
		        		mAfterShowAlertDialogFlag = false;
		        	}
		        }
				break;
			case Child:
				mQuestionFragment = QuestionFragment.newInstance();
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_stack, mQuestionFragment, "QuestionFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
				break;
		}
  	}
  	
  	/**
  	 * Entry point for every way of leaving the page; with nothing changed it navigates as if no
  	 * had been chosen, otherwise it asks through the save prompt.
  	 */
  	public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
  		if (isModify()) {
			showAlertDialog(state, getString(R.string.saveandleave), param);
		} else {
			afterShowAlertDialog(state, R.string.no, param);
		}
  	}

}
