/*
 * Runs the registration form, which collects a username, a password, a 16-character meter serial
 * and an extension choice, then passes them to the OnRegisterListener as credentials plus a
 * MeterProfile. Live field values are kept in mMap, and a snapshot of them is kept in mBackupMap.
 * isModify compares the two, and saveValue writes the values to SharedPreferences. The fragment
 * must be built through newInstance. onCreate opens the database and the ImportService before
 * onCreateView, because initValue reads the last meter profile. The new-account screen is pushed
 * onto the parent fragment's child back stack, and its result comes back through
 * mOnNewAccountListener.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.DbConst;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.OnNewAccountListener;
import com.velveria.tdlink.tesilife.interfaces.OnRegisterListener;
import com.velveria.tdlink.tesilife.interfaces.TextWatcherExtendedListener;
import com.velveria.tdlink.tesilife.model.MeterProfile;
import com.velveria.tdlink.tesilife.service.ImportService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.InternetUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.webservice.WebServiceFunc;
import com.velveria.tdlink.tesilife.webservice.WebServiceIDataCaregiver;
import com.velveria.tdlink.tesilife.webservice.WebServiceRegister;
import com.velveria.tdlink.tesilife.widget.actionsheet.ExtensionWheelButton;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.util.HashMap;

public class RegisterFragment extends Fragment {

  public static final String TAG = "RegisterFragment";
  /**
   * Opened in setInstance through the shared DbHelper and handed to ImportService; nothing in this
   * class closes it.
   */
  private SQLiteDatabase mDb;
  private DbHelper mDbHelper;
  /**
   * Supplies the last stored meter profile, whose device id initValue uses as the default meter
   * value.
   */
  private ImportService mImportService;
  /**
   * Given by newInstance; it is passed on to NewAccountFragment, and processCaregiver sends the
   * caregiver request through it.
   */
  private WebServiceFunc mWebServiceFunc;
  private WebServiceRegister mWebServiceNewAccount;

  /**
   * Receives the register and back events; it is set only in newInstance, so every click path here
   * depends on the fragment having been built that way.
   */
  private OnRegisterListener mHandler;
  private TextView mNew;
  public ImageButton mBack;
  private AEditText mUserName;
  private AEditText mPassword;
  private AEditText mMeter;
  private Button mRegister;
  private ExtensionWheelButton mExtension;
  /**
   * Live form values under the keys USERNAME, PASSWORD, METER and REGISTER_EXTENSION; the
   * extension is the decimal index into R.array.extension_list as a string, e.g. "2".
   */
  private HashMap<String, String> mMap;
  /**
   * Snapshot of mMap taken by backupData; isModify compares it with mMap key by key.
   */
  private HashMap<String, String> mBackupMap;
  private AlertDialog alertDialog;
  /**
   * Set true just before showAlertDialog shows its dialog and cleared by each of its three
   * buttons; afterShowAlertDialog also holds it true while switching tabs.
   */
  public boolean mAfterShowAlertDialogFlag;
  private KeyboardAwareRelativeLayout mRoot;

  private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener =
      new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {

        @Override
        public void onKeyboardStateChanged(int visibility) {
          // Only the closed state is handled: clearing focus fires mOnFocusChangeListener, which
          // hides the keypad for that field.
          switch (visibility) {
            // keyboard closed
            case -2:
              if (mUserName.isFocused()) {
                mUserName.clearFocus();
              }
              if (mPassword.isFocused()) {
                mPassword.clearFocus();
              }
              if (mMeter.isFocused()) {
                mMeter.clearFocus();
              }
              break;
            default:
              break;
          }
        }
      };

  private View.OnFocusChangeListener mOnFocusChangeListener =
      new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Hiding runs only on focus loss; gaining focus leaves the keypad to the system.
          if (!hasFocus) {
            switch (v.getId()) {
              case R.id.et_username:
                GuiUtils.setKeypadVisibility(getActivity(), mUserName, View.INVISIBLE);
                break;
              case R.id.et_password:
                GuiUtils.setKeypadVisibility(getActivity(), mPassword, View.INVISIBLE);
                break;
              case R.id.et_meter:
                GuiUtils.setKeypadVisibility(getActivity(), mMeter, View.INVISIBLE);
                break;
              default:
                break;
            }
          }
        }
      };

  private ExtensionWheelButton.ResultListener mResultListener =
      new ExtensionWheelButton.ResultListener() {

        @Override
        public void onUpdateCurrentValue(ExtensionWheelButton ctrl) {
          // Puts the wheel on the entry whose label equals the current text, using a linear
          // search; an empty label or no match leaves the wheel where it was.
          String extension = mExtension.getText().toString();
          String[] user_array = getResources().getStringArray(R.array.extension_list);

          if (!TextUtils.isEmpty(extension)) {
            for (int i = 0; i < user_array.length; i++) {
              if (user_array[i].equals(extension)) {
                ctrl.setCurrentValues(i);
                break;
              }
            }
          }
        }

        @Override
        public void onResult(ExtensionWheelButton ctrl, int selIndex) {

          // An index of -1 means nothing was picked, so it is ignored; otherwise e.g. selIndex 1
          // stores "1" in mMap and shows user_array[1].
          if (ctrl != null && selIndex != -1) {
            mMap.put("REGISTER_EXTENSION", String.valueOf(selIndex));

            String[] user_array = getResources().getStringArray(R.array.extension_list);
            mExtension.setText(user_array[selIndex]);
          }
        }
      };

  public OnNewAccountListener mOnNewAccountListener =
      new OnNewAccountListener() {

        @Override
        public void onCreate(String username, String password, long birthday, String email,
            boolean isMale) {
          // Pops NewAccountFragment off the parent's child stack, then fills in the new
          // credentials; the text watcher copies them into mMap. The birthday, email and gender
          // are not used here.
          getParentFragment().getChildFragmentManager().popBackStack();

          mUserName.setText(username);
          mPassword.setText(password);
        }

        @Override
        public void onBack() {
          // Besides closing the new-account screen, being offline also leaves the registration
          // page through mHandler.onBack.
          getParentFragment().getChildFragmentManager().popBackStack();
          if (!InternetUtils.isOnLine(getActivity())) {
            mHandler.onBack();
          }
        }
      };

  public View.OnClickListener mBackOnClickListener =
      new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          mHandler.onBack();
        }
      };

  private AEditText.AEditTextListener mEditTextListener =
      new AEditText.AEditTextListener() {

        @Override
        public void onImeBack(AEditText ctrl, String text) {
          // Clearing focus here makes the focus listener hide the keypad.
          ctrl.clearFocus();
        }
      };

  private TextWatcherExtendedListener mTextWatcherExtendedListener =
      new TextWatcherExtendedListener() {

        @Override
        public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(View v, CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(View v, Editable s) {

          // Copies each field into mMap under its key on every edit, so mMap always reflects what
          // is on screen.
          switch (v.getId()) {
            case R.id.et_username:
              mMap.put("USERNAME", s.toString());
              break;
            case R.id.et_password:
              mMap.put("PASSWORD", s.toString());
              break;
            case R.id.et_meter:
              mMap.put("METER", s.toString());

              // A meter id starting with "3261" enables the extension wheel; any other text
              // disables it and resets it to the first entry with index "0", e.g. typing "1" as
              // the first character.
              if (s.toString().startsWith("3261")) {
                mExtension.setEnabled(true);
              } else {
                mExtension.setEnabled(false);

                String[] user_array = getResources().getStringArray(R.array.extension_list);
                if (!mExtension.getText().equals(user_array[0])) {
                  mExtension.setText(user_array[0]);
                  mMap.put("REGISTER_EXTENSION", "0");
                }
              }
              break;
            default:
              break;
          }
        }
      };

  /**
   * The handler and web service are set on the instance rather than in an arguments Bundle, so
   * they exist only for a fragment made here.
   */
  public static RegisterFragment newInstance(final OnRegisterListener handler,
      WebServiceFunc webServiceFunc) {
    final RegisterFragment frag = new RegisterFragment();
    frag.mHandler = handler;
    frag.mWebServiceFunc = webServiceFunc;
    return frag;
  }

  private void setInstance() {
    // The stored value is turned into a string and parsed, so any value other than "true"
    // (ignoring case) means demo mode is off.
    boolean isDemo =
        Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
            "DEMO_MODE", false).toString());
    mDbHelper = DbHelper.getDbHelper(getActivity());
    mDb = mDbHelper.openDb();
    mImportService = new ImportService(mDb, isDemo, getActivity());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before onCreateView, since initValue reads the last meter profile from
    // mImportService.
    setInstance();
    // Restored with a rebuilt screen, without the page and web service it reports to: it goes
    // back as its Back button does.
    if (savedInstanceState != null) getFragmentManager().popBackStack();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.register, container, false);
    // Order matters: views are looked up before listeners are set, and initValue runs before
    // backupData, so the snapshot equals the loaded values and isModify starts false.
    findViews(view);
    setListeners();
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
    // The date picker lives in the parent's child fragment manager, so it is dismissed there; the
    // alert dialog is dismissed only when an import has started.
    GuiUtils.dismissDialogFragment(getParentFragment().getChildFragmentManager(),
        "FRAGMENT_DATE_PICKER_DIALOG");
    if (ImportActivity.sStartImport && alertDialog != null) {
      alertDialog.dismiss();
    }
  }

  private void findViews(View view) {
    // The casts must match the view types in R.layout.register.
    mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
    mNew = (TextView) view.findViewById(R.id.tv_new);
    mBack = (ImageButton) view.findViewById(R.id.btn_back);
    mUserName = (AEditText) view.findViewById(R.id.et_username);
    mPassword = (AEditText) view.findViewById(R.id.et_password);
    mMeter = (AEditText) view.findViewById(R.id.et_meter);
    mRegister = (Button) view.findViewById(R.id.btn_register);
    mExtension = (ExtensionWheelButton) view.findViewById(R.id.extension);
  }

  private void setListeners() {
    mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
    mBack.setOnClickListener(mBackOnClickListener);
    mUserName.setOnEditTextImeBackListener(mEditTextListener);
    mPassword.setOnEditTextImeBackListener(mEditTextListener);
    mMeter.setOnEditTextImeBackListener(mEditTextListener);
    mUserName.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
    mPassword.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
    mMeter.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
    mRegister.setOnClickListener(mRegisterOnClickListener);
    mNew.setOnClickListener(mNewAccountOnClickListener);
    mExtension.setOnResultListener(mResultListener);
    mUserName.setOnFocusChangeListener(mOnFocusChangeListener);
    mPassword.setOnFocusChangeListener(mOnFocusChangeListener);
    mMeter.setOnFocusChangeListener(mOnFocusChangeListener);
  }

  private View.OnClickListener mNewAccountOnClickListener =
      new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          // When offline, the only dialog button leaves the registration page. When online,
          // NewAccountFragment replaces R.id.fragment_stack and is put on the back stack, so the
          // popBackStack calls in mOnNewAccountListener return to this form.
          if (!InternetUtils.isOnLine(getActivity())) {
            GuiUtils.showAlertDialog2(getActivity(), R.string.registeration,
                R.string.connet_to_internet, false, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    mHandler.onBack();
                  }
                });
          } else {

            mNewAccountFragment =
                NewAccountFragment.newInstance(mOnNewAccountListener, mWebServiceFunc);

            // Create new fragment and transaction
            String tag = "NewAccountFragment";
            FragmentTransaction ft =
                getParentFragment().getChildFragmentManager().beginTransaction();

            // Replace whatever is in the fragment container
            ft.replace(R.id.fragment_stack, mNewAccountFragment, tag);

            // Apply animation
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // Add the transaction to the back stack
            ft.addToBackStack(null);

            // Commit the transaction
            ft.commit();
          }
        }
      };

  /**
   * Last NewAccountFragment made by the new-account link; it stays null until that link is clicked
   * online.
   */
  public NewAccountFragment mNewAccountFragment;

  private View.OnClickListener mRegisterOnClickListener =
      new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          if (!InternetUtils.isOnLine(getActivity())) {
            GuiUtils.showAlertDialog2(getActivity(), R.string.registeration,
                R.string.connet_to_internet, false, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    mHandler.onBack();
                  }
                });
          } else {
            // Clearing focus first hides the keypad before any dialog or navigation.
            if (mUserName.isFocused()) {
              mUserName.clearFocus();
            }
            if (mPassword.isFocused()) {
              mPassword.clearFocus();
            }
            if (mMeter.isFocused()) {
              mMeter.clearFocus();
            }

            // Validation needs a non-empty username and password and a 16-character serial. A
            // result of -2 shows the serial error; any other failure shows the fill-field message.
            int isValidNo = isValidSerialNo(mMeter.getText());

            if (mUserName.getText().length() == 0 || mPassword.getText().length() == 0
                || isValidNo < 0) {
              if (isValidNo == -2) {
                GuiUtils.showAlertDialog2(getActivity(), R.string.registeration,
                    R.string.callwebservice_serial_error, false, null);
              } else {
                GuiUtils.showAlertDialog2(getActivity(), R.string.registeration,
                    R.string.callwebservice_fill_field_error, false, null);
              }
            } else {
              // Changed values are written to preferences first, because the username, password
              // and extension below are read back from preferences, not from mMap.
              if (isModify()) {
                saveValue();
                backupData();
              }

              String username =
                  SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USERNAME", "")
                      .toString();
              String password =
                  SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PASSWORD", "")
                      .toString();
              String meter = mMap.get("METER");
              int extension =
                  Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                      getActivity(), "REGISTER_EXTENSION", 0).toString());
              MeterProfile meterProfile = new MeterProfile();
              meterProfile.setDeviceId(meter);
              // Validation has guaranteed 16 characters, so the substring is in range; the device
              // type is the first four, e.g. "3261" for an id starting with it.
              meterProfile.setDeviceType(meter.substring(0, 4));

              mHandler.onRegister(username, password, meterProfile, extension);
            }
          }
        }

      };

  public void processCaregiver() {
    // Nothing happens when the TEMP_TELEHEALTH_URL preference is empty.
    String tmp_url =
        SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TEMP_TELEHEALTH_URL",
            "").toString();

    if (!TextUtils.isEmpty(tmp_url)) {

      boolean is99jko = false;
      boolean ishongkong = false;
      String groupAccount = "studioatw";
      String groupPassword = "GROUP_PASSWORD_PLACEHOLDER";

      // Entries 3 and 4 of DbConst.TELE_HEALTH_URLS, compared ignoring case, each pick their own
      // group account and set a region flag; any other URL keeps the default group.
      if (tmp_url.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[3])) {
        groupAccount = "99jkom";
        groupPassword = "GROUP_PASSWORD_PLACEHOLDER";
        is99jko = true;
      } else if (tmp_url.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[4])) {
        groupAccount = "studioahk";
        groupPassword = "GROUP_PASSWORD_PLACEHOLDER";
        ishongkong = true;
      }
      String username = mMap.get("USERNAME");

      // The caregiver ids are the form's username with the prefix "iFORA", e.g. "abc" becomes
      // "iFORAabc"; the caregiver content is wrapped in a WebServiceRegister request and sent with
      // the same region flags.
      WebServiceIDataCaregiver idata =
          new WebServiceIDataCaregiver(groupAccount, groupPassword, String.format("iFORA%s",
              username), "Caregiver01", String.format("iFORA%s", username));
      mWebServiceNewAccount =
          new WebServiceRegister("ifora", "ifora", "A0005", idata.getContent(), is99jko, ishongkong);

      String content = mWebServiceNewAccount.getContent();
      mWebServiceFunc.caregiverFunc(content, is99jko, ishongkong);
    }
  }

  public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {}

  private void initValue() {
    mMap = new HashMap<String, String>();
    // The meter defaults to the last profile's device id and is replaced by a non-empty stored
    // METER. The extension-enable check uses the profile id, before that replacement.
    String meter = "";
    MeterProfile meterProfile = mImportService.getLastMeterProfile();
    if (meterProfile != null) {
      meter = meterProfile.getDeviceId();
    }
    int extension =
        Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
            "REGISTER_EXTENSION", 0).toString());

    if (meter.startsWith("3261")) {
      mExtension.setEnabled(true);
    } else {
      mExtension.setEnabled(false);
      // A stored extension above zero is reset to 0 and saved back when the profile meter does not
      // enable extensions.
      if (extension > 0) {
        extension = 0;
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "REGISTER_EXTENSION",
            extension);
      }
    }

    String preferenceMeter =
        SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "METER", "").toString();
    if (!TextUtils.isEmpty(preferenceMeter)) {
      meter = preferenceMeter;
    }

    String username =
        SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USERNAME", "")
            .toString();
    String password =
        SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PASSWORD", "")
            .toString();

    if (!TextUtils.isEmpty(username)) {
      // Setting the text fires the text watcher, which writes into the map created above.
      mUserName.setText(username);
    }

    if (!TextUtils.isEmpty(password)) {
      mPassword.setText(password);
    }

    if (!TextUtils.isEmpty(meter)) {
      mMeter.setText(meter);
    }

    String[] user_array = getResources().getStringArray(R.array.extension_list);
    // The stored index is used directly, so it must lie within R.array.extension_list.
    mExtension.setText(user_array[extension]);

    // Filled last, so it overrides what the watchers wrote; empty preferences still give ""
    // entries, never missing keys.
    mMap.put("USERNAME", username);
    mMap.put("PASSWORD", password);
    mMap.put("METER", meter);
    mMap.put("REGISTER_EXTENSION", String.valueOf(extension));
  }

  /**
   * Writes the new credentials to both maps, so isModify does not count them as edits. mBackupMap
   * must already exist, i.e. onCreateView has run.
   */
  public void initValue2(String username, String password) {
    if (!TextUtils.isEmpty(username)) {
      mUserName.setText(username);
    }

    if (!TextUtils.isEmpty(password)) {
      mPassword.setText(password);
    }

    mMap.put("USERNAME", username);
    mMap.put("PASSWORD", password);
    mBackupMap.put("USERNAME", username);
    mBackupMap.put("PASSWORD", password);
  }

  private void saveValue() {
    // The extension string in mMap is parsed back to an int before storing, so it must hold
    // digits.
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USERNAME", mMap.get("USERNAME"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PASSWORD", mMap.get("PASSWORD"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "METER", mMap.get("METER"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "REGISTER_EXTENSION",
        Integer.valueOf(mMap.get("REGISTER_EXTENSION")));

    // Taking the snapshot after writing makes isModify false until the next edit.
    backupData();
  }

  private void backupData() {
    if (mMap != null) {
      // A fresh map each time, so later mMap edits never change the snapshot.
      mBackupMap = new HashMap<String, String>();
      mBackupMap.put("USERNAME", mMap.get("USERNAME"));
      mBackupMap.put("PASSWORD", mMap.get("PASSWORD"));
      mBackupMap.put("METER", mMap.get("METER"));
      mBackupMap.put("REGISTER_EXTENSION", mMap.get("REGISTER_EXTENSION"));
    } else {
      mBackupMap = null;
    }
  }

  public boolean isModify() {
    // Returns true at the first key that differs, in the order username, password, meter,
    // extension. equals is called on the snapshot value, so those entries must be non-null. With
    // no mMap, it is true only if a snapshot exists.
    if (mMap != null) {
      if (!mBackupMap.get("USERNAME").equals(mMap.get("USERNAME"))) {
        return true;
      } else if (!mBackupMap.get("PASSWORD").equals(mMap.get("PASSWORD"))) {
        return true;
      } else if (!mBackupMap.get("METER").equals(mMap.get("METER"))) {
        return true;
      } else if (!mBackupMap.get("REGISTER_EXTENSION").equals(mMap.get("REGISTER_EXTENSION"))) {
        return true;
      }
    } else if (mBackupMap != null) {
      return true;
    }

    return false;
  }

  /** Returns 0 for a valid serial number, -2 for an all-zero one and -1 otherwise. */
  private int isValidSerialNo(CharSequence target) {
    // Stays -1 for null, empty or any length other than 16, e.g. a 15-character serial.
    int result = -1;

    if (!TextUtils.isEmpty(target)) {
      if (target.length() == 16) {
        if (target.toString().equals("0000000000000000")) {
          result = -2;
        } else {
          result = 0;
        }
      }
    }
    return result;
  }

  private void showAlertDialog(final TDLinkEnum.LeavePageState state, String message,
      final Object param) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The title depends on the leave state. Yes saves and then leaves, No re-snapshots without
    // saving and then leaves, and Cancel only clears the flag.
    builder
        .setTitle(state == TDLinkEnum.LeavePageState.Back ? R.string.registeration : R.string.tab_setting)
        .setMessage(message)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {
            saveValue();
            backupData();
            afterShowAlertDialog(state, R.string.yes, param);
            mAfterShowAlertDialogFlag = false;
          }

        });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mAfterShowAlertDialogFlag = false;
      }
    });
    builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        backupData();
        afterShowAlertDialog(state, R.string.no, param);
        mAfterShowAlertDialogFlag = false;
      }
    });

    mAfterShowAlertDialogFlag = true;
    alertDialog = builder.show();
  }

  private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {
    // Back pops this form off the parent's child stack. Tab pops it and switches to the tab whose
    // tag is param.toString(), with the flag held true during the switch.
    switch (state) {
      case Back:
        getParentFragment().getChildFragmentManager().popBackStack();
        break;

      case Tab:
        // The cast requires the host activity to be MainActivity, and a null tab bar skips the tab
        // change.
        MainActivity activity = (MainActivity) getActivity();
        TabHost tabHost = activity.getTabBar();
        if (tabHost != null) {
          if (clickedId == R.string.cancel) {
            tabHost.setCurrentTabByTag("TAB_SETTING");
          } else {
            mAfterShowAlertDialogFlag = true;
            getParentFragment().getChildFragmentManager().popBackStack();
            tabHost.setCurrentTabByTag(param.toString());
            mAfterShowAlertDialogFlag = false;
          }
        }
        break;

      default:
        break;
    }
  }
}
