package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.UploadActivity;
import com.velveria.tdlink.tesilife.constant.DbConst;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.constant.WebServiceConst;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.interfaces.OnRegisterListener;
import com.velveria.tdlink.tesilife.interfaces.WebServiceFuncListener;
import com.velveria.tdlink.tesilife.model.MeterProfile;
import com.velveria.tdlink.tesilife.model.TeleHealthSystemUrl;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.InternetUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.webservice.WebServiceFunc;
import com.velveria.tdlink.tesilife.webservice.WebServiceIDataAddMeter;
import com.velveria.tdlink.tesilife.webservice.WebServiceRegister;
import com.velveria.tdlink.tesilife.widget.actionsheet.TeleHealthWheelButton;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UploadServiceFragment extends Fragment implements OnRegisterListener, WebServiceFuncListener {
	public final static String TAG = "UploadServiceFragment";
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------
	public boolean mAfterShowAlertDialogFlag;
	private SettingService mSettingService;
	private HashMap<String, String> teleHealthMap;
	private HashMap<String, String> backupteleHealthMap;
	private ImageButton mBack;
	private ToggleButton mUploadSW;
	private TeleHealthWheelButton mTeleHealth;
	private TextView mUploadStatus;
	private ImageButton mBtnUpload;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private MedicalRecordDao mMedicalRecordDao;
	private AlertDialog alertDialog;
	private List<TeleHealthSystemUrl> mTeleHealthSystemUrls;
	private Button mBtnRegister;
	private WebServiceFunc mWebServiceFunc;
	private RegisterFragment mRegisterFragment;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------
	public static UploadServiceFragment newInstance() {
		UploadServiceFragment fragment = new UploadServiceFragment();
		return fragment;
	}

	// -------------------------------------------------------------------------
	// Override Methods
	// -------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the instance 
		setInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment        
		View view = inflater.inflate(R.layout.upload_service, container, false);		

		// Get the view from layout file
		findViews(view);

		// Set the listeners for views
		setListeners();		

		// Replace the saved URL by the built-in URL with the same host and path but another protocol
		String strTeleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TELEHEALTH_URL", "").toString();
		if (!TextUtils.isEmpty(strTeleHealthUrl)) {
			try {						
				//* get all the string before "://"
				String strOwnProtocol = new URL(strTeleHealthUrl).getProtocol();
				strTeleHealthUrl = new URL(strTeleHealthUrl).getHost() + new URL(strTeleHealthUrl).getPath(); 
				for (String tmpstr : DbConst.TELE_HEALTH_URLS) {
					String strTemplateProtocol = new URL(tmpstr).getProtocol();
					String strTemplate = new URL(tmpstr).getHost() + new URL(tmpstr).getPath();
					
					if (strTeleHealthUrl.equals(strTemplate) 
							&& !strOwnProtocol.equals(strTemplateProtocol)) {
						SharePreferencesUtils.setValueToSharedPreferences(
								getActivity(), "TELEHEALTH_URL", 
								tmpstr); 
						// Only the first matching built-in entry is applied.
						break;
					}
				}
			} catch (MalformedURLException e) {}
		}// if
		// Get all telehealth system url
		mTeleHealthSystemUrls = mSettingService.findForaCareTeleHealthServiceList(getActivity());

		// Assign the value from shared preferences to views
		initValue();

		// Save the value temporarily
		backupData(); 

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {

				} catch (Exception E) {

				}
			}
		}, 500);

		return view;
	}

	public void HollandForceUploadButttonDisable() {
		Locale myLocale = new Locale("nl", "");
		Locale devLocale = Locale.getDefault();
		// The manual upload button is hidden whenever the device language is Dutch ("nl"),
		// whatever the country.
		if ((devLocale.getLanguage().equals(myLocale.getLanguage()))) {
			mBtnUpload.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Update the last upload time
		updateLastUploadedTime();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismiss the action sheet
		mTeleHealth.DismissDialog();

		// The prompt is dismissed only when an import has started.
		if (ImportActivity.sStartImport && alertDialog != null) 
			alertDialog.dismiss();
	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	private void setInstance() {
		// Get sharePreference value
		boolean isDemoMode = Boolean.valueOf(
				SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());

		// Get db helper
		mDbHelper = DbHelper.getDbHelper(getActivity());

		// Open a database connection
		mDb = mDbHelper.openDb();

		// Demo mode is read once, when the fragment is created. The setting service and the record
		// DAO share the same open database.
		mSettingService = SettingService.newInstance(mDb, isDemoMode);

		// New a medical record dao
		mMedicalRecordDao = new MedicalRecordDao(mDb);
	}

	/**
	 * Assign the view from layout file
	 * 
	 * @param view UploadServiceFragment's view
	 */
	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mTeleHealth = (TeleHealthWheelButton) view.findViewById(R.id.list_telehealth_url);
		mUploadSW = (ToggleButton) view.findViewById(R.id.auto_upload);
		mBtnUpload = (ImageButton) view.findViewById(R.id.ib_upload);
		mUploadStatus = (TextView) view.findViewById(R.id.tv_upload_status);
		mBtnRegister = (Button) view.findViewById(R.id.btn_register);
	}

	/**
	 * Set the listeners for views
	 */
	private void setListeners() {

		// Register listener
		mBack.setOnClickListener(mBackOnClickListener);
		mTeleHealth.setOnResultListener(mTeleHealthOnResultListener);
		mTeleHealth.setOnEditTextImeBackListener(mTeleHealthAEditTextListener);
		mBtnUpload.setOnClickListener(mBtnUploadOnClickListener);
		mBtnRegister.setOnClickListener(mBtnRegisterOnClickListener);
	}

	public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {	
		// With unsaved changes the user is asked first. Otherwise the page is left as if "No" had
		// been chosen.
		if (isModify()) {
			showAlertDialog(state, getString(R.string.saveandleave), param);
		}
		else {
			afterShowAlertDialog(state, R.string.no, param);
		}
	}

	/**
	 * alert dialog
	 * 
	 */
	private void showAlertDialog(final TDLinkEnum.LeavePageState state, String message, final Object param) {		

		// Close the last dialog 
		if (alertDialog != null)
			alertDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The title names the page being left for a Back press, and the settings tab for a tab
		// change.
		int resId = (state == TDLinkEnum.LeavePageState.Back)
				? R.string.telehealth_service
						: R.string.tab_setting;

				// Set title and message
				builder.setTitle(resId)
				.setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					// "Yes" saves and leaves. "No" drops the edits by making them the new backup
					// and then leaves. "Cancel" stays on the page.
					public void onClick(DialogInterface dialog, int id) {
						// Save the value
						saveValue();						
						backupData();

						// Go to the back activity service
						afterShowAlertDialog(state, R.string.yes, param);

						mAfterShowAlertDialogFlag = false;

					}
				});

		// Add cancel button event handler
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mAfterShowAlertDialogFlag = false;
			}
		});

		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Go to the back activity service
				backupData();
				afterShowAlertDialog(state, R.string.no, param);
				mAfterShowAlertDialogFlag = false;
			}
		});


		// The flag stays true while the prompt is open and is cleared by each button.
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	/**
	 * after show alert dialog
	 * 
	 * @param state        leave page state
	 * @param clickedId  string resource id of the clicked button
	 * @param param      parameter
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {

		switch(state) {

		// Back requires a parent fragment, whose child back stack holds this page.
		case Back: // press back and not to modify information
			// Back
			getParentFragment().getChildFragmentManager().popBackStack();				
			break;
		case Tab: // press tab and not to modify information
			// Change to the selected tab
			MainActivity mMainActivity = (MainActivity) getActivity();
			TabHost mTabHost = mMainActivity.getTabBar();

			if (mTabHost != null) {
				if (clickedId == R.string.cancel) {                	
					// Back to the setting tab
					mTabHost.setCurrentTabByTag("TAB_SETTING");
				}
				else {
					// To prevent onTabChanged to reset the mDataModify, 
					// but copy two lines code from TabHost.onTabChanged
					mAfterShowAlertDialogFlag= true;
					getChildFragmentManager().popBackStack();
					// For Tab, param must be the tag of the target tab. Back passes null, which
					// this branch would not accept.
					mTabHost.setCurrentTabByTag(param.toString());

					mAfterShowAlertDialogFlag = false;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Assign the value from shared preferences to views
	 */
	private void initValue() {
		// Shared preferences 
		teleHealthMap= new HashMap<String, String>();
		String sUrl = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TELEHEALTH_URL", "").toString();
		String sSiteName = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TELEHEALTH_SITE_NAME", "").toString();	    		        
		boolean bIsCustomUrl = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "IS_CUSTOM_TELEHEALTH_URL",  Boolean.valueOf(false)).toString());
		boolean bAnonymous = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "AUTO_UPLOAD", Boolean.valueOf(false)).toString());

		// Get the default Url
		if (!bIsCustomUrl && TextUtils.isEmpty(sUrl)) {
			// With no saved URL and no custom URL, the last built-in entry becomes the default and
			// is persisted immediately. TELE_HEALTH_SITE_NAMES is indexed by
			// TELE_HEALTH_URLS.length, so the two arrays must be parallel and of equal length.
			sUrl = DbConst.TELE_HEALTH_URLS[DbConst.TELE_HEALTH_URLS.length -1];
			sSiteName = DbConst.TELE_HEALTH_SITE_NAMES[DbConst.TELE_HEALTH_URLS.length -1];
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), "TELEHEALTH_URL", sUrl);
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), "TELEHEALTH_SITE_NAME", sSiteName);
		}
		teleHealthMap.put("TELEHEALTH_URL", sUrl);
		teleHealthMap.put("TELEHEALTH_SITE_NAME", sSiteName);
		// Booleans are kept in the map as "1"/"0" strings.
		teleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", (bIsCustomUrl ? "1" : "0"));
		teleHealthMap.put("AUTO_UPLOAD", (bAnonymous ? "1" : "0"));    		
		mUploadSW.setChecked(bAnonymous);
		// Set the value
		if (bIsCustomUrl) {
			if (!TextUtils.isEmpty(sUrl))
				mTeleHealth.setText(sUrl);
		}
		else {
			// With no saved site name, the name is found by a case-insensitive URL match.
			// Locale.US keeps lowercasing independent of the device language. If nothing matches,
			// the field keeps its current text.
			if (TextUtils.isEmpty(sSiteName)) {
				for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
					if (sUrl.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getUrl().toLowerCase(Locale.US))) {
						mTeleHealth.setText(teleHealthSystemUrl.getSiteName());
						break;
					}
				}
			}
			else 
				mTeleHealth.setText(sSiteName);		
		}
		// Auto upload can only be switched when a site or URL is shown.
		mUploadSW.setEnabled(mTeleHealth.getText().length() > 0);
	} 

	/**
	 *  Updated the last upload time
	 */
	private void updateLastUploadedTime() {
		long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(),
				"LAST_UPLOAD_TIME", 
				Long.valueOf(0)).toString());
		Calendar cal = Calendar.getInstance();

		// A stored time of 0 means no upload is recorded. saveValue and upload errors write 0 to
		// clear it.
		if (lastUploadTime != 0) {
			cal.setTimeInMillis(lastUploadTime);

			mUploadStatus.setText(getActivity().getResources().getString(R.string.last_upload_time) + " " +
					DateUtils.getDateString(getActivity(), getActivity().getResources().getConfiguration().locale,
							cal.getTime(),
							true,
							false));
		}
		else {
			mUploadStatus.setText(getActivity().getResources().getString(R.string.no_upload_records));
		}
	}

	/**
	 * Save the value
	 */
	private void saveValue() {

		// When the URL or the site name changes, the last upload time is reset, so the status no
		// longer shows an upload made to the previous site.
		if (!teleHealthMap.get("TELEHEALTH_URL").toString().equals(backupteleHealthMap.get("TELEHEALTH_URL").toString())) {
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), "LAST_UPLOAD_TIME", 0L);
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), "TELEHEALTH_URL", 
					teleHealthMap.get("TELEHEALTH_URL").toString()); 
		}
		if (!teleHealthMap.get("TELEHEALTH_SITE_NAME").toString().equals(backupteleHealthMap.get("TELEHEALTH_SITE_NAME").toString())) {
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), "LAST_UPLOAD_TIME", 0L);
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), "TELEHEALTH_SITE_NAME", 
					teleHealthMap.get("TELEHEALTH_SITE_NAME").toString());
		}

		// Save
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), "AUTO_UPLOAD", 
				("1".equals(teleHealthMap.get("AUTO_UPLOAD")) ? true : false));
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), "IS_CUSTOM_TELEHEALTH_URL", 
				("1".equals(teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL").toString()) ? true : false));
		// Registration (CallWebService, NewAccount, Register) goes to the site chosen here.
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), "TEMP_TELEHEALTH_URL", teleHealthMap.get("TELEHEALTH_URL"));

				// Re-taking the backup after saving makes isModify report no change against the
				// values just stored.
				backupData();
	}

	/**
	 * Backup the setting data
	 */
	private void backupData() {
		// Copies the four setting keys. A null working map gives a null backup.
		if (teleHealthMap != null) {
			backupteleHealthMap= new HashMap<String, String>();
			backupteleHealthMap.put("TELEHEALTH_URL", teleHealthMap.get("TELEHEALTH_URL"));
			backupteleHealthMap.put("TELEHEALTH_SITE_NAME", teleHealthMap.get("TELEHEALTH_SITE_NAME"));
			backupteleHealthMap.put("AUTO_UPLOAD", teleHealthMap.get("AUTO_UPLOAD"));
			backupteleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL"));
		}
		else
			backupteleHealthMap = null;
	}

	/**
	 * check whether there be any data modified
	 * 
	 * @return true: modified, false: not modified
	 */
	public boolean isModify() {

		// Apply the pending edit text input
		if (mTeleHealth != null && mTeleHealth.isFocused()) 			
			mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());    		

		// Update to mTeleHealthMap
		if (teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL") == "1") {    			
			if (!teleHealthMap.get("TELEHEALTH_URL").equals(mTeleHealth.getText().toString())) {
				teleHealthMap.put("TELEHEALTH_URL", mTeleHealth.getText().toString());
			}
		}
		teleHealthMap.put("AUTO_UPLOAD", (mUploadSW.isChecked() ? "1" : "0"));

		// check the modify
		if (teleHealthMap != null) {
			// Returns true at the first key that differs from the backup taken at load or at the
			// last save.
			if (!TextUtils.equals(backupteleHealthMap.get("TELEHEALTH_URL"), teleHealthMap.get("TELEHEALTH_URL"))) {
				return true;
			}
			if (!TextUtils.equals(backupteleHealthMap.get("TELEHEALTH_SITE_NAME"), teleHealthMap.get("TELEHEALTH_SITE_NAME"))) {
				return true;
			}
			teleHealthMap.put("AUTO_UPLOAD", (mUploadSW.isChecked() ? "1" : "0"));
			if (backupteleHealthMap.get("AUTO_UPLOAD") != teleHealthMap.get("AUTO_UPLOAD")) {
				return true;
			}
			if (backupteleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL") != teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL")) {
				return true;
			}
		}
		else {
			if (backupteleHealthMap != null) {
				return true;
			}
		}		
		return false;
	}

	public static boolean isValidURL(String url) {
		// Null, empty, and strings not matched by Patterns.WEB_URL are all rejected.
		return url != null && url.length() != 0 && Patterns.WEB_URL.matcher(url).matches();
	}

	private String getSiteShortName(String sSiteName) {
		String sSiteName_back = "";
		// Check the name exist in setting service list
		if (!TextUtils.isEmpty(sSiteName)) {        		
			// The match ignores case but returns the built-in spelling. Returns "" when the name
			// is empty or unknown.
			for (int index=0; index < DbConst.TELE_HEALTH_SITE_NAMES.length; index++) {
				if (sSiteName.equalsIgnoreCase(DbConst.TELE_HEALTH_SITE_NAMES[index])) {
					sSiteName_back = DbConst.TELE_HEALTH_SITE_NAMES[index];
					break;
				}
			}
		}
		return sSiteName_back;
	}

	private String getSiteName(String sUrl) {
		String sSiteName_back = "";
		// Check the url exist in setting service list
		if (!TextUtils.isEmpty(sUrl)) {        		
			// Relies on TELE_HEALTH_URLS and TELE_HEALTH_SITE_NAMES sharing indexes. Returns ""
			// for an empty or unknown URL.
			for (int index=0; index < DbConst.TELE_HEALTH_URLS.length; index++) {
				if (sUrl.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[index])) {
					sSiteName_back = DbConst.TELE_HEALTH_SITE_NAMES[index];
					break;
				}
			}
		}
		return sSiteName_back;
	}

	// -------------------------------------------------------------------------
	// Event Handler
	// -------------------------------------------------------------------------
	/**
	 * Call back listener to get the result from the telehealth action sheet
	 */
	private TeleHealthWheelButton.ResultListener mTeleHealthOnResultListener = new TeleHealthWheelButton.ResultListener() {

		@Override
		public void onResult(TeleHealthWheelButton ctrl, String buttonText) {
			if (ctrl != null && buttonText != null) {
				if (!buttonText.equals(getActivity().getResources().getString(R.string.other))) {					
					mTeleHealth.setText(buttonText);

					// Set the url based on what site name selected
					String sUrl = buttonText;
					// Maps the chosen site name back to its URL, ignoring case. When the list is
					// non-empty and nothing matches, the lowercased button text itself is stored
					// as the URL.
					for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
						sUrl = sUrl.toLowerCase(Locale.US);
						if (sUrl.equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US))) {
							sUrl = teleHealthSystemUrl.getUrl();
							break;
						}
					}
					teleHealthMap.put("TELEHEALTH_URL", sUrl);    	
					teleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", "0");

					// Get the site short name
					String sShortName = getSiteShortName(ctrl.getText().toString());
					if (TextUtils.isEmpty(sShortName)) {
						// Get the site name
						sShortName = getSiteName(sUrl);
					}
					teleHealthMap.put("TELEHEALTH_SITE_NAME", sShortName);

					// Set the button enable or disable
					mUploadSW.setEnabled(mTeleHealth.getText().length() > 0);

				}
				else {
					// Choosing "other" starts custom URL entry. Auto upload stays disabled until a
					// URL is committed in onImeBack.
					mUploadSW.setEnabled(false);					
					ctrl.setFocusable(true);
					ctrl.setFocusableInTouchMode(true); 
					// The text is cleared only when switching from a preset, so a previously
					// entered custom URL stays available for editing.
					if (teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL") == "0")
						ctrl.setText("");

					// Simulate a tap to start editing a custom url
					Handler mHandler = new Handler();
					// After 200 ms, a synthetic DOWN/UP tap at (0,0) is sent to the now focusable
					// field to begin editing.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							MotionEvent event = MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									MotionEvent.ACTION_DOWN,
									0,
									0,
									0);
							mTeleHealth.dispatchTouchEvent(event);
							event = MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									MotionEvent.ACTION_UP,
									0,
									0,
									0);
							mTeleHealth.dispatchTouchEvent(event);

						}
					}, 200);				

				}	
			}
		}

		@Override
		public void onUpdateCurrentValue(TeleHealthWheelButton ctrl) {
			mTeleHealth.setValue(mTeleHealth.getText().toString());
		}
	};

	private AEditText.AEditTextListener mTeleHealthAEditTextListener = new AEditText.AEditTextListener() {

		@Override
		public void onImeBack(AEditText ctrl, String text) {			
			// Making the field non-focusable ends editing. The next edit has to go through the
			// "other" choice again.
			ctrl.setFocusable(false);
			ctrl.setFocusableInTouchMode(false);
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.INVISIBLE);

			String sUrl = ctrl.getText().toString();
			// Save the new setting
			teleHealthMap.put("TELEHEALTH_URL", sUrl);    			
			// Any text committed from the field is treated as a custom URL, even if it equals a
			// built-in one.
			teleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", "1");

			// Set the site name
			String sShortName = getSiteShortName(sUrl);
			if (TextUtils.isEmpty(sShortName)) {
				// Get the site name
				sShortName = getSiteName(sUrl);
			}
			teleHealthMap.put("TELEHEALTH_SITE_NAME", sShortName);

			// Set the button enable or disable
			if (sUrl.length() > 0) {
				mUploadSW.setEnabled(true);
			}
			else {
				// An empty URL forces auto upload off, both in the map and on the switch, and then
				// leaves the switch disabled.
				teleHealthMap.put("AUTO_UPLOAD", "0");
				mUploadSW.setEnabled(true);
				mUploadSW.setChecked(false);
				mUploadSW.setEnabled(false);
			}		                	
		}    
	};

	/**
	 * When user press the upload button
	 */	
	private View.OnClickListener mBtnUploadOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Apply the pending edit text input
			if (mTeleHealth.isFocused())
				mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());

			// This must run before saveValue. It reads the previous URL from backupteleHealthMap,
			// and saveValue replaces that backup through backupData.
			updateTimeWhenUrlChanged();
			// Save the value first
			saveValue();

			// The variable to save the error number
			TDLinkEnum.UploadParamErrorCode mErrorCode = TDLinkEnum.UploadParamErrorCode.NoError;

			// Check the network connection
			if (!InternetUtils.isOnLine(getActivity()))
				mErrorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;
			else {						
				// Check the URL is empty or not
				String sUrl = teleHealthMap.get("TELEHEALTH_URL");
				// A URL of only whitespace counts as empty. initValue always stores a
				// TELEHEALTH_URL, so sUrl is not expected to be null here.
				if (TextUtils.isEmpty(sUrl.trim())) {
					mErrorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
				} 
				else {										
					// Query the data to upload
					boolean demoMode = Boolean.valueOf(
							SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
					List<Object[]> listHealthRecord = mMedicalRecordDao.findNotUploadedMedicalRecord(demoMode);

					// Detect the number of result is 0 or not
					if (listHealthRecord.size() == 0) {							
						mErrorCode =  TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
					}
					else {									
						// Check the URL is invalid or valid
						if (!isValidURL(sUrl))
							mErrorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
					}
				}	
			} 				

			// Get the error message from the string resource
			String sMessage = "";
			// The checks run in a fixed order: no internet, then empty URL, then no records, then
			// invalid URL. The URL format is only checked when there are records to upload.
			switch(mErrorCode) {
			case UnknownURL: // URL is empty
				sMessage = getActivity().getString(R.string.upload_message_url_is_empty);
				break;
			case InvalidURL: // URL error
				sMessage = getActivity().getString(R.string.upload_message_url_error);
				break;
			case NoInternet: // no network connection
				sMessage = getActivity().getString(R.string.connet_to_internet);
				break;
			case NoUploadRecord: // nothing to upload
				sMessage = getString(R.string.upload_message_no_record_to_upload);
				break;
			default:
				break;
			}

			if (TextUtils.isEmpty(sMessage)) {
				// Start upload if there is no error
				Intent mIntent = new Intent(getActivity(), UploadActivity.class);
				// NEW_TASK is set together with BROUGHT_TO_FRONT when starting the upload screen.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				getActivity().startActivity(mIntent);
			}
			else {
				// Get the setting stack fragment (the tab host tags it with its tab)....
				Fragment fg = getActivity().getSupportFragmentManager().findFragmentByTag("TAB_SETTING");			
				// The message is shown only when SettingStackFragment and its child
				// "SettingFragment" are both found. Otherwise nothing is shown and the upload does
				// not start.
				if (fg != null) {
					fg = fg.getChildFragmentManager().findFragmentByTag("SettingFragment");
					if (fg != null) {
						// Display the message
						FragmentManager fm = fg.getFragmentManager();
						AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(sMessage);
						alertDialog.show(fm, "FRAGMENT_ALERT_DIALOG");
						// Every upload error resets the last upload time, so the status then reads
						// as having no upload records.
						SharePreferencesUtils.setValueToSharedPreferences(
								getActivity(), "LAST_UPLOAD_TIME", 0L);

					}
				}
			}
		}
	};

	/**
	 * When user press the back button
	 */	
	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Show alert dialog if there is any data modified
			onBackPressed(TDLinkEnum.LeavePageState.Back, null);

		}
	};
	/**
	 * Alert dialog fragment
	 */
	public static class AlertDialogFragment extends DialogFragment {

		private String mMessage;

		public static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			// The message is kept in the fragment arguments so it is still there when the dialog
			// fragment is recreated.
			args.putSerializable("MESSAGE", message);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mMessage = getArguments().getString("MESSAGE");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.data_upload)
			.setMessage(mMessage)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

			return builder.create();
		}
	}
	/**
	 * Check time when url address changed
	 */
	private void updateTimeWhenUrlChanged() {
		String _sLastUploadUrl =  backupteleHealthMap.get("TELEHEALTH_URL");
		String _sSelUploadUrl = mTeleHealth.getText().toString();
		// get last upload time saved in SharedPreferences
		long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(),
				"LAST_UPLOAD_TIME", 
				Long.valueOf(0)).toString());

		// The site name is looked up from the URL saved before this edit. It is compared with the
		// field text, which holds a site name for a preset or the raw URL for a custom entry. For
		// example, a preset "A" that is still showing "A" keeps the time. A custom URL, or a URL
		// that is not in the list, resets the time to 0.
		String _sLastUploadSiteName = "";
		for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
			if (_sLastUploadUrl.equalsIgnoreCase(teleHealthSystemUrl.getUrl())) {
				_sLastUploadSiteName = teleHealthSystemUrl.getSiteName();

				break;
			}
		}

		// Change last upload time to 0 if previous upload site name is not equal to current upload site name
		if (_sLastUploadSiteName.length() == 0 || !(_sLastUploadSiteName.equalsIgnoreCase(_sSelUploadUrl))) {
			// Preferences are written only when a non-zero time actually needs clearing.
			if (lastUploadTime != 0) {
				lastUploadTime = 0;
				SharePreferencesUtils.setValueToSharedPreferences(
						getActivity(), "LAST_UPLOAD_TIME", lastUploadTime);
			}
		} 
	}

	// -------------------------------------------------------------------------
	// Registration at the chosen site
	// -------------------------------------------------------------------------
	/**
	 * When user press the register button: the site chosen here is saved (registration goes to
	 * TEMP_TELEHEALTH_URL), then the register page opens in the setting stack with this page
	 * answering its calls.
	 */
	private View.OnClickListener mBtnRegisterOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Apply the pending edit text input
			if (mTeleHealth.isFocused())
				mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());
			updateTimeWhenUrlChanged();
			saveValue();

			mWebServiceFunc = new WebServiceFunc(getActivity(), UploadServiceFragment.this);
			mRegisterFragment = RegisterFragment.newInstance(UploadServiceFragment.this, mWebServiceFunc);
			FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_stack, mRegisterFragment, RegisterFragment.TAG);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(null);
			ft.commit();
		}
	};

	@Override
	public void onBack() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * Adds the meter to the account (A0002) at the chosen site, with that site's namespace and
	 * group; the caregiver follows once the site has taken the meter.
	 */
	@Override
	public void onRegister(String account, String password, MeterProfile meter, int session) {
		String tmp_url = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
				"TEMP_TELEHEALTH_URL", "").toString();
		if (!TextUtils.isEmpty(tmp_url)) {
			boolean is99jko = false;
			boolean ishongkong = false;
			String groupAccount = "studioatw";
			if (tmp_url.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[3])) {
				groupAccount = "99jkom";
				is99jko = true;
			} else if (tmp_url.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[4])) {
				groupAccount = "studioahk";
				ishongkong = true;
			}
			WebServiceIDataAddMeter idata = new WebServiceIDataAddMeter(groupAccount,
					"GROUP_PASSWORD_PLACEHOLDER", account, meter, session);
			WebServiceRegister register = new WebServiceRegister("ifora", "ifora",
					WebServiceConst.ADD_METER_FUNC, idata.getContent(), is99jko, ishongkong);
			mWebServiceFunc.addMeterFunc(register.getContent(), is99jko, ishongkong);
		}
	}

	/** The site's result: ReCode 0 is done; any other code fails with the site's message. */
	private void showRegisterResult(String reCode, String reMsg, int successResId, int failResId) {
		if (getActivity() == null) {
			return;
		}
		String message = "0".equals(reCode) ? getString(successResId)
				: getString(failResId) + (TextUtils.isEmpty(reMsg) ? "" : "\n" + reMsg);
		GuiUtils.showAlertDialog2(getActivity(), R.string.registeration, message, false, null);
	}

	/** A new account fills the register page with its name and password. */
	@Override
	public void onAfterNewAccount(String ercObj, String level, String message, String method) {
		showRegisterResult(ercObj, level, R.string.register_new_account_success, R.string.register_fail);
		if ("0".equals(ercObj) && mRegisterFragment != null) {
			String username = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
					"TEMP_USERNAME", "").toString();
			String password = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
					"TEMP_PASSWORD", "").toString();
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USERNAME", username);
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PASSWORD", password);
			// Back on the register page, whose fields are restored with its view, then filled.
			mRegisterFragment.mOnNewAccountListener.onCreate(username, password, 0, "", true);
			getParentFragment().getChildFragmentManager().executePendingTransactions();
			mRegisterFragment.initValue2(username, password);
		}
	}

	@Override
	public void onAfterCaregiver(String ercObj, String level, String message, String method) {
		showRegisterResult(ercObj, level, R.string.register_caregiver_success, R.string.register_fail);
	}

	@Override
	public void onAfterAddMeter(String ercObj, String level, String message, String method) {
		showRegisterResult(ercObj, level, R.string.register_map_success, R.string.register_map_fail);
		if ("0".equals(ercObj) && mRegisterFragment != null && mRegisterFragment.getActivity() != null) {
			mRegisterFragment.processCaregiver();
		}
	}

	@Override
	public void onErrorXmlParse() {
		showRegisterError(R.string.callwebservice_sync_error, "");
	}

	@Override
	public void onErrorConnectionTimeout() {
		showRegisterError(R.string.upload_message_connection_timeout, "");
	}

	@Override
	public void onErrorUnknow() {
		showRegisterError(R.string.callwebservice_unknow, "");
	}

	@Override
	public void onErrorResponseCode(int responseCode) {
		showRegisterError(R.string.upload_message_connection_fail, " (" + responseCode + ")");
	}

	private void showRegisterError(int resId, String detail) {
		if (getActivity() != null) {
			GuiUtils.showAlertDialog2(getActivity(), R.string.registeration, getString(resId) + detail, false, null);
		}
	}
}
