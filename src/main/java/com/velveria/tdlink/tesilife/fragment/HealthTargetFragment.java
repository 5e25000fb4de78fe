/*
 * Lets the user view and edit health target ranges and the units they are shown in, then saves
 * them to shared preferences and to the settings database. On creation the views are found, the
 * listeners are attached, and the stored values and units are loaded into mTargetMap, which is
 * then copied into mBackupTargetMap as the baseline. Wheel buttons, radio groups and edit-text
 * watchers write the user's changes into mTargetMap. Glucose targets stay in mg/dL whatever unit
 * is displayed. When the page is left, isModify compares the two maps. If they differ, a dialog
 * offers to save, discard or stay, and afterShowAlertDialog then pops the back stack or switches
 * tabs.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.TextWatcherExtendedListener;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.widget.actionsheet.GlucoseWheelButton;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment for the health-target settings page. Its state lives in two string maps keyed by the
 * shared-preference names, so saving, backing up and comparing all work key by key.
 */
public class HealthTargetFragment extends Fragment {
    public static final String TAG = HealthTargetFragment.class.getSimpleName();

    // View
    private KeyboardAwareRelativeLayout mRoot;

    private ImageButton mIbBack;
    private RadioGroup mRgBgUnit;
    /**
     * Held on its own so the mg/dL glucose choice can be disabled when the device language is
     * Dutch.
     */
    private RadioButton mBgUnitButtonMgdl;
    private GlucoseWheelButton mWbAcLow;
    private GlucoseWheelButton mWbAcHigh;
    private GlucoseWheelButton mWbPcLow;
    private GlucoseWheelButton mWbPcHigh;
    private GlucoseWheelButton mWbGenLow;
    private GlucoseWheelButton mWbGenHigh;
    private RadioGroup mRgHba1cUnit;
    private RadioGroup mRgCholUnit;
    private RadioGroup mRgUaUnit;
    private AEditText mEtHba1cHigh;
    private AEditText mEtKtHigh;
    private AEditText mEtHbLow;
    private AEditText mEtHbHigh;
    private AEditText mEtLacHigh;
    private AEditText mEtCholHigh;
    private AEditText mEtUaHigh;
    /**
     * Unit label beside the uric acid field, rewritten whenever the UA unit radio button changes.
     */
    private TextView mLlUaUnitDisplay;
    // Value
    private HashMap<String, String> mTargetMap;
    /**
     * Snapshot of mTargetMap taken after loading and after saving or discarding. isModify compares
     * against it, so a stale snapshot makes the leave-page prompt appear or disappear wrongly.
     * mTargetMap holds the live edits: unit flags are "0" or "1", glucose targets are integer
     * mg/dL strings, and the other targets are float strings.
     */
    private HashMap<String, String> mBackupTargetMap;

    /**
     * Last dialog shown by showAlertDialog, kept so onStop can dismiss it when an import starts.
     */
    private AlertDialog alertDialog;
    /**
     * Public flag that is true while the leave-page dialog is open and during the tab switch in
     * afterShowAlertDialog. Every dialog button resets it to false.
     */
    public boolean mAfterShowAlertDialogFlag;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    protected SettingService mSettingService;

    /**
     * Root layout callback for keyboard state changes, used to drop focus from the edit fields.
     */
    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {

        @Override
        public void onKeyboardStateChanged(int state) {
            // Only state -2 is handled; every other state value is ignored.
            switch (state) {
                case -2:
                    // Clear ET focus
                    mEtHba1cHigh.clearFocus();
                    mEtKtHigh.clearFocus();
                    mEtHbLow.clearFocus();
                    mEtHbHigh.clearFocus();
                    mEtLacHigh.clearFocus();
                    mEtCholHigh.clearFocus();
                    mEtUaHigh.clearFocus();
                    break;
            }
        }
    };

