/*
 * Runs a sign-up form that keeps the typed username, password, email, gender and birthday in a
 * string map keyed by the same TEMP_ names used in shared preferences. The map is filled from
 * preferences when the view is built, updated by field watchers, the gender radio group and a
 * nested date-picker dialog, and snapshotted into a backup copy so isModify can tell whether
 * anything changed. Pressing create checks connectivity and the fields, writes changed values back
 * to preferences, then reads them back to build a registration payload. That payload is passed to
 * the web service object supplied at construction. Birthday changes travel from the dialog to the
 * form through a weakly held Handler message.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.DbConst;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.interfaces.OnNewAccountListener;
import com.velveria.tdlink.tesilife.interfaces.TextWatcherExtendedListener;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.service.TeleHealthService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.InternetUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.webservice.WebServiceFunc;
import com.velveria.tdlink.tesilife.webservice.WebServiceIDataNewAccount;
import com.velveria.tdlink.tesilife.webservice.WebServiceRegister;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fields set by newInstance are plain members, not arguments, so an instance the system recreates
 * has a null listener and web service object.
 */
public class NewAccountFragment extends Fragment {
	public static final String TAG = "NewAccountFragment";

	private OnNewAccountListener mHandler;
	public ImageButton mBack;
	private RadioGroup mGenderType;
	private AEditText mBirthday;
	private AEditText mUserName;
	private AEditText mPassword;
	private AEditText mEmail;
	private Button mCreate;
	/**
	 * Working copy of the form, shared by reference with the date-picker dialog, so the dialog's
	 * writes land here directly; every value is a string, with month zero-based as in Calendar.
	 */
	private HashMap<String, String> mMap;
	/**
	 * Snapshot of the working map at load or save time; isModify compares the two key by key.
	 */
	private HashMap<String, String> mBackupMap;
	private ChangeBirthDayHandler mChangeBirthDayHandler;
	private WebServiceRegister mWebServiceNewAccount;
	private WebServiceFunc mWebServiceFunc;

	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private MedicalRecordDao mMedicalRecordDao;

	protected SettingService mSettingService;
	private Locale mLocale;

	/**
	 * Stores the back/result listener and the web service object without saving them in a Bundle,
	 * which is why onCreate leaves the page when restored from saved state.
	 */
	public static NewAccountFragment newInstance(OnNewAccountListener handler,
			WebServiceFunc webServiceFunc) {
		NewAccountFragment f = new NewAccountFragment();
		f.mHandler = handler;
		f.mWebServiceFunc = webServiceFunc;

		return f;
	}

