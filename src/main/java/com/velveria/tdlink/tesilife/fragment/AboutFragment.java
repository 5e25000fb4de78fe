package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.ProcessDemo;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AboutFragment extends Fragment {
    public static final String TAG = AboutFragment.class.getSimpleName();
    private ImageButton mBack;
    private Button mReset;
    private Button mDemo;
    private ToggleButton mSwitch;
    private LinearLayout mLayout;
    private TextView mAbout;
    /**
     * DEMO_MODE value as last loaded from or saved to preferences; isModify compares the toggle
     * against it.
     */
    private boolean mOldIsChecked;
    private TextView mSerialNo;
    /**
     * The dialog from the latest showAlertDialog call, kept so closeAlertDialog can dismiss it
     * later.
     */
    private AlertDialog alertDialog;
    /**
     * True while the leave dialog is open: it is set just before show and cleared by every button.
     * afterShowAlertDialog also holds it true briefly around a tab switch.
     */
    public boolean mAfterShowAlertDialogFlag;

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    /**
     * Reads this app's own versionCode; it stays -1 only if the package lookup throws
     * NameNotFoundException, which is swallowed.
     */
    public int getCurrentVersionCode() {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * The same lookup for versionName, which falls back to an empty string if the package is not
     * found.
     */
    public String getCurrentVersionName() {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The order matters: setListeners and initValue dereference the fields that findViews assigns,
     * so calling them earlier would throw NullPointerException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;
        view = inflater.inflate(R.layout.about, container, false);
        findViews(view);
        setListeners();
        initValue();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An open leave dialog is dismissed on stop only while ImportActivity.sStartImport is set;
        // otherwise the dialog survives the stop.
        if (ImportActivity.sStartImport)
            this.closeAlertDialog();
    }

    /**
     * Acts only while a dialog exists and the flag says it is open, then clears the flag, so
     * repeated calls do nothing.
     */
    public void closeAlertDialog() {
        if (alertDialog != null && mAfterShowAlertDialogFlag) {
            alertDialog.dismiss();
            mAfterShowAlertDialogFlag = false;
        }
    }

    private void findViews(View view) {

        mBack = (ImageButton) view.findViewById(R.id.btn_back);
        mSwitch = (ToggleButton) view.findViewById(R.id.sw_demo);
        mAbout = (TextView) view.findViewById(R.id.about);
        mSerialNo = (TextView) view.findViewById(R.id.tv_serial_no);
        mReset = (Button) view.findViewById(R.id.reset);
        mDemo = (Button) view.findViewById(R.id.demo);
        mLayout = (LinearLayout) view.findViewById(R.id.button_layout);
    }

    private String getCopyRightInformation() {
        Locale currentLocale;
        Configuration configuration = getActivity().getResources().getConfiguration();
        currentLocale = configuration.locale;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        String copyRight = String.format(getActivity().getString(R.string.copyright),
                String.valueOf(year), getCurrentVersionName(), getCurrentVersionCode());
        Spanned spannedString = Html.fromHtml(copyRight);
        return spannedString.toString();
    }

    /**
     * mSwitch gets no listener: toggling it only changes its checked state, which isModify reads
     * when the user leaves.
     */
    private void setListeners() {
        mBack.setOnClickListener(mBackOnClickListener);
        mReset.setOnClickListener(mResetOnClickListener);
        mDemo.setOnClickListener(mDemoOnClickListener);
        mAbout.setOnClickListener(mViewOnClickListener);
    }

    /**
     * Loads the saved DEMO_MODE value (default false) into both mOldIsChecked and the toggle, so
     * isModify starts out false. Because the stored value goes through toString and
     * Boolean.valueOf, anything other than a case-insensitive "true" reads as false.
     */
    private void initValue() {
        mOldIsChecked = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "DEMO_MODE", false).toString());
        mSwitch.setChecked(mOldIsChecked);
        mAbout.setText(getCopyRightInformation());
        String serialNo = SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(), "SERIAL_NO", "").toString();
        // An empty stored serial leaves the TextView's layout text unchanged.
        if (!TextUtils.isEmpty(serialNo))
            mSerialNo.setText(serialNo);
    }

    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back uses the same confirm-then-leave path as a tab change, with no target object.
            onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };

    /**
     * Clears the stored credentials, meter profile, serial number, project code and initial
     * contact fields. It mirrors the contact blanks into the setting table, deletes the question
     * file and the demo data, and resets DEMO_UPDATED_DATE to -1. DEMO_MODE and the toggle are
     * left untouched.
     */
    private View.OnClickListener mResetOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // reset account credentials
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "USERNAME", "");
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "PASSWORD", "");

            // reset preference Meter's UserProfile
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "METER", "");

            // reset serial No
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SERIAL_NO", "");

            // reset proj,code
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "PROJ_CODE", "");

            // DEMO_MODE is only read here, to open SettingService in the matching mode.
            boolean demoMode = Boolean.valueOf(SharePreferencesUtils
                    .getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean
                            .valueOf(false)).toString());
            // setting table
            DbHelper dbHelper = DbHelper.getDbHelper(getActivity());
            SQLiteDatabase sqLiteDatabase = dbHelper.openDb();
            SettingService settingService = SettingService
                    .newInstance(sqLiteDatabase, demoMode);

            // reset init email,phone,first name, last name
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "INIT_EMAIL", "");
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "INIT_PHONE", "");
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "INIT_FIRSTNAME", "");
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "INIT_LASTNAME", "");
            // The four INIT_* keys are blanked both in preferences and through
            // updateSettingConfig, so the two stores agree.
            Map<String, String> map = new HashMap<String, String>();
            map.put("INIT_EMAIL", "");
            map.put("INIT_PHONE", "");
            map.put("INIT_FIRSTNAME", "");
            map.put("INIT_LASTNAME", "");
            settingService.updateSettingConfig(map);

            mSerialNo
                    .setText("");

            // Question Delete
            QuestionFragment.removeQuestionFile(getActivity());

            // The host activity must be MainActivity; otherwise this cast throws
            // ClassCastException.
            MainActivity mainActivity = (MainActivity) getActivity();
            ProcessDemo processDemo = mainActivity.getProcessDemo();

            processDemo.clearDemoData(getActivity());

            // reset demo updated date
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "DEMO_UPDATED_DATE", -1L);
        }
    };

    private View.OnClickListener mDemoOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            MainActivity mainActivity = (MainActivity) getActivity();
            ProcessDemo processDemo = mainActivity.getProcessDemo();
            processDemo.clearDemoData(getActivity());

            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "DEMO_UPDATED_DATE", -1L);
        }
    };

    private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // INVISIBLE hides the button row but keeps its space in the layout, so the screen does
            // not reflow when it toggles.
            mLayout.setVisibility(mLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    };

    public boolean isModify() {
        // XOR is true only when the two states differ. Saved false with the switch on gives true;
        // switching on and then off again gives false.
        return mOldIsChecked ^ mSwitch.isChecked();
    }

    /**
     * With an unsaved toggle change the user is asked first. Otherwise the page is left at once
     * with R.string.no, and afterShowAlertDialog treats that the same as yes, because it checks
     * only for cancel.
     */
    public void onBackPressed(TDLinkEnum.LeavePageState clickedState, Object object) {
        if (isModify()) {
            showAlertDialog(clickedState, getString(R.string.saveandleave), object);
        } else
            afterShowAlertDialog(clickedState, R.string.no, object);
    }

    /**
     * The title shows which leave path started the dialog. Yes saves the toggle to DEMO_MODE and
     * updates mOldIsChecked before leaving. No reverts the toggle and leaves. Cancel only clears
     * the flag and stays on the page.
     */
    private void showAlertDialog(final TDLinkEnum.LeavePageState clickedState, String message,
                                 final Object object) {
        final DialogInterface.OnClickListener onClickListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(clickedState == TDLinkEnum.LeavePageState.Back ? R.string.about : R.string.tab_setting)
                .setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "DEMO_MODE", mSwitch.isChecked());
                mOldIsChecked = mSwitch.isChecked();
                afterShowAlertDialog(clickedState, R.string.yes, object);
                mAfterShowAlertDialogFlag = false;
            }
        });
        onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mAfterShowAlertDialogFlag = false;
            }
        };

        builder.setNegativeButton(R.string.cancel, onClickListener);

        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reverting the toggle makes isModify false again, so a later leave goes straight
                // through.
                mSwitch.setChecked(mOldIsChecked);
                afterShowAlertDialog(clickedState, R.string.no, object);
                mAfterShowAlertDialogFlag = false;
            }
        });
        // Set before show so that closeAlertDialog, for example from onStop, can dismiss this
        // dialog.
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    /**
     * For Back, it pops the parent fragment's child back stack; getParentFragment must not be
     * null. For Tab, cancel re-selects TAB_SETTING. Any other answer pops the stack and selects
     * the tab tagged object.toString(), so object must not be null. When the target is TAB_PARTNER
     * and demo mode is off, it breaks out without popping or switching.
     */
    private void afterShowAlertDialog(final TDLinkEnum.LeavePageState clickedState, int res_id, Object object) {
        switch (clickedState) {
            case Back:
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                fm.popBackStack();
                break;
            case Tab:
                MainActivity mainActivity = (MainActivity) getActivity();
                TabHost tabbar = mainActivity.getTabBar();
                if (tabbar != null) {
                    if (res_id == R.string.cancel)
                        tabbar.setCurrentTabByTag("TAB_SETTING");
                    else {
                        // DEMO_MODE is read again from preferences, so after Yes it holds the
                        // value just saved.
                        boolean demoMode = Boolean.valueOf(SharePreferencesUtils
                                .getValueFromSharedPreferences(getActivity(), "DEMO_MODE",
                                        Boolean.valueOf(false)).toString());
                        // if is not demo mode can not be leaved
                        if (object.toString().equals("TAB_PARTNER") && !demoMode)
                            break;
                        mAfterShowAlertDialogFlag = true;
                        FragmentManager fragmentManager = getParentFragment()
                                .getChildFragmentManager();
                        fragmentManager.popBackStack();
                        tabbar.setCurrentTabByTag(object.toString());
                        mAfterShowAlertDialogFlag = false;
                    }
                }
                break;
            default:
                break;
        }
    }
}