    /**
     * The back button goes through onBackPressed, so unsaved edits get the save prompt before the
     * page is popped.
     */
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };

    /**
     * When the keyboard is dismissed with back, focus is cleared and the keypad is hidden
     * explicitly.
     */
    private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {

        @Override
        public void onImeBack(AEditText ctrl, String text) {
            ctrl.clearFocus();
            GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
        }
    };

    /**
     * Shared by all seven edit fields. Only afterTextChanged does work; it uses the view id to
     * choose which target key receives the parsed value.
     */
    private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener() {

        @Override
        public void onTextChanged(View v, CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(View v, Editable s) {
            // The key stays empty when a field is shown in a non-base unit, so converted text is
            // not written back into the map.
            String key = "";
            // Accepts a comma decimal separator by turning it into a dot before parsing, so both
            // "6,5" and "6.5" reach the float converter in the same form.
            String newS = s.toString().replace(",", ".");
            float value = 0;
            switch (v.getId()) {
                case R.id.et_hba1c_high:
                    boolean isPercent;

                    // The unit key is absent until initTargetUnit runs. Text set during
                    // initTargetValues therefore decides the unit from the stored setting instead.
                    if (mTargetMap.get("HBA1C_UNIT") == null) {
                        isPercent = MedicalRecordUtils.getHba1cUnitSetting(getActivity()) == TDLinkEnum.Hba1cUnit.percent;
                    } else {
                        isPercent = mTargetMap.get("HBA1C_UNIT").equals("0");
                    }

                    // HbA1c is stored only in percent. In the other unit the field shows a
                    // converted value and is disabled, and nothing is recorded here.
                    if (isPercent) {
                        key = "HBA1C_HIGH";
                        value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                        // The tag keeps the parsed base-unit number, which getEtStrByFtStr reads
                        // in preference to the displayed text.
                        mEtHba1cHigh.setTag(value);
                    }

                    break;
                case R.id.et_kt_high:
                    key = "KT_HIGH";
                    // An empty field records 0, stored as "0.0". Ketone, haemoglobin and lactate
                    // have no unit choice, so they are written on every edit.
                    value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                    break;
                case R.id.et_hb_low:
                    key = "HB_LOW";
                    value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                    break;
                case R.id.et_hb_high:
                    key = "HB_HIGH";
                    value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                    break;
                case R.id.et_lat_high:
                    key = "LACTATE_HIGH";
                    value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                    break;
                case R.id.et_chol_high:
                    boolean isMGUnit;

                    // Same fallback as HbA1c: before the unit key exists, the stored cholesterol
                    // setting decides whether the field holds mg/dL.
                    if (mTargetMap.get("CHOL_UNIT") == null) {
                        isMGUnit = (MedicalRecordUtils.getCholUnitSetting(getActivity()) == TDLinkEnum.GlucoseUnit.mgdL);
                    } else {
                        isMGUnit = mTargetMap.get("CHOL_UNIT").equals("0");
                    }

                    // Cholesterol is kept in mg/dL ("0"). A value shown in the other unit is not
                    // written back.
                    if (isMGUnit) {
                        key = "CHOL_HIGH";
                        value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                        mEtCholHigh.setTag(value);
                    }

                    break;
                case R.id.et_ua_high:

                    // Before UA_UNIT is in the map, the fallback reads the cholesterol unit
                    // setting.
                    if (mTargetMap.get("UA_UNIT") == null) {
                        isMGUnit = (MedicalRecordUtils.getCholUnitSetting(getActivity()) == TDLinkEnum.GlucoseUnit.mgdL);
                    } else {
                        isMGUnit = mTargetMap.get("UA_UNIT").equals("0");
                    }

                    // Uric acid is recorded only while UA_UNIT is "0"; the other unit disables the
                    // field in mOnCheckedChangeListener.
                    if (isMGUnit) {
                        key = "UA_HIGH";
                        value = newS.length() > 0 ? MathUtils.coverStandFloatFormat(newS) : 0;
                        mEtUaHigh.setTag(value);
                    }
                    break;
            }

            // Skips the put when no key was chosen. This keeps the previous value for fields in a
            // converted unit and for unknown ids.
            if (!TextUtils.isEmpty(key))
                mTargetMap.put(key, String.valueOf(value));
        }
    };

    /**
     * Receives the range picked in a glucose wheel dialog. Each dialog returns the range both as
     * mg/dL integers and as mmol/L doubles.
     */
    private GlucoseWheelButton.ResultListener mBgOnResultListener = new GlucoseWheelButton.ResultListener() {

        @Override
        public void onResult(GlucoseWheelButton ctrl, int minMgdl, int maxMgdl, double minMmol, double maxMmol) {
            // Zero, negative or null results leave both the display and the map unchanged.
            if (ctrl == null || minMgdl <= 0 || maxMgdl <= 0 || minMmol <= 0 || maxMmol <= 0)
                return;

            String lowPreferenceKey = "";
            String highPreferenceKey = "";
            String minStrValue = MathUtils.convertValueToString(minMgdl, "###");
            String maxStrValue = MathUtils.convertValueToString(maxMgdl, "###");

            // The text uses the unit currently selected, for example 80–130 mg/dL shows as "80"
            // and "130". With mmol/L it uses the mmol doubles formatted "#0.0".
            if (mRgBgUnit.getCheckedRadioButtonId() == R.id.rb_bg_unit2) {
                minStrValue = MathUtils.convertValueToString(minMmol, "#0.0");
                maxStrValue = MathUtils.convertValueToString(maxMmol, "#0.0");
            }

            // The low and high buttons of a pair share one range, so either button updates both
            // texts and both keys.
            switch (ctrl.getId()) {
                case R.id.wb_ac_low:
                case R.id.wb_ac_high:
                    mWbAcLow.setText(minStrValue);
                    mWbAcHigh.setText(maxStrValue);
                    lowPreferenceKey = "AC_TARGET_LOW";
                    highPreferenceKey = "AC_TARGET_HIGH";
                    break;
                case R.id.wb_pc_low:
                case R.id.wb_pc_high:
                    mWbPcLow.setText(minStrValue);
                    mWbPcHigh.setText(maxStrValue);
                    lowPreferenceKey = "PC_TARGET_LOW";
                    highPreferenceKey = "PC_TARGET_HIGH";
                    break;
                case R.id.wb_gen_low:
                case R.id.wb_gen_high:
                    mWbGenLow.setText(minStrValue);
                    mWbGenHigh.setText(maxStrValue);
                    lowPreferenceKey = "GEN_TARGET_LOW";
                    highPreferenceKey = "GEN_TARGET_HIGH";
                    break;
            }

            // The map keeps the mg/dL integers even when mmol/L is displayed. saveValue relies on
            // this when it parses these entries with Integer.valueOf.
            mTargetMap.put(lowPreferenceKey, String.valueOf(minMgdl));
            mTargetMap.put(highPreferenceKey, String.valueOf(maxMgdl));
        }

        @Override
        public void onUpdateCurrentValue(GlucoseWheelButton ctrl) {
            double minValue = 0;
            double maxValue = 0;

            // Seeds the wheel with the pair's current text before it opens. The text is parsed
            // back from what is displayed, in whichever unit is selected.
            switch (ctrl.getId()) {
                case R.id.wb_ac_low:
                case R.id.wb_ac_high:
                    minValue = MathUtils.convertStringToValue(mWbAcLow.getText().toString());
                    maxValue = MathUtils.convertStringToValue(mWbAcHigh.getText().toString());
                    break;
                case R.id.wb_pc_low:
                case R.id.wb_pc_high:
                    minValue = MathUtils.convertStringToValue(mWbPcLow.getText().toString());
                    maxValue = MathUtils.convertStringToValue(mWbPcHigh.getText().toString());
                    break;
                case R.id.wb_gen_low:
                case R.id.wb_gen_high:
                    minValue = MathUtils.convertStringToValue(mWbGenLow.getText().toString());
                    maxValue = MathUtils.convertStringToValue(mWbGenHigh.getText().toString());
                    break;
            }

            // If either text does not parse to a positive number, the wheel keeps its own current
            // values.
            if (minValue <= 0 || maxValue <= 0)
                return;

            // The last argument tells the wheel whether the numbers are mmol/L (true) or mg/dL.
            ctrl.setCurrentValues(minValue, maxValue, mRgBgUnit.getCheckedRadioButtonId() == R.id.rb_bg_unit2);
        }
    };

    /**
     * Glucose unit switch: it records the unit flag and redraws all six targets from the mg/dL
     * integers in mTargetMap. For this reason those six keys must already be loaded when check()
     * fires.
     */
    private RadioGroup.OnCheckedChangeListener mRgBgUnitOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Starts as mg/dL, so an id not matched below keeps mg/dL display without changing
            // GLUCOSE_UNIT.
            TDLinkEnum.GlucoseUnit unit = TDLinkEnum.GlucoseUnit.mgdL;

            switch (checkedId) {
                case R.id.rb_bg_unit1:
                    mTargetMap.put("GLUCOSE_UNIT", "0");
                    break;
                case R.id.rb_bg_unit2:
                    mTargetMap.put("GLUCOSE_UNIT", "1");
                    unit = TDLinkEnum.GlucoseUnit.mmolL;
                    break;
            }

            // Converts from the stored mg/dL value for each key. Toggling units back and forth
            // does not accumulate rounding, because the map itself is not changed.
            mWbAcLow.setText(MedicalRecordUtils.getGlucoseValue(Integer.valueOf(mTargetMap.get("AC_TARGET_LOW")).intValue(), unit, getResources()));
            mWbAcHigh.setText(MedicalRecordUtils.getGlucoseValue(Integer.valueOf(mTargetMap.get("AC_TARGET_HIGH")).intValue(), unit, getResources()));
            mWbPcLow.setText(MedicalRecordUtils.getGlucoseValue(Integer.valueOf(mTargetMap.get("PC_TARGET_LOW")).intValue(), unit, getResources()));
            mWbPcHigh.setText(MedicalRecordUtils.getGlucoseValue(Integer.valueOf(mTargetMap.get("PC_TARGET_HIGH")).intValue(), unit, getResources()));
            mWbGenLow.setText(MedicalRecordUtils.getGlucoseValue(Integer.valueOf(mTargetMap.get("GEN_TARGET_LOW")).intValue(), unit, getResources()));
            mWbGenHigh.setText(MedicalRecordUtils.getGlucoseValue(Integer.valueOf(mTargetMap.get("GEN_TARGET_HIGH")).intValue(), unit, getResources()));

            // Set RadioButton's text color
            for (int i = 0; i < group.getChildCount(); i++) {
                // The selected button is drawn white and the others grey. The cast assumes every
                // child of the group is a RadioButton.
                RadioButton btn = (RadioButton) group.getChildAt(i);
                btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    /**
     * Shared by the HbA1c, cholesterol and uric acid groups. For each one it stores the unit flag,
     * redraws the single field from its base value, and enables editing only in the base unit.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            boolean isEnabled = true;

            switch (group.getId()) {
                case R.id.rg_hba1c_unit:
                    TDLinkEnum.Hba1cUnit hba1cUit = TDLinkEnum.Hba1cUnit.percent;

                    switch (checkedId) {
                        case R.id.rb_hba1c_unit1:
                            mTargetMap.put("HBA1C_UNIT", "0");
                            break;
                        case R.id.rb_hba1c_unit2:
                            mTargetMap.put("HBA1C_UNIT", "1");
                            hba1cUit = TDLinkEnum.Hba1cUnit.mmolL;
                            break;
                    }

                    // Converts from the stored percent value. This setText also passes through the
                    // text watcher, which records nothing while the non-percent unit is selected.
                    mEtHba1cHigh.setText(MedicalRecordUtils.getHba1cValue(Float.valueOf(mTargetMap.get("HBA1C_HIGH")).floatValue(), hba1cUit, getResources()));

                    // Editing is allowed only in percent, which keeps mTargetMap's HbA1c entry in
                    // one unit.
                    isEnabled = (hba1cUit == TDLinkEnum.Hba1cUnit.percent);
                    mEtHba1cHigh.setEnabled(isEnabled);
                    break;
                case R.id.rg_chol_unit:
                    TDLinkEnum.GlucoseUnit cholUit = TDLinkEnum.GlucoseUnit.mgdL;

                    switch (checkedId) {
                        case R.id.rb_chol_unit1:
                            mTargetMap.put("CHOL_UNIT", "0");
                            break;
                        case R.id.rb_chol_unit2:
                            mTargetMap.put("CHOL_UNIT", "1");
                            cholUit = TDLinkEnum.GlucoseUnit.mmolL;
                            break;
                    }

                    // Cholesterol is redrawn from the mg/dL value using the glucose conversion
                    // helper.
                    mEtCholHigh.setText(MedicalRecordUtils.getGlucoseValue(Float.valueOf(mTargetMap.get("CHOL_HIGH")).floatValue(), cholUit, getResources()));

                    isEnabled = (cholUit == TDLinkEnum.GlucoseUnit.mgdL);
                    mEtCholHigh.setEnabled(isEnabled);
                    break;
                case R.id.rg_ua_unit:
                    TDLinkEnum.UaUnit ualUit = TDLinkEnum.UaUnit.mgdL;
                    switch (checkedId) {
                        case R.id.rb_ua_unit1:
                            mTargetMap.put("UA_UNIT", "0");
                            // The label is switched along with the flag so the field's unit text
                            // matches the selected button.
                            mLlUaUnitDisplay.setText(getActivity().getString(R.string.mg_dl));
                            break;
                        case R.id.rb_ua_unit2:
                            mTargetMap.put("UA_UNIT", "1");
                            ualUit = TDLinkEnum.UaUnit.µmolL;
                            mLlUaUnitDisplay.setText(getActivity().getString(R.string.µmol_l));
                            break;
                    }

                    String uaValue = mTargetMap.get("UA_HIGH");

                    // Converts the stored mg/dL uric acid value into the chosen unit. Editing
                    // stays enabled only for mg/dL.
                    mEtUaHigh.setText(MedicalRecordUtils.getUaValue(Float.valueOf(mTargetMap.get("UA_HIGH")).floatValue(), ualUit, getResources()));
                    isEnabled = (ualUit == TDLinkEnum.UaUnit.mgdL);
                    mEtUaHigh.setEnabled(isEnabled);
                    break;
            }

            // Set RadioButton's text color
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    /**
     * Takes no arguments; all state is loaded from shared preferences in onCreateView.
     */
    public static HealthTargetFragment newInstance() {
        return new HealthTargetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The order matters: setListeners comes before initValue, so the check() calls in
        // initTargetUnit trigger the unit listeners. backupData runs last so the loaded state
        // becomes the baseline.
        View view = inflater.inflate(R.layout.health_target, container, false);
        setInstance();
        findViews(view);
        setListeners();
        initValue();
        backupData();
        return view;
    }

    /**
     * Reads the demo-mode flag stored as a preference and opens the database that SettingService
     * writes targets to in saveValue.
     */
    private void setInstance() {
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mSettingService = new SettingService(mDb, isDemoMode);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Closes any open wheel dialogs and clears edit focus when the page stops being visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        mWbAcLow.DismissDialog();
        mWbAcHigh.DismissDialog();
        mWbPcLow.DismissDialog();
        mWbPcHigh.DismissDialog();
        mWbGenLow.DismissDialog();
        mWbGenHigh.DismissDialog();
        mEtHba1cHigh.clearFocus();
        mEtKtHigh.clearFocus();
        mEtHbLow.clearFocus();
        mEtHbHigh.clearFocus();
        mEtLacHigh.clearFocus();
        mEtCholHigh.clearFocus();
        mEtUaHigh.clearFocus();

        // The leave-page dialog is dismissed here only while ImportActivity.sStartImport is set;
        // otherwise it stays open.
        if (ImportActivity.sStartImport && null != alertDialog)
            alertDialog.dismiss();
    }

    /**
     * Reload the target values of the wheel button pair from shared preferences.
     *
     * @param viewResId
     */
    public void updateTargetValue(int viewResId) {
        // Only the display text is reloaded, in the selected unit. mTargetMap is not touched, so
        // isModify still compares against the values held before this call.
        TDLinkEnum.GlucoseUnit unit = mRgBgUnit.getCheckedRadioButtonId() == R.id.rb_bg_unit2 ? TDLinkEnum.GlucoseUnit.mmolL : TDLinkEnum.GlucoseUnit.mgdL;
        // Ids other than the six wheel buttons change nothing.
        switch (viewResId) {
            case R.id.wb_ac_low:
            case R.id.wb_ac_high:
                int minValue = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW)).intValue();
                int maxValue = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH)).intValue();
                mWbAcLow.setText(MedicalRecordUtils.getGlucoseValue(minValue, unit, getResources()));
                mWbAcHigh.setText(MedicalRecordUtils.getGlucoseValue(maxValue, unit, getResources()));
                break;
            case R.id.wb_pc_low:
            case R.id.wb_pc_high:
                minValue = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW)).intValue();
                maxValue = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH)).intValue();
                mWbPcLow.setText(MedicalRecordUtils.getGlucoseValue(minValue, unit, getResources()));
                mWbPcHigh.setText(MedicalRecordUtils.getGlucoseValue(maxValue, unit, getResources()));
                break;
            case R.id.wb_gen_low:
            case R.id.wb_gen_high:
                minValue = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW)).intValue();
                maxValue = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH)).intValue();
                mWbGenLow.setText(MedicalRecordUtils.getGlucoseValue(minValue, unit, getResources()));
                mWbGenHigh.setText(MedicalRecordUtils.getGlucoseValue(maxValue, unit, getResources()));
                break;
        }
    }

    /**
     * Casts assume the health_target layout declares each id with the matching widget type.
     */
    private void findViews(View view) {
        mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        mIbBack = (ImageButton) view.findViewById(R.id.btn_back);
        mRgBgUnit = (RadioGroup) view.findViewById(R.id.rg_bg_unit);
        mBgUnitButtonMgdl = (RadioButton) view.findViewById(R.id.rb_bg_unit1);
        mWbAcLow = (GlucoseWheelButton) view.findViewById(R.id.wb_ac_low);
        mWbAcHigh = (GlucoseWheelButton) view.findViewById(R.id.wb_ac_high);
        mWbPcLow = (GlucoseWheelButton) view.findViewById(R.id.wb_pc_low);
        mWbPcHigh = (GlucoseWheelButton) view.findViewById(R.id.wb_pc_high);
        mWbGenLow = (GlucoseWheelButton) view.findViewById(R.id.wb_gen_low);
        mWbGenHigh = (GlucoseWheelButton) view.findViewById(R.id.wb_gen_high);
        mRgHba1cUnit = (RadioGroup) view.findViewById(R.id.rg_hba1c_unit);
        mRgCholUnit = (RadioGroup) view.findViewById(R.id.rg_chol_unit);
        mRgUaUnit = (RadioGroup) view.findViewById(R.id.rg_ua_unit);
        mEtHba1cHigh = (AEditText) view.findViewById(R.id.et_hba1c_high);
        mEtKtHigh = (AEditText) view.findViewById(R.id.et_kt_high);
        mEtHbLow = (AEditText) view.findViewById(R.id.et_hb_low);
        mEtHbHigh = (AEditText) view.findViewById(R.id.et_hb_high);
        mEtLacHigh = (AEditText) view.findViewById(R.id.et_lat_high);
        mEtCholHigh = (AEditText) view.findViewById(R.id.et_chol_high);
        mEtUaHigh = (AEditText) view.findViewById(R.id.et_ua_high);
        mLlUaUnitDisplay = (TextView) view.findViewById(R.id.ll_ua_unit_display);
    }

    /**
     * Restores each unit radio group from its stored flag and records that flag in mTargetMap.
     * Stored values other than "0" select the second unit.
     */
    private void initTargetUnit() {

        String unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GLUCOSE_UNIT", "0"));
        Locale HOLLAND = new Locale("nl", "");
        Locale local = Locale.getDefault();
        // For a Dutch default language the mg/dL choice is disabled. The stored unit still decides
        // which button is checked.
        if (local.getLanguage().equals(HOLLAND.getLanguage())) {
            mBgUnitButtonMgdl.setEnabled(false);
        }

        // check() can fire mRgBgUnitOnCheckedChangeListener, which reads the six glucose targets.
        // initValue therefore loads them before calling this method.
        if ("0".equals(unit)) {
            mRgBgUnit.check(R.id.rb_bg_unit1);
            mTargetMap.put("GLUCOSE_UNIT", "0");
        } else {
            mRgBgUnit.check(R.id.rb_bg_unit2);
            mTargetMap.put("GLUCOSE_UNIT", "1");
        }

        unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HBA1C_UNIT", "0"));
        if ("0".equals(unit)) {
            mRgHba1cUnit.check(R.id.rb_hba1c_unit1);
            mTargetMap.put("HBA1C_UNIT", "0");
        } else {
            mRgHba1cUnit.check(R.id.rb_hba1c_unit2);
            mTargetMap.put("HBA1C_UNIT", "1");
        }

        unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "CHOL_UNIT", "0"));
        if ("0".equals(unit)) {
            mRgCholUnit.check(R.id.rb_chol_unit1);
            mTargetMap.put("CHOL_UNIT", "0");
        } else {
            mRgCholUnit.check(R.id.rb_chol_unit2);
            mTargetMap.put("CHOL_UNIT", "1");
        }

        // Unlike the other units, uric acid defaults to "1" when nothing is stored.
        unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "UA_UNIT", "1"));
        if ("0".equals(unit)) {
            mRgUaUnit.check(R.id.rb_ua_unit1);
            mTargetMap.put("UA_UNIT", "0");
        } else {
            mRgUaUnit.check(R.id.rb_ua_unit2);
            mTargetMap.put("UA_UNIT", "1");
        }
    }

    /**
     * Loads every target from shared preferences, falling back to PreferenceDefaultValue. It fills
     * both the displayed text and mTargetMap. The casts assume glucose targets are stored as
     * Integer and the rest as Float.
     */
    private void initTargetValues() {

        int value = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
        // Glucose texts are first drawn in mg/dL with "###". initTargetUnit redraws them if mmol/L
        // is the stored unit.
        mWbAcLow.setText(MathUtils.convertValueToString(value, "###"));
        mTargetMap.put("AC_TARGET_LOW", String.valueOf(value));

        value = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH);
        mWbAcHigh.setText(MathUtils.convertValueToString(value, "###"));
        mTargetMap.put("AC_TARGET_HIGH", String.valueOf(value));

        value = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
        mWbPcLow.setText(MathUtils.convertValueToString(value, "###"));
        mTargetMap.put("PC_TARGET_LOW", String.valueOf(value));

        value = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);
        mWbPcHigh.setText(MathUtils.convertValueToString(value, "###"));
        mTargetMap.put("PC_TARGET_HIGH", String.valueOf(value));

        value = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
        mWbGenLow.setText(MathUtils.convertValueToString(value, "###"));
        mTargetMap.put("GEN_TARGET_LOW", String.valueOf(value));

        value = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH);
        mWbGenHigh.setText(MathUtils.convertValueToString(value, "###"));
        mTargetMap.put("GEN_TARGET_HIGH", String.valueOf(value));

        // The float targets are shown with one decimal ("#0.0"). The map keeps String.valueOf of
        // the float, for example "6.5", which is the form isModify compares.
        float value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HBA1C_HIGH", PreferenceDefaultValue.HBA1C_HIGH);
        mEtHba1cHigh.setText(MathUtils.convertValueToString(value2, "#0.0"));
        mTargetMap.put("HBA1C_HIGH", String.valueOf(value2));

        value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "KT_HIGH", PreferenceDefaultValue.KT_HIGH);
        mEtKtHigh.setText(MathUtils.convertValueToString(value2, "#0.0"));
        mTargetMap.put("KT_HIGH", String.valueOf(value2));

        value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HB_LOW", PreferenceDefaultValue.HB_LOW);
        mEtHbLow.setText(MathUtils.convertValueToString(value2, "#0.0"));
        mTargetMap.put("HB_LOW", String.valueOf(value2));

        value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HB_HIGH", PreferenceDefaultValue.HB_HIGH);
        mEtHbHigh.setText(MathUtils.convertValueToString(value2, "#0.0"));
        mTargetMap.put("HB_HIGH", String.valueOf(value2));

        value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LACTATE_HIGH", PreferenceDefaultValue.LACTATE_HIGH);
        mEtLacHigh.setText(MathUtils.convertValueToString(value2, "#0.0"));
        mTargetMap.put("LACTATE_HIGH", String.valueOf(value2));

        value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH);
        mEtCholHigh.setText(MathUtils.convertValueToString(value2, "#0.0"));
        mTargetMap.put("CHOL_HIGH", String.valueOf(value2));

        value2 = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "UA_HIGH", PreferenceDefaultValue.UA_HIGH);
        mEtUaHigh.setText(MathUtils.convertValueToString(value2, "#0.0"));
        MathUtils.convertValueToString(value2, "#0.0");
        mTargetMap.put("UA_HIGH", String.valueOf(value2));
    }

    /**
     * All six wheels share one result listener, and all seven edit fields share one IME-back
     * listener and one text watcher. Each handler tells its views apart by id.
     */
    private void setListeners() {
        mRoot.setOnKeyboardStateChangedListener(mOnKeyboardStateChangedListener);
        mIbBack.setOnClickListener(mBackOnClickListener);
        mWbAcLow.setOnResultListener(mBgOnResultListener);
        mWbAcHigh.setOnResultListener(mBgOnResultListener);
        mWbPcLow.setOnResultListener(mBgOnResultListener);
        mWbPcHigh.setOnResultListener(mBgOnResultListener);
        mWbGenLow.setOnResultListener(mBgOnResultListener);
        mWbGenHigh.setOnResultListener(mBgOnResultListener);

        mRgBgUnit.setOnCheckedChangeListener(mRgBgUnitOnCheckedChangeListener);
        mRgHba1cUnit.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRgCholUnit.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRgUaUnit.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mEtHba1cHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtKtHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtHbLow.setOnEditTextImeBackListener(mEditTextListener);
        mEtHbHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtLacHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtCholHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtUaHigh.setOnEditTextImeBackListener(mEditTextListener);

        mEtHba1cHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtKtHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtHbLow.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtHbHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtLacHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtCholHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtUaHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
    }

    /**
     * Leave the page, asking whether to save first if values were modified.
     *
     * @param state
     * @param param
     */
    public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
        // With no changes it leaves at once, passing R.string.no as if discard had been chosen.
        if (isModify()) {
            showAlertDialog(state, getString(R.string.saveandleave), param);
        } else {
            afterShowAlertDialog(state, R.string.no, param);
        }
    }

    /**
     * A new map is created on each call. Values are loaded before units because selecting a unit
     * redraws fields from values already in the map.
     */
    private void initValue() {
        mTargetMap = new HashMap<String, String>();
        initTargetValues();
        initTargetUnit();
    }

    /**
     * Writes the units as strings and the targets as Integer or Float, matching the types
     * initTargetValues casts to when it reads them back. A map entry that does not parse throws
     * NumberFormatException before anything after it is written.
     */
    private void saveValue() {
        // Save values to shared preference.
        // (Unit)
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GLUCOSE_UNIT", mTargetMap.get("GLUCOSE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HBA1C_UNIT", mTargetMap.get("HBA1C_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "CHOL_UNIT", mTargetMap.get("CHOL_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "UA_UNIT", mTargetMap.get("UA_UNIT"));
        // (Mg/dl Values)
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AC_TARGET_LOW", Integer.valueOf(mTargetMap.get("AC_TARGET_LOW")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AC_TARGET_HIGH", Integer.valueOf(mTargetMap.get("AC_TARGET_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PC_TARGET_LOW", Integer.valueOf(mTargetMap.get("PC_TARGET_LOW")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PC_TARGET_HIGH", Integer.valueOf(mTargetMap.get("PC_TARGET_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GEN_TARGET_LOW", Integer.valueOf(mTargetMap.get("GEN_TARGET_LOW")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GEN_TARGET_HIGH", Integer.valueOf(mTargetMap.get("GEN_TARGET_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HBA1C_HIGH", Float.valueOf(mTargetMap.get("HBA1C_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "KT_HIGH", Float.valueOf(mTargetMap.get("KT_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HB_LOW", Float.valueOf(mTargetMap.get("HB_LOW")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HB_HIGH", Float.valueOf(mTargetMap.get("HB_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LACTATE_HIGH", Float.valueOf(mTargetMap.get("LACTATE_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "CHOL_HIGH", Float.valueOf(mTargetMap.get("CHOL_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "UA_HIGH", Float.valueOf(mTargetMap.get("UA_HIGH")));

        // Back up saved data
        backupData();

        // Save values to database.
        // (Unit)
        HashMap<String, String> tmpMap1 = new HashMap<String, String>();
        // The database copy is written in three calls grouped by value type: unit flags as
        // strings, glucose targets as integers, and the remaining targets as floats.
        tmpMap1.put("GLUCOSE_UNIT", mTargetMap.get("GLUCOSE_UNIT"));
        tmpMap1.put("HBA1C_UNIT", mTargetMap.get("HBA1C_UNIT"));
        tmpMap1.put("CHOL_UNIT", mTargetMap.get("CHOL_UNIT"));
        String params = mTargetMap.get("UA_UNIT");
        tmpMap1.put("UA_UNIT", mTargetMap.get("UA_UNIT"));
        mSettingService.updateSettingConfig(tmpMap1);

        // (Mg/dl Values)
        HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>();
        // These are the mg/dL integers kept by the wheel listener, whichever glucose unit is
        // displayed.
        tmpMap2.put("AC_TARGET_LOW", Integer.valueOf(mTargetMap.get("AC_TARGET_LOW")));
        tmpMap2.put("AC_TARGET_HIGH", Integer.valueOf(mTargetMap.get("AC_TARGET_HIGH")));
        tmpMap2.put("PC_TARGET_LOW", Integer.valueOf(mTargetMap.get("PC_TARGET_LOW")));
        tmpMap2.put("PC_TARGET_HIGH", Integer.valueOf(mTargetMap.get("PC_TARGET_HIGH")));
        tmpMap2.put("GEN_TARGET_LOW", Integer.valueOf(mTargetMap.get("GEN_TARGET_LOW")));
        tmpMap2.put("GEN_TARGET_HIGH", Integer.valueOf(mTargetMap.get("GEN_TARGET_HIGH")));
        mSettingService.updateSettingConfig(tmpMap2);

        HashMap<String, Float> tmpMap3 = new HashMap<String, Float>();
        // HbA1c, cholesterol and uric acid are sent in their base units, because their fields only
        // accept edits in those units.
        tmpMap3.put("HBA1C_HIGH", Float.valueOf(mTargetMap.get("HBA1C_HIGH")));
        tmpMap3.put("KT_HIGH", Float.valueOf(mTargetMap.get("KT_HIGH")));
        tmpMap3.put("HB_LOW", Float.valueOf(mTargetMap.get("HB_LOW")));
        tmpMap3.put("HB_HIGH", Float.valueOf(mTargetMap.get("HB_HIGH")));
        tmpMap3.put("LACTATE_HIGH", Float.valueOf(mTargetMap.get("LACTATE_HIGH")));
        tmpMap3.put("UA_HIGH", Float.valueOf(mTargetMap.get("UA_HIGH")));
        tmpMap3.put("CHOL_HIGH", Float.valueOf(mTargetMap.get("CHOL_HIGH")));
        mSettingService.updateSettingConfig(tmpMap3);

    }

    /**
     * Back up values.
     */
    private void backupData() {
        // Copies each of the seventeen keys into a new map rather than sharing mTargetMap, so
        // later edits do not alter the baseline.
        if (mTargetMap != null) {
            mBackupTargetMap = new HashMap<String, String>();
            mBackupTargetMap.put("GLUCOSE_UNIT", mTargetMap.get("GLUCOSE_UNIT"));
            mBackupTargetMap.put("HBA1C_UNIT", mTargetMap.get("HBA1C_UNIT"));
            mBackupTargetMap.put("CHOL_UNIT", mTargetMap.get("CHOL_UNIT"));
            mBackupTargetMap.put("UA_UNIT", mTargetMap.get("UA_UNIT"));

            mBackupTargetMap.put("AC_TARGET_LOW", mTargetMap.get("AC_TARGET_LOW"));
            mBackupTargetMap.put("AC_TARGET_HIGH", mTargetMap.get("AC_TARGET_HIGH"));
            mBackupTargetMap.put("PC_TARGET_LOW", mTargetMap.get("PC_TARGET_LOW"));
            mBackupTargetMap.put("PC_TARGET_HIGH", mTargetMap.get("PC_TARGET_HIGH"));
            mBackupTargetMap.put("GEN_TARGET_LOW", mTargetMap.get("GEN_TARGET_LOW"));
            mBackupTargetMap.put("GEN_TARGET_HIGH", mTargetMap.get("GEN_TARGET_HIGH"));

            mBackupTargetMap.put("HBA1C_HIGH", mTargetMap.get("HBA1C_HIGH"));
            mBackupTargetMap.put("KT_HIGH", mTargetMap.get("KT_HIGH"));
            mBackupTargetMap.put("HB_LOW", mTargetMap.get("HB_LOW"));
            mBackupTargetMap.put("HB_HIGH", mTargetMap.get("HB_HIGH"));
            mBackupTargetMap.put("LACTATE_HIGH", mTargetMap.get("LACTATE_HIGH"));
            mBackupTargetMap.put("CHOL_HIGH", mTargetMap.get("CHOL_HIGH"));
            mBackupTargetMap.put("UA_HIGH", mTargetMap.get("UA_HIGH"));
        } else {
            // With no target map there is no baseline. isModify then returns false unless one of
            // the maps is non-null.
            mBackupTargetMap = null;
        }
    }

    /**
     * Get formatted value by AEditText's text.
     *
     * @param ctrl
     * @return
     */
    private String getEtStrByFtStr(AEditText ctrl) {
        // Picks the value to show for a float field. The tag written by the text watcher holds the
        // base-unit number and wins over the displayed text. Empty text or unparsable input gives
        // "0.0"; for example, a tag of 6.5f returns "6.5".
        float value = 0;

        if (ctrl.getText().toString().length() > 0) {

            try {
                // The tag is set only by afterTextChanged, so fields that have not been edited in
                // their base unit fall back to parsing their text.
                if (ctrl.getTag() != null) {
                    value = Float.parseFloat(ctrl.getTag().toString());
                } else {
                    value = Float.parseFloat(ctrl.getText().toString());
                }
            } catch (NumberFormatException e) {
                // Invalid value, keep 0
            }
        }

        return String.valueOf(value);
    }

    /**
     * Get formatted value by AEditText's text.
     *
     * @param ctrl
     * @return
     */
    private String getEtStrByIntStr(AEditText ctrl) {
        // Integer version of getEtStrByFtStr, with the same tag-first order. Empty or unparsable
        // input gives "0".
        int value = 0;

        if (ctrl.getText().toString().length() > 0) {

            try {
                if (ctrl.getTag() != null) {
                    value = Integer.parseInt(ctrl.getTag().toString());
                } else {
                    value = Integer.parseInt(ctrl.getText().toString());
                }
            } catch (NumberFormatException e) {
                // Invalid value, keep 0
            }
        }

        return String.valueOf(value);
    }

    /**
     * Check whether the target values differ from the backed up values.
     *
     * @return
     */
    public boolean isModify() {
        // Compares every key by string equality. Both maps store values produced by
        // String.valueOf, so retyping the same number (for example "6,5" parsed to 6.5f gives
        // "6.5") counts as unchanged.
        if (mTargetMap != null) {
            if (!mBackupTargetMap.get("GLUCOSE_UNIT").equals(mTargetMap.get("GLUCOSE_UNIT")))
                return true;
            if (!mBackupTargetMap.get("HBA1C_UNIT").equals(mTargetMap.get("HBA1C_UNIT")))
                return true;
            if (!mBackupTargetMap.get("CHOL_UNIT").equals(mTargetMap.get("CHOL_UNIT")))
                return true;
            if (!mBackupTargetMap.get("UA_UNIT").equals(mTargetMap.get("UA_UNIT")))
                return true;
            if (!mBackupTargetMap.get("AC_TARGET_LOW").equals(mTargetMap.get("AC_TARGET_LOW")))
                return true;
            if (!mBackupTargetMap.get("AC_TARGET_HIGH").equals(mTargetMap.get("AC_TARGET_HIGH")))
                return true;
            if (!mBackupTargetMap.get("PC_TARGET_LOW").equals(mTargetMap.get("PC_TARGET_LOW")))
                return true;
            if (!mBackupTargetMap.get("PC_TARGET_HIGH").equals(mTargetMap.get("PC_TARGET_HIGH")))
                return true;
            if (!mBackupTargetMap.get("GEN_TARGET_LOW").equals(mTargetMap.get("GEN_TARGET_LOW")))
                return true;
            if (!mBackupTargetMap.get("GEN_TARGET_HIGH").equals(mTargetMap.get("GEN_TARGET_HIGH")))
                return true;

            if (!mBackupTargetMap.get("HBA1C_HIGH").equals(mTargetMap.get("HBA1C_HIGH")))
                return true;
            if (!mBackupTargetMap.get("KT_HIGH").equals(mTargetMap.get("KT_HIGH")))
                return true;
            if (!mBackupTargetMap.get("HB_LOW").equals(mTargetMap.get("HB_LOW")))
                return true;
            if (!mBackupTargetMap.get("HB_HIGH").equals(mTargetMap.get("HB_HIGH")))
                return true;
            if (!mBackupTargetMap.get("LACTATE_HIGH").equals(mTargetMap.get("LACTATE_HIGH")))
                return true;
            if (!mBackupTargetMap.get("CHOL_HIGH").equals(mTargetMap.get("CHOL_HIGH")))
                return true;
            if (!mBackupTargetMap.get("UA_HIGH").equals(mTargetMap.get("UA_HIGH")))
                return true;
        } else if (mBackupTargetMap != null) {
            // A baseline without a current map counts as modified.
            return true;
        }
        return false;
    }

    /**
     * Show the alert dialog.
     *
     * @param state
     * @param message
     * @param param
     */
    private void showAlertDialog(final TDLinkEnum.LeavePageState state, final String message, final Object param) {
        // The title depends on whether the page is being left by back or by a tab change. The
        // message is passed in by onBackPressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(state == TDLinkEnum.LeavePageState.Back ? R.string.health_target : R.string.tab_setting)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Yes saves and then leaves. The flag is cleared only after
                    // afterShowAlertDialog returns, because the tab branch sets and clears it
                    // itself.
                    public void onClick(DialogInterface dialog, int id) {
                        saveValue();
                        backupData();
                        afterShowAlertDialog(state, R.string.yes, param);
                        mAfterShowAlertDialogFlag = false;
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; the page, its edits and the selected tab stay as they
            // are.
            public void onClick(DialogInterface dialog, int which) {
                mAfterShowAlertDialogFlag = false;
            }
        });

        // Add the button.
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No copies the unsaved edits into the backup, so isModify reports no changes
                // while the page is popped or the tab is switched.
                backupData();
                afterShowAlertDialog(state, R.string.no, param);
                mAfterShowAlertDialogFlag = false;
            }
        });

        // The flag is set before show() so it is already true while the dialog is on screen.
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    /**
     * Do events after showing the alert dialog or save successfully.
     *
     * @param state
     * @param clickedId
     * @param param
     */
    private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {
        // Performs the actual leave once the user has answered or there was nothing to save. The
        // page lives in the parent fragment's child back stack, so popping that stack removes it.
        switch (state) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                // The Tab state requires the host activity to be MainActivity and param to be the
                // target tab's tag, because param.toString() is called on it.
                MainActivity activity = (MainActivity) getActivity();
                TabHost tabHost = activity.getTabBar();

                if (tabHost != null) {
                    // For cancel, the settings tab is reselected so the tab bar matches the page
                    // still on screen.
                    if (clickedId == R.string.cancel) {
                        // Reset the selected tab if cancel.
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // The flag stays true while the page is popped and the new tab is
                        // selected, then is cleared.
                        mAfterShowAlertDialogFlag = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(param.toString());
                        mAfterShowAlertDialogFlag = false;
                    }
                }

                break;
        }
    }
}
