/*
 * Shows stored measurement records as a list filtered by toggle buttons, where tapping a row opens
 * a detail dialog. setInstance opens the database and builds the DataService, initDatas loads the
 * records once and buckets them by measurement type into mMap, and init rebuilds the visible list
 * from whichever toggles are checked. The adapter pairs each glucose row with a hematocrit record
 * from a second list and formats every value through getParams, which maps a record to unit, text
 * and drawable resources. The selected toggle and day indexes persist in shared preferences.
 * Closing the dialog re-reads the tapped row's note and record status from the database.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.RecordDialogListener;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataFragment extends Fragment {

    public static final String TAG = DataFragment.class.getSimpleName();

    private MainActivity mActivity;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;

    private DataService mDataService;

    private ListView mLvRecord;

    private RecordListAdapter mAdapter;

    /**
     * Records per measurement type, filled by initDatas under the seven keys put there; init
     * copies from these lists instead of querying again. It stays null if the service returns
     * null.
     */
    private Map<PCLinkLibraryEnum.MeasurementType, List<MedicalRecordVO>> mMap;

    /**
     * Read from the DEMO_MODE preference and passed to every DataService call, so demo and real
     * data are read through the same code.
     */
    private boolean mIsDemo;

    /**
     * Adapter position of the last tapped record row, or -1 for a blank filler row;
     * mRecordDialogListener.onStop uses it to refresh that row.
     */
    private int mSelectedItem;
    /**
     * Child index of the first checked toggle in mLlType, saved as ANALYSIS_TYPE; mDay is the
     * checked child index of mRgDay, saved as ANALYSIS_DAY.
     */
    private int mType;
    private int mDay;

    private TDLinkEnum.GlucoseUnit mUnit;
    private TDLinkEnum.GlucoseUnit mCholUnit;
    private TDLinkEnum.UaUnit mUaUnit;

    /**
     * Non-null while a record dialog is open, so showMedicalRecordDialog opens at most one at a
     * time; the dialog listener's onStop sets it back to null.
     */
    private DialogFragment mDialogFragment = null;

    private LinearLayout mLlType;
    private ToggleButton mTbType1, mTbType2, mTbType3, mTbType4, mTbType5, mTbType6;
    private RadioGroup mRgDay;

    public static DataFragment newInstance() {
        DataFragment fragment = new DataFragment();
        return fragment;
    }

    public DataFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.data, container, false);

        // setInstance must run first, because initDatas in onViewCreated needs mActivity and
        // mDataService; listeners are attached here, before the saved toggle is restored.
        setInstance();
        findViews(view);
        setListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initDatas has to run before the saved toggle is checked below, because checking an
        // unchecked toggle fires mOnCheckedChangeListener, which calls init and reads mMap.
        initDatas();
        // The preference comes back as an Object, so it goes through toString and Integer.valueOf;
        // the default 0 selects the first child.
        mType = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "ANALYSIS_TYPE",
                Integer.valueOf(0)).toString());
        mDay = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "ANALYSIS_DAY",
                Integer.valueOf(0)).toString());

        // The saved indexes are used directly as child positions. A setChecked that changes state
        // already runs init through the listener; the explicit init below covers a toggle that was
        // checked by the layout, where setChecked fires nothing.
        mRgDay.check(mRgDay.getChildAt(mDay).getId());
        ((ToggleButton) mLlType.getChildAt(mType)).setChecked(true);

        init();
    }

    @Override
    public void onStart() {
        super.onStart();

        // from API 23 on, check the permissions once and request them if missing
        // (0: not checked yet, 1: must be requested, 2: granted)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (mActivity.needRequestPermission == 0) {
                // The state lives on the activity, so once it is 1 or 2, later onStart calls skip
                // both the check and the request.
                mActivity.needRequestPermission = !mActivity.checkPermissions() ? 1 : 2;

                if (mActivity.needRequestPermission == 1) {
                    mActivity.requestPermissions();
                }
            }
        }
    }

    private void setInstance() {
        mActivity = (MainActivity) getActivity();
        // Parsed through toString and Boolean.valueOf, with false when the preference is absent.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                "DEMO_MODE", Boolean.valueOf(false)).toString());
        mDbHelper = DbHelper.getDbHelper(mActivity);
        // The open database is kept in mDb and handed to DataService together with the demo flag.
        mDb = mDbHelper.openDb();
        mDataService = DataService.newInstance(mDb, mIsDemo);
    }

    private void findViews(View view) {
        // All children of mLlType are cast to ToggleButton by index in onViewCreated and in the
        // toggle listener, so the layout must hold only toggles there, in display order.
        mLlType = (LinearLayout) view.findViewById(R.id.ll_type);
        mTbType1 = (ToggleButton) view.findViewById(R.id.tb_type1);
        mTbType2 = (ToggleButton) view.findViewById(R.id.tb_type2);
        mTbType3 = (ToggleButton) view.findViewById(R.id.tb_type3);
        mTbType4 = (ToggleButton) view.findViewById(R.id.tb_type4);
        mTbType5 = (ToggleButton) view.findViewById(R.id.tb_type5);
        mTbType6 = (ToggleButton) view.findViewById(R.id.tb_type6);
        mRgDay = (RadioGroup) view.findViewById(R.id.rg_day);
        mLvRecord = (ListView) view.findViewById(R.id.lv_record);
    }

    private void setListeners() {

        // All six toggles share one listener: init reads the state of every toggle itself, so the
        // handler doesn't need to know which one changed.
        mTbType1.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbType2.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbType3.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbType4.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbType5.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbType6.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRgDay.setOnCheckedChangeListener(mDayOnCheckedChangeListener);
        mLvRecord.setOnItemClickListener(mOnItemClickListener);
    }

    private void initDatas() {

        mUnit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);
        mCholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
        mUaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);

        // Called with a null type; the results are then split below by each record's own
        // measurement type.
        List<MedicalRecordVO> vos = mDataService.findMedicalRecordByMeasureType(null, mIsDemo);

        if (vos != null) {
            mMap = new HashMap<>();
            mMap.put(PCLinkLibraryEnum.MeasurementType.BG, new ArrayList<MedicalRecordVO>());
            mMap.put(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT, new ArrayList<MedicalRecordVO>());
            mMap.put(PCLinkLibraryEnum.MeasurementType.KT, new ArrayList<MedicalRecordVO>());
            mMap.put(PCLinkLibraryEnum.MeasurementType.HB, new ArrayList<MedicalRecordVO>());
            mMap.put(PCLinkLibraryEnum.MeasurementType.LACTATE, new ArrayList<MedicalRecordVO>());
            mMap.put(PCLinkLibraryEnum.MeasurementType.UA, new ArrayList<MedicalRecordVO>());
            mMap.put(PCLinkLibraryEnum.MeasurementType.CHOL, new ArrayList<MedicalRecordVO>());

            for (int i = 0; i < vos.size(); i++) {
                MedicalRecordVO vo = vos.get(i);
                PCLinkLibraryEnum.MeasurementType type;

                // Any record that is not a BGRecordVO is cast to ExtraBGRecordVO, so the list may
                // hold only these two kinds.
                if (vo instanceof BGRecordVO) {
                    type = ((BGRecordVO) vo).getMeasurementType();
                } else {
                    type = ((ExtraBGRecordVO) vo).getMeasurementType();
                }

                // The record's type must be one of the seven keys put above, because get returns
                // null for any other type.
                mMap.get(type).add(vo);
            }
        }
    }

    /**
     * Builds the row list from the mMap buckets of each checked toggle, plus a separate hematocrit
     * list used only to pair with glucose rows. Hematocrit has no toggle of its own: it is loaded
     * only while the glucose toggle mTbType1 is on, and it never appears as a row, only as the
     * extra value inside a glucose row.
     */
    private void init() {
        List<MedicalRecordVO> vos = new ArrayList<>();
        List<MedicalRecordVO> vos2 = new ArrayList<>();

        if (mTbType1.isChecked())
            vos.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.BG));
        if (mTbType2.isChecked())
            vos.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.KT));
        if (mTbType3.isChecked())
            vos.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.HB));
        if (mTbType4.isChecked())
            vos.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.LACTATE));
        if (mTbType5.isChecked())
            vos.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.UA));
        if (mTbType6.isChecked())
            vos.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.CHOL));

        // Newest measure date first; for equal timestamps the higher record id comes first.
        // Example: a 10:00 record precedes a 09:00 one, and two records at the same time with ids
        // 7 and 5 sort 7, then 5.
        Collections.sort(vos, new Comparator<MedicalRecordVO>() {

            @Override
            public int compare(MedicalRecordVO vo, MedicalRecordVO vo2) {
                int sortIndex = -1;

                if (vo.getMeasureDate().getTime() > vo2.getMeasureDate().getTime())
                    sortIndex = -1;
                else if (vo.getMeasureDate().getTime() < vo2.getMeasureDate().getTime())
                    sortIndex = 1;
                else {
                    if (vo.getMedicalRecordId() > vo2.getMedicalRecordId())
                        sortIndex = -1;
                    else if (vo.getMedicalRecordId() < vo2.getMedicalRecordId())
                        sortIndex = 1;
                    else
                        sortIndex = 0;
                }

                return sortIndex;
            }
        });

        if (mTbType1.isChecked()) {
            vos2.addAll(mMap.get(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT));

            // Hematocrit records sort by date only, newest first; getVo2 scans them in this order
            // and returns the first id match.
            Collections.sort(vos2, new Comparator<MedicalRecordVO>() {

                @Override
                public int compare(MedicalRecordVO vo, MedicalRecordVO vo2) {
                    int sortIndex = -1;

                    if (vo.getMeasureDate().getTime() > vo2.getMeasureDate().getTime())
                        sortIndex = -1;
                    else if (vo.getMeasureDate().getTime() < vo2.getMeasureDate().getTime())
                        sortIndex = 1;
                    else
                        sortIndex = 0;

                    return sortIndex;
                }
            });
        }

        // The adapter is created once per list view (a tab switch builds a new view). Later calls
        // swap in the new lists and keep the ListView's adapter instance.
        if (mAdapter == null || mLvRecord.getAdapter() == null) {
            mAdapter = new RecordListAdapter(mActivity, vos, vos2);
            mLvRecord.setAdapter(mAdapter);
        } else {
            mAdapter.setMedicalRecordVOs(vos, vos2);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the record by id through DataService and copies its content and recStatus into inVo.
     * It then finds the record with the same id in its mMap bucket and copies the content there,
     * so the next rebuild by init shows the note. It returns true only when that bucket entry is
     * found. If the database has no such record, inVo keeps its current values.
     */
    private boolean updateVoNote(MedicalRecordVO inVo) {

        MedicalRecord medicalRecord = mDataService.findMedicalRecordByMedicalRecordId(inVo.getMedicalRecordId(), mIsDemo);
        if (medicalRecord != null) {
            inVo.setContent(medicalRecord.getContent());
            inVo.setRecStatus(medicalRecord.getRecStatus());
        }

        List<MedicalRecordVO> list;

        if (inVo instanceof BGRecordVO)
            list = mMap.get(((BGRecordVO) inVo).getMeasurementType());
        else
            list = mMap.get(((ExtraBGRecordVO) inVo).getMeasurementType());

        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                MedicalRecordVO vo = list.get(i);

                if (vo.getMedicalRecordId() == inVo.getMedicalRecordId()) {
                    vo.setContent(inVo.getContent());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns one record into the resources for its row: unit string id, value text, type icon
     * drawable, row background and popup colour. A slot the record's type doesn't set stays 0, and
     * getView skips zero icon and background ids. The values come back boxed in a map keyed by
     * name, so readers convert them with toString and Integer.valueOf.
     */
    private Map<String, Object> getParams(MedicalRecordVO vo) {
        int res_tv_unit = 0, res_iv_type = 0, res_ll_bg = 0, res_iv_bg = 0;
        String strValue = "";
        PCLinkLibraryEnum.MeasurementType type;

        if (vo instanceof BGRecordVO)
            type = ((BGRecordVO) vo).getMeasurementType();
        else
            type = ((ExtraBGRecordVO) vo).getMeasurementType();

        switch (type) {
            case BG:
                if (mUnit == TDLinkEnum.GlucoseUnit.mgdL)
                    res_tv_unit = R.string.mg_dl;
                else
                    res_tv_unit = R.string.mmol_l;
                res_iv_type = R.drawable.analysis_button001_unselected;

                // The high/low text is decided on the stored value, before getGlucoseValue
                // converts it to the unit setting. Example: 650 shows record_high, 15 shows
                // record_low, and 120 is converted with mUnit.
                float value = (float) ((BGRecordVO) vo).getGlucose();

                if (value > 600)
                    strValue = getString(R.string.record_high);
                else if (value < 20)
                    strValue = getString(R.string.record_low);
                else
                    strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, mUnit, getResources()));

                // Each slot reads its own target pair: AC here, PC and General below. Above high
                // gives the red background and popup, below low gives yellow, and in range both
                // stay 0, so the row keeps the default background. Example: with targets 80 and
                // 130, 140 turns red and 75 turns yellow. The stored targets must be Integers,
                // because the Object result is cast to int.
                int valueLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
                int valueHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH);

                if (((BGRecordVO) vo).getSlot() == PCLinkLibraryEnum.BloodGlucoseType.AC) {
                    if (value > valueHigh) {
                        res_ll_bg = R.drawable.analysis_block06;
                        res_iv_bg = R.drawable.analysis_block_popup_red;
                    } else if (value < valueLow) {
                        res_ll_bg = R.drawable.analysis_block05;
                        res_iv_bg = R.drawable.analysis_block_popup_yellow;
                    }
                } else if (((BGRecordVO) vo).getSlot() == PCLinkLibraryEnum.BloodGlucoseType.PC) {
                    valueLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                            "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
                    valueHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                            "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);

                    if (value > valueHigh) {
                        res_ll_bg = R.drawable.analysis_block06;
                        res_iv_bg = R.drawable.analysis_block_popup_red;
                    } else if (value < valueLow) {
                        res_ll_bg = R.drawable.analysis_block05;
                        res_iv_bg = R.drawable.analysis_block_popup_yellow;
                    }
                } else if (((BGRecordVO) vo).getSlot() == PCLinkLibraryEnum.BloodGlucoseType.General) {
                    valueLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                            "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
                    valueHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                            "GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH);

                    if (value > valueHigh) {
                        res_ll_bg = R.drawable.analysis_block06;
                        res_iv_bg = R.drawable.analysis_block_popup_red;
                    } else if (value < valueLow) {
                        res_ll_bg = R.drawable.analysis_block05;
                        res_iv_bg = R.drawable.analysis_block_popup_yellow;
                    }
                }
                break;
            case HEMATOCRIT:
                // Hematocrit is formatted as a whole number and gets no colour thresholds; it is
                // shown only as the secondary value of a glucose row.
                res_tv_unit = R.string.po;
                res_iv_type = R.drawable.analysis_button001_unselected;
                strValue = MathUtils.convertValueToString((float) ((ExtraBGRecordVO) vo).getValue(), "###");
                break;
            case HB:
                res_tv_unit = R.string.g_dl;
                res_iv_type = R.drawable.analysis_button003_unselected;

                // value, valueLowF and valueHighF are declared in earlier cases and reused here
                // through the switch block's shared scope, so moving or reordering cases means
                // moving those declarations too.
                value = (float) ((ExtraBGRecordVO) vo).getValue();
                strValue = MathUtils.convertValueToString(value, "#0.0");
                float valueLowF = (float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "HB_LOW", PreferenceDefaultValue.HB_LOW);
                float valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "HB_HIGH", PreferenceDefaultValue.HB_HIGH);

                // Haemoglobin is shown with one decimal and checks both a low and a high float
                // threshold.
                if (value > valueHighF) {
                    res_ll_bg = R.drawable.analysis_block06;
                    res_iv_bg = R.drawable.analysis_block_popup_red;
                } else if (value < valueLowF) {
                    res_ll_bg = R.drawable.analysis_block05;
                    res_iv_bg = R.drawable.analysis_block_popup_yellow;
                }
                break;
            case KT:
                res_tv_unit = R.string.mmol_l;
                res_iv_type = R.drawable.analysis_button002_unselected;

                // The text comes from getKetoneValue on the stored value. value is then replaced
                // by the convertKetoneMgdlToMmol result, and both the high/low text override
                // (above 8 or below 0.1) and the KT_HIGH comparison use that converted value.
                value = (float) ((ExtraBGRecordVO) vo).getValue();
                strValue = MedicalRecordUtils.getKetoneValue(value, getResources());
                value = (float) MedicalRecordUtils.convertKetoneMgdlToMmol(value);

                if (value > 8)
                    strValue = getString(R.string.record_high);
                else if (value < 0.1f)
                    strValue = getString(R.string.record_low);

                valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "KT_HIGH", PreferenceDefaultValue.KT_HIGH);

                // Ketone rows have only an upper threshold, so they can turn red but never yellow.
                if (value > valueHighF) {
                    res_ll_bg = R.drawable.analysis_block06;
                    res_iv_bg = R.drawable.analysis_block_popup_red;
                }
                break;
            case LACTATE:
                res_tv_unit = R.string.mmol_l;
                res_iv_type = R.drawable.analysis_button004_unselected;

                // Lactate is shown with one decimal and, like ketone, is checked only against a
                // high threshold.
                value = (float) ((ExtraBGRecordVO) vo).getValue();
                strValue = MathUtils.convertValueToString(value, "#0.0");
                valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "LACTATE_HIGH", PreferenceDefaultValue.LACTATE_HIGH);

                if (value > valueHighF) {
                    res_ll_bg = R.drawable.analysis_block06;
                    res_iv_bg = R.drawable.analysis_block_popup_red;
                }
                break;
            case UA:
                if (mUaUnit == TDLinkEnum.UaUnit.mgdL)
                    res_tv_unit = R.string.mg_dl;
                else
                    res_tv_unit = R.string.µmol_l;
                res_iv_type = R.drawable.analysis_button005_unselected;

                value = (float) ((ExtraBGRecordVO) vo).getValue();

                // The high/low text (above 20 or below 3) and the UA_HIGH comparison both use the
                // stored value; only the displayed text goes through getUaValue with the UA unit
                // setting.
                if (value > 20)
                    strValue = getString(R.string.record_high);
                else if (value < 3)
                    strValue = getString(R.string.record_low);
                else
                    strValue = String.valueOf(MedicalRecordUtils.getUaValue(value, mUaUnit, getResources()));

                valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "UA_HIGH", PreferenceDefaultValue.UA_HIGH);
                if (value > valueHighF) {
                    res_ll_bg = R.drawable.analysis_block06;
                    res_iv_bg = R.drawable.analysis_block_popup_red;
                }
                break;
            case CHOL:
                if (mCholUnit == TDLinkEnum.GlucoseUnit.mgdL)
                    res_tv_unit = R.string.mg_dl;
                else
                    res_tv_unit = R.string.mmol_l;
                res_iv_type = R.drawable.analysis_button006_unselected;

                value = (float) ((ExtraBGRecordVO) vo).getValue();
                // Cholesterol is formatted by getGlucoseValue using the separate mCholUnit
                // setting. It has no high/low text substitution, only the CHOL_HIGH colour
                // threshold.
                strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, mCholUnit, getResources()));
                valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                        "CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH);

                if (value > valueHighF) {
                    res_ll_bg = R.drawable.analysis_block06;
                    res_iv_bg = R.drawable.analysis_block_popup_red;
                }
                break;
            default:
                break;
        }

        // getView reads back four of these keys by name and the whole map is also handed to the
        // dialog, so renaming a key means changing its readers.
        Map<String, Object> map = new HashMap<>();
        map.put("res_tv_unit", res_tv_unit);
        map.put("strValue", strValue);
        map.put("res_iv_type", res_iv_type);
        map.put("res_ll_bg", res_ll_bg);
        map.put("res_iv_bg", res_iv_bg);
        return map;
    }

    /**
     * Taps are ignored while mDialogFragment is set. map holds the tapped record's parameters, and
     * map2 holds those of its paired hematocrit record, or null.
     */
    private void showMedicalRecordDialog(int medicalRecordId, PCLinkLibraryEnum.MeasurementType measureType, Map<String, Object> map, Map<String, Object> map2) {

        if (mDialogFragment == null) {
            mDialogFragment = BGRecordDialogFragmet.newInstance(medicalRecordId, mRecordDialogListener,
                    map, map2);
            // The child fragment manager ties the dialog to this fragment rather than to the
            // activity.
            mDialogFragment.show(getChildFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
        }

    }

    /**
     * Saves the lowest-index checked toggle as ANALYSIS_TYPE, falling back to 0 when none is
     * checked. Example: with children 1 and 3 checked, mType becomes 1. init then rebuilds the
     * rows from all the current toggle states.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int firstCheckedIdx = -1;
            for (int i = 0; i < mLlType.getChildCount(); i++) {
                ToggleButton tb = (ToggleButton) mLlType.getChildAt(i);
                if (tb.isChecked()) {
                    firstCheckedIdx = i;
                    break;
                }
            }

            if (firstCheckedIdx == -1)
                firstCheckedIdx = 0;

            if (mType != firstCheckedIdx) {
                mType = firstCheckedIdx;
                SharePreferencesUtils.setValueToSharedPreferences(mActivity, "ANALYSIS_TYPE", mType);
            }

            init();
        }
    };

    /**
     * Saves the child index of the newly checked day button as ANALYSIS_DAY, writing only when it
     * differs from mDay.
     */
    private RadioGroup.OnCheckedChangeListener mDayOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton rb = (RadioButton) group.findViewById(checkedId);
            if (rb.isChecked()) {
                int idx = group.indexOfChild(group.findViewById(checkedId));
                if (mDay != idx) {
                    mDay = idx;
                    SharePreferencesUtils.setValueToSharedPreferences(mActivity, "ANALYSIS_DAY", mDay);
                }
            }
        }
    };

    /**
     * Positions at or past getRecordCount are blank filler rows, because getCount pads the list to
     * 10. Example: with 3 records, a tap at position 5 only sets mSelectedItem to -1. For a
     * glucose record, the paired hematocrit is included only when it is positive and not Invalid,
     * the same test getView uses.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < mAdapter.getRecordCount()) {
                MedicalRecordVO vo = (MedicalRecordVO) mAdapter.getItem(position);

                if (vo != null) {
                    int voId = vo.getMedicalRecordId();
                    Map<String, Object> map2 = null;

                    PCLinkLibraryEnum.MeasurementType voType;
                    if (vo instanceof BGRecordVO) {
                        voType = ((BGRecordVO) vo).getMeasurementType();

                        ExtraBGRecordVO vo2 = mAdapter.getVo2(vo);
                        if (vo2 != null &&
                                vo2.getValue() > 0.00f &&
                                vo2.getValueState() != PCLinkLibraryEnum.ValueState.Invalid) {
                            map2 = getParams(vo2);
                        }
                    } else
                        voType = ((ExtraBGRecordVO) vo).getMeasurementType();

                    Map<String, Object> map = getParams(vo);
                    showMedicalRecordDialog(voId, voType, map, map2);
                }

                mSelectedItem = position;
            } else
                mSelectedItem = -1;

            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Clears mDialogFragment so the next tap can open a dialog. For a record row, it re-reads the
     * note and status and writes the record back at the same position. This relies on the
     * adapter's list being unchanged while the dialog was open.
     */
    private RecordDialogListener mRecordDialogListener = new RecordDialogListener() {

        @Override
        public void onStop() {
            mDialogFragment = null;

            if (mSelectedItem != -1) {
                MedicalRecordVO vo = (MedicalRecordVO) mAdapter.getItem(mSelectedItem);
                updateVoNote(vo);
                mAdapter.setMedicalRecordVO(mSelectedItem, vo);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * mVos holds one record per row; mVos2 holds hematocrit records that are never rows themselves
     * and serve only for getVo2 lookups.
     */
    private class RecordListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<MedicalRecordVO> mVos;
        private List<MedicalRecordVO> mVos2;

        class ViewHolder {
            LinearLayout llBg, llHct, llHb;
            TextView tvHctValue, tvHbValue;
            TextView tvDate;
            ImageView ivType;
            TextView tvValue, tvUnit;
            ImageView ivUpload, ivNote;
        }

        public RecordListAdapter(Context context, List<MedicalRecordVO> vos, List<MedicalRecordVO> vos2) {
            mInflater = LayoutInflater.from(context);
            mVos = vos;
            mVos2 = vos2;
        }

        /**
         * Counts real records only, unlike getCount, which includes the filler rows; the click
         * listener uses it to tell the two apart.
         */
        public int getRecordCount() {
            return mVos != null ? mVos.size() : 0;
        }

        @Override
        public int getCount() {
            // Example: 3 records give 10 rows, 7 of them blank; 12 records give 12 rows.
            return mVos.size() >= 10 ? mVos.size() : 10;    // display a min of 10 rows
        }

        @Override
        public Object getItem(int position) {
            // Returns null for filler positions.
            return position < mVos.size() ? mVos.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            // Views are looked up once per inflated row and kept in its tag. A recycled row may
            // still show an earlier record or a filler state, which is why both branches below
            // reset every visibility and the background.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.record_content, null);
                vh = new ViewHolder();
                vh.llBg = (LinearLayout) convertView.findViewById(R.id.ll_bg);
                vh.llHct = (LinearLayout) convertView.findViewById(R.id.ll_hct);
                vh.llHb = (LinearLayout) convertView.findViewById(R.id.ll_hb);
                vh.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                vh.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                vh.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
                vh.tvUnit = (TextView) convertView.findViewById(R.id.tv_unit);
                vh.ivUpload = (ImageView) convertView.findViewById(R.id.iv_upload);
                vh.ivNote = (ImageView) convertView.findViewById(R.id.iv_note);
                vh.tvHctValue = (TextView) convertView.findViewById(R.id.tv_hct_value);
                vh.tvHbValue = (TextView) convertView.findViewById(R.id.tv_hb_value);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            if (position < mVos.size()) {
                MedicalRecordVO vo = mVos.get(position);
                PCLinkLibraryEnum.MeasurementType type;

                if (vo instanceof BGRecordVO)
                    type = ((BGRecordVO) vo).getMeasurementType();
                else
                    type = ((ExtraBGRecordVO) vo).getMeasurementType();

                vh.llHct.setVisibility(View.VISIBLE);
                vh.llHb.setVisibility(View.VISIBLE);
                vh.llBg.setBackgroundResource(R.drawable.analysis_block04);
                vh.tvDate.setVisibility(View.VISIBLE);
                vh.ivType.setVisibility(View.VISIBLE);
                vh.tvValue.setVisibility(View.VISIBLE);
                vh.tvUnit.setVisibility(View.VISIBLE);
                vh.ivUpload.setVisibility(View.VISIBLE);
                vh.ivNote.setVisibility(View.VISIBLE);

                String timeStr = DateUtils.getDateString(mActivity, getResources().getConfiguration().locale, vo.getMeasureDate(), true, false);
                vh.tvDate.setText(timeStr);
                if (!TextUtils.isEmpty(vo.getContent()))
                    vh.ivNote.setImageResource(R.drawable.analysis_button012);
                else
                    vh.ivNote.setImageResource(R.drawable.analysis_button011);

                // A recStatus of 1 hides the upload icon; INVISIBLE still keeps its space in the
                // row.
                if (vo.getRecStatus() == 1)
                    vh.ivUpload.setVisibility(View.INVISIBLE);
                else
                    vh.ivUpload.setVisibility(View.VISIBLE);

                int res_tv_unit = 0, res_iv_type = 0, res_ll_bg = 0;
                String strValue = "", strHctValue = "";

                Map<String, Object> map = getParams(vo);
                // The values round-trip through the boxed map, so each one is read back through
                // toString.
                res_tv_unit = Integer.valueOf(map.get("res_tv_unit").toString());
                strValue = map.get("strValue").toString();
                res_iv_type = Integer.valueOf(map.get("res_iv_type").toString());
                res_ll_bg = Integer.valueOf(map.get("res_ll_bg").toString());

                // Only glucose rows look up hematocrit. Otherwise strHctValue stays empty and the
                // hematocrit block is set to GONE below.
                if (type == PCLinkLibraryEnum.MeasurementType.BG) {
                    ExtraBGRecordVO vo2 = getVo2(vo);

                    if (vo2 != null &&
                            vo2.getValue() > 0.00f &&
                            vo2.getValueState() != PCLinkLibraryEnum.ValueState.Invalid) {

                        map = getParams(vo2);
                        strHctValue = map.get("strValue").toString();
                    }
                }

                vh.tvUnit.setText(res_tv_unit);
                vh.tvValue.setText(strValue);
                vh.tvHctValue.setText(strHctValue);
                vh.tvHbValue.setText("");

                // TODO: check what device can support hemotocrit (po) and hemoglobin (g/dL)
                vh.llHct.setVisibility(!TextUtils.isEmpty(strHctValue) ? View.VISIBLE : View.GONE);
                vh.llHb.setVisibility(View.GONE);

                // Zero ids mean getParams set nothing. The background then keeps the
                // analysis_block04 reset above.
                if (res_iv_type > 0)
                    vh.ivType.setImageResource(res_iv_type);
                if (res_ll_bg > 0)
                    vh.llBg.setBackgroundResource(res_ll_bg);

            } else {
                // Filler rows hide their contents with INVISIBLE rather than GONE, so the views
                // keep their layout space.
                vh.llHct.setVisibility(View.GONE);
                vh.llHb.setVisibility(View.GONE);
                vh.llBg.setBackgroundResource(R.drawable.analysis_block04);
                vh.tvDate.setVisibility(View.INVISIBLE);
                vh.ivType.setVisibility(View.INVISIBLE);
                vh.tvValue.setVisibility(View.INVISIBLE);
                vh.tvUnit.setVisibility(View.INVISIBLE);
                vh.ivUpload.setVisibility(View.INVISIBLE);
                vh.ivNote.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        // the hematocrit record belonging to a glucose record has the id just before it
        private ExtraBGRecordVO getVo2(MedicalRecordVO vo) {
            // A linear scan that returns the first match. Example: a glucose record with id 42
            // pairs with the hematocrit record with id 41. It returns null when mVos2 is null or
            // nothing matches.
            MedicalRecordVO vo2;

            if (mVos2 != null) {
                Iterator<MedicalRecordVO> iterator = mVos2.iterator();
                while (iterator.hasNext()) {
                    vo2 = iterator.next();
                    if (vo.getMedicalRecordId() == vo2.getMedicalRecordId() + 1) {
                        return (ExtraBGRecordVO) vo2;
                    }
                }
            }

            return null;
        }

        /**
         * Replaces the list references without copying; the caller must call notifyDataSetChanged
         * afterwards.
         */
        public void setMedicalRecordVOs(List<MedicalRecordVO> vos, List<MedicalRecordVO> vos2) {
            mVos = vos;
            mVos2 = vos2;
        }

        public void setMedicalRecordVO(int position, MedicalRecordVO vo) {
            // Positions outside the record list, such as filler rows, are ignored.
            if (mVos != null && position < mVos.size())
                mVos.set(position, vo);
        }
    }
}