	private void setInstance() {
		// The stored flag is turned into text and parsed, so only a value whose text is "true"
		// (any case) enables demo mode.
		boolean isDemo = Boolean
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						getActivity(), "DEMO_MODE", Boolean.valueOf(false))
						.toString());

		// Opens the database here so the medical record DAO and the setting service share the same
		// connection; saveValue needs mSettingService to exist.
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		mMedicalRecordDao = new MedicalRecordDao(mDb);
		mSettingService = new SettingService(mDb, isDemo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInstance();
		mLocale = getResources().getConfiguration().locale;
		// Created before the view so the birthday listener and a recreated date picker can both
		// find it.
		mChangeBirthDayHandler = new ChangeBirthDayHandler(this);
		// Restored with a rebuilt screen, without the page and web service it reports to: it goes
		// back, and the register page under it goes back too.
		if (savedInstanceState != null) getFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.new_account, container, false);
		// Order matters: views must exist before listeners attach, and initValue must create the
		// map before backupData copies it.
		findViews(view);
		setListeners();
		// initGenderType calls check() on the radio group, which already fires the gender
		// listener; that works only because initValue has created the map first.
		initValue();
		backupData();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// hide DatePickerFragment dialog
		GuiUtils.dismissDialogFragment(getParentFragment()
				.getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
		if (ImportActivity.sStartImport)
			;
	}

	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mGenderType = (RadioGroup) view.findViewById(R.id.gender_type);
		mUserName = (AEditText) view.findViewById(R.id.et_username);
		mPassword = (AEditText) view.findViewById(R.id.et_password);
		mBirthday = (AEditText) view.findViewById(R.id.et_birthday);
		mEmail = (AEditText) view.findViewById(R.id.et_email);
		mCreate = (Button) view.findViewById(R.id.btn_create);
	}

	/**
	 * Loads the saved birthday; when the stored year is not positive the calendar keeps today's
	 * date, and today's date is what goes into the map and opens the picker.
	 */
	private void initBirthday() {
		// The casts assume the preference helper hands back an Integer for these keys.
		int year = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_BIRTHDAY_YEAR",
						PreferenceDefaultValue.BIRTHDAY_YEAR);
		int month = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_BIRTHDAY_MONTH",
						PreferenceDefaultValue.BIRTHDAY_MONTH);
		int day = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_BIRTHDAY_DAY",
						PreferenceDefaultValue.BIRTHDAY_DAY);
		
		Calendar c = Calendar.getInstance();
		if (year > 0) {
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DATE, day);
		}

		// The field shows a date only when at least one part differs from its default, so an
		// untouched birthday leaves the field empty even though the map holds a date.
		if (year != PreferenceDefaultValue.BIRTHDAY_YEAR
				|| month != PreferenceDefaultValue.BIRTHDAY_MONTH
				|| day != PreferenceDefaultValue.BIRTHDAY_DAY) {
			mBirthday.setText(DateUtils.getDateString(getActivity(), mLocale,
					c.getTime(), false, false));
		}

		// Example: stored year 1980, month 0, day 5 puts "1980", "0" and "5" into the map, where
		// month 0 means January.
		mMap.put("TEMP_BIRTHDAY_YEAR", String.valueOf(c.get(Calendar.YEAR)));
		mMap.put("TEMP_BIRTHDAY_MONTH", String.valueOf(c.get(Calendar.MONTH)));
		mMap.put("TEMP_BIRTHDAY_DAY", String.valueOf(c.get(Calendar.DATE)));
	}

	private void initGenderType() {
		// Gender is stored as "0" for male and "1" for female; a missing value reads as "0", so
		// the form starts on male.
		boolean isMale = (SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TEMP_GENDER_TYPE",
				"0").toString()
				.equals("0"));

		if (isMale) {
			mGenderType.check(R.id.male);
		} else {
			mGenderType.check(R.id.female);
		}

		mMap.put("TEMP_GENDER_TYPE", isMale ? "0"
				: "1");
	}

	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
		mGenderType.setOnCheckedChangeListener(mGenderTypeOnCheckedChangeListener);
		mBirthday.setOnClickListener(mBirthdayOnClickListener);
		mUserName.setOnEditTextImeBackListener(mEditTextListener);
		mPassword.setOnEditTextImeBackListener(mEditTextListener);
		mEmail.setOnEditTextImeBackListener(mEditTextListener);
		mUserName.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mPassword.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEmail.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mCreate.setOnClickListener(mCreateOnClickListener);
	}

	public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
	}

	/**
	 * Rebuilds the working map from preferences each time the view is created, discarding any
	 * edits that were not saved.
	 */
	private void initValue() {
		mMap = new HashMap<String, String>();
		
		String userName = SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_USERNAME",
						"").toString();
		String password = SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_PASSWORD",
						"").toString();
		String email = SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_EMAIL",
						"").toString();
		mMap.put("TEMP_USERNAME", userName);
		mMap.put("TEMP_PASSWORD", password);
		mMap.put("TEMP_EMAIL", email);

		initGenderType();
		initBirthday();
	}

	/**
	 * Persists the working map, parsing the birthday strings back to integers, then re-snapshots
	 * so isModify reports false until the next edit.
	 */
	private void saveValue() {
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_GENDER_TYPE", mMap.get("TEMP_GENDER_TYPE"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_BIRTHDAY_YEAR",
				Integer.valueOf(mMap.get("TEMP_BIRTHDAY_YEAR")));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_BIRTHDAY_MONTH",
				Integer.valueOf(mMap.get("TEMP_BIRTHDAY_MONTH")));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_BIRTHDAY_DAY",
				Integer.valueOf(mMap.get("TEMP_BIRTHDAY_DAY")));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_USERNAME", mMap.get("TEMP_USERNAME"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_PASSWORD", mMap.get("TEMP_PASSWORD"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_EMAIL", mMap.get("TEMP_EMAIL"));

		backupData();
		// Only the gender value is also passed to the setting service, in a separate single-entry
		// map.
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put("TEMP_GENDER_TYPE", mMap.get("TEMP_GENDER_TYPE"));
		mSettingService.updateSettingConfig(tmpMap);
	}

	/**
	 * With no working map the backup is also cleared, so isModify returns false when neither
	 * exists.
	 */
	private void backupData() {
		if (mMap != null) {
			mBackupMap = new HashMap<>();
			mBackupMap.put("TEMP_GENDER_TYPE", mMap.get("TEMP_GENDER_TYPE"));
			mBackupMap.put("TEMP_BIRTHDAY_YEAR", mMap.get("TEMP_BIRTHDAY_YEAR"));
			mBackupMap.put("TEMP_BIRTHDAY_MONTH", mMap.get("TEMP_BIRTHDAY_MONTH"));
			mBackupMap.put("TEMP_BIRTHDAY_DAY", mMap.get("TEMP_BIRTHDAY_DAY"));
			mBackupMap.put("TEMP_USERNAME", mMap.get("TEMP_USERNAME"));
			mBackupMap.put("TEMP_PASSWORD", mMap.get("TEMP_PASSWORD"));
			mBackupMap.put("TEMP_EMAIL", mMap.get("TEMP_EMAIL"));
		} else {
			mBackupMap = null;
		}
	}

	/**
	 * Returns true at the first key whose value differs from the snapshot. This relies on
	 * initValue having filled all seven keys, so the backup lookups are never null once the view
	 * exists.
	 */
	public boolean isModify() {
		if (mMap != null) {
			if (!mBackupMap.get("TEMP_GENDER_TYPE").equals(
					mMap.get("TEMP_GENDER_TYPE"))) {
				return true;
			} else if (!mBackupMap.get("TEMP_BIRTHDAY_YEAR").equals(
					mMap.get("TEMP_BIRTHDAY_YEAR"))) {
				return true;
			} else if (!mBackupMap.get("TEMP_BIRTHDAY_MONTH").equals(
					mMap.get("TEMP_BIRTHDAY_MONTH"))) {
				return true;
			} else if (!mBackupMap.get("TEMP_BIRTHDAY_DAY").equals(
					mMap.get("TEMP_BIRTHDAY_DAY"))) {
				return true;
			} else if (!mBackupMap.get("TEMP_USERNAME").equals(
					mMap.get("TEMP_USERNAME"))) {
				return true;
			} else if (!mBackupMap.get("TEMP_PASSWORD").equals(
					mMap.get("TEMP_PASSWORD"))) {
				return true;
			} else if (!mBackupMap.get("TEMP_EMAIL").equals(
					mMap.get("TEMP_EMAIL"))) {
				return true;
			}
		} else {
			if (mBackupMap != null) {
				return true;
			}
		}

		return false;
	}

	public View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mHandler.onBack();
		}
	};

	private RadioGroup.OnCheckedChangeListener mGenderTypeOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		// Clears focus from the text fields first so an open keyboard edit ends before the value
		// is recorded.
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (mUserName.isFocused())
				mUserName.clearFocus();

			if (mPassword.isFocused())
				mPassword.clearFocus();

			if (mBirthday.isFocused())
				mBirthday.clearFocus();

			if (mEmail.isFocused())
				mEmail.clearFocus();

			boolean isMale = false;

			// Only R.id.male yields "0"; the female id and any other id, such as -1 when the group
			// is cleared, yield "1".
			switch (checkedId) {
			case R.id.male: {
				isMale = true;
				break;
			}

			case R.id.female: {
				isMale = false;
				break;
			}
			}

			mMap.put("TEMP_GENDER_TYPE", isMale ? "0"
					: "1");
		}
	};

	private View.OnClickListener mBirthdayOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mUserName.isFocused())
				mUserName.clearFocus();

			if (mPassword.isFocused())
				mPassword.clearFocus();

			if (mBirthday.isFocused())
				mBirthday.clearFocus();

			if (mEmail.isFocused())
				mEmail.clearFocus();

			// The dialog gets the live map, not a copy, so choosing a date changes mMap before the
			// handler message arrives.
			DialogFragment datePickerFragment = DatePickerFragment.newInstance(
					mChangeBirthDayHandler, mMap);
			datePickerFragment.show(getChildFragmentManager(),
					"FRAGMENT_DATE_PICKER_DIALOG");
		}
	};

	private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {
		// Pressing back on the keyboard only drops focus from the field; it does not leave the
		// page.
		public void onImeBack(AEditText ctrl, String text) {
			ctrl.clearFocus();
		}
	};

	private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener() {
		@Override
		public void afterTextChanged(View v, Editable s) {
			switch (v.getId()) {
			case R.id.et_username: {
				mMap.put("TEMP_USERNAME", s.toString());
				break;
			}

			case R.id.et_password: {
				mMap.put("TEMP_PASSWORD", s.toString());
				break;
			}

			case R.id.et_email: {
				mMap.put("TEMP_EMAIL", s.toString());
				break;
			}
			}
		}

		@Override
		public void onTextChanged(View v, CharSequence s, int start,
				int before, int count) {
		}

		@Override
		public void beforeTextChanged(View v, CharSequence s, int start,
				int count, int after) {
		}
	};

	/**
	 * Returns true for any non-null, non-empty text; no other format is checked.
	 */
	public static boolean isValidAccount(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isValidPassword(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns -1 for null or empty text, -2 when the text fails the platform email pattern, and 0
	 * when it matches; callers treat any non-zero code as invalid.
	 */
	private int isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return -1;
		} else if (Patterns.EMAIL_ADDRESS.matcher(target).matches() == false) {
			return -2;
		}

		return 0;
	}

	private View.OnClickListener mCreateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When offline, dismissing the alert calls onBack, so the user leaves the form instead
			// of retrying.
			if (InternetUtils.isOnLine(getActivity()) == false) {
				GuiUtils.showAlertDialog2(getActivity(),
						R.string.registeration, R.string.connet_to_internet,
						false, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mHandler.onBack();
							}
						});
			} else {
				// Disabled first so repeated taps cannot start a second request while this one is
				// prepared.
				mCreate.setEnabled(false);

				if (mUserName.isFocused()) {
					mUserName.clearFocus();
				}

				if (mPassword.isFocused()) {
					mPassword.clearFocus();
				}

				if (mBirthday.isFocused()) {
					mBirthday.clearFocus();
				}

				if (mEmail.isFocused()) {
					mEmail.clearFocus();
				}

				if (mUserName.getText().length() == 0
						|| mPassword.getText().length() == 0
						|| isValidEmail(mEmail.getText()) != 0) {
					// let the user correct the fields and try again
					mCreate.setEnabled(true);
					GuiUtils.showAlertDialog2(getActivity(),
							R.string.registeration,
							R.string.callwebservice_fill_field_error, false,
							null);
				} else {
					// Preferences are updated only when the form changed, and the payload is then
					// read from preferences, so they are the single source for what is sent.
					if (isModify() == true) {
						saveValue();
						backupData();
					}

					String userName = SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_USERNAME",
									"")
							.toString();
					String password = SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_PASSWORD",
									"")
							.toString();
					String email = SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_EMAIL",
									"")
							.toString();
					
					int year = (Integer) SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_BIRTHDAY_YEAR",
									PreferenceDefaultValue.BIRTHDAY_YEAR);
					int month = (Integer) SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_BIRTHDAY_MONTH",
									PreferenceDefaultValue.BIRTHDAY_MONTH);
					int day = (Integer) SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_BIRTHDAY_DAY",
									PreferenceDefaultValue.BIRTHDAY_DAY);
					
					Calendar calBirthday = Calendar.getInstance();
					// The same non-positive-year rule as initBirthday applies: the birthday then
					// falls back to today's date.
					if (year > 0) {
						calBirthday.set(Calendar.YEAR, year);
						calBirthday.set(Calendar.MONTH, month);
						calBirthday.set(Calendar.DATE, day);
					}

					boolean isMale = (SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_GENDER_TYPE",
									"0")
							.toString().equals("0"));
					// Formats with a US locale so the digits and separators stay fixed; example:
					// 1980, month 0, day 5 becomes "1980/01/05".
					String birth = new SimpleDateFormat("yyyy/MM/dd", Locale.US)
							.format(calBirthday.getTime());

					Map<String, String> biologicalClockTimeMap = TeleHealthService
							.getTimeMap(getActivity());
					String tmp_url = 
							SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"TEMP_TELEHEALTH_URL",
									"")
									.toString();
					// With no stored URL nothing is sent; the button is re-enabled and no message
					// is shown.
					if (!TextUtils.isEmpty(tmp_url)) {

						boolean is99jko = false;
						boolean ishongkong = false;
						String groupAccount = "studioatw";
						String groupPassword = "GROUP_PASSWORD_PLACEHOLDER_TW";

						// Entries 3 and 4 of the URL table each select their own group credentials
						// and set one of the two flags; any other URL keeps the first pair with
						// both flags false.
						if (tmp_url
									.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[3])) {
							groupAccount = "99jkom";
							groupPassword = "GROUP_PASSWORD_PLACEHOLDER_99JKO";
							is99jko = true;
						} else if (tmp_url
								.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[4])) {
							groupAccount = "studioahk";
							groupPassword = "GROUP_PASSWORD_PLACEHOLDER_HK";
							ishongkong = true;
						}

						// The username is passed twice, in two separate argument slots, and the
						// five daily times come from the time map by key.
						WebServiceIDataNewAccount idata = new WebServiceIDataNewAccount(
								groupAccount, groupPassword, userName,
								userName, password, birth, isMale ? "0"
										: "1",
								email,
								biologicalClockTimeMap.get("GET_UP_TIME"),
								biologicalClockTimeMap.get("BREAKFAST_TIME"),
								biologicalClockTimeMap.get("LUNCH_TIME"),
								biologicalClockTimeMap.get("DINNER_TIME"),
								biologicalClockTimeMap.get("SLEEP_TIME"), is99jko, ishongkong);
						// The account payload is wrapped in a second request object, and only its
						// content string reaches the web service; the button stays disabled here
						// once the request is handed off.
						mWebServiceNewAccount = new WebServiceRegister(
								"ifora", "ifora", "A0001",
								idata.getContent(), is99jko, ishongkong);

						String content = mWebServiceNewAccount.getContent();

						mWebServiceFunc.newAccountFunc(content, is99jko, ishongkong);
					} else {
						mCreate.setEnabled(true);
					}
				}
			}
		}
	};

	/**
	 * Holds the form weakly so a pending message does not keep a destroyed fragment alive; a
	 * message that arrives after the form is gone is dropped.
	 */
	private static class ChangeBirthDayHandler extends Handler {
		private final WeakReference<NewAccountFragment> mFragment;

		public ChangeBirthDayHandler(NewAccountFragment fragment) {
			mFragment = new WeakReference<NewAccountFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NewAccountFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				// Message 1 only redraws the birthday text from the map, which the dialog has
				// already updated; unlike initBirthday, the year is applied even when it is not
				// positive.
				case 1: {
					int year = Integer.valueOf(fragment.mMap
							.get("TEMP_BIRTHDAY_YEAR"));
					int month = Integer.valueOf(fragment.mMap
							.get("TEMP_BIRTHDAY_MONTH"));
					int day = Integer.valueOf(fragment.mMap
							.get("TEMP_BIRTHDAY_DAY"));
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DATE, day);

					fragment.mBirthday.setText(DateUtils.getDateString(
							fragment.getActivity(), fragment.mLocale,
							c.getTime(), false, false));
					break;
				}
				}
			}
		}
	}

	/**
	 * Date dialog that reads and writes the birthday keys of the map it is given, then signals the
	 * handler so the form redraws.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		private Handler mChangeDateHandler;
		private HashMap<String, String> mProfileMap;

		public static DatePickerFragment newInstance(Handler handler,
				HashMap<String, String> profileMap) {
			DatePickerFragment fragment = new DatePickerFragment();
			fragment.mChangeDateHandler = handler;
			fragment.mProfileMap = profileMap;

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A recreated dialog has lost both fields, so it takes them back from the parent form
			// when that parent is this form type.
			if (mProfileMap == null
					&& getParentFragment() instanceof NewAccountFragment) {
				NewAccountFragment parent = (NewAccountFragment) getParentFragment();
				mProfileMap = parent.mMap;
				mChangeDateHandler = parent.mChangeBirthDayHandler;
			}
			// Calendar and DatePickerDialog both count months from zero, so the stored month
			// passes through without adjustment.
			int year = Integer.valueOf(mProfileMap
					.get("TEMP_BIRTHDAY_YEAR"));
			int month = Integer.valueOf(mProfileMap
					.get("TEMP_BIRTHDAY_MONTH"));
			int day = Integer.valueOf(mProfileMap.get("TEMP_BIRTHDAY_DAY"));

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker picker, int year, int month, int day) {
			// Writes straight into the shared map so the form's isModify sees the new date at
			// once.
			mProfileMap.put("TEMP_BIRTHDAY_YEAR", String.valueOf(year));
			mProfileMap.put("TEMP_BIRTHDAY_MONTH", String.valueOf(month));
			mProfileMap.put("TEMP_BIRTHDAY_DAY", String.valueOf(day));

			// Sent only after all three keys are written, so the handler always formats a complete
			// date.
			mChangeDateHandler.sendEmptyMessage(1);
		}
	}
}
