/*
 * Shows one blood glucose record in a frameless dialog and lets the user edit its note.
 * newInstance stores the record id in the arguments and keeps the listener and the two display
 * maps in fields. onCreateView then runs setInstance, findViews, setListeners and init in that
 * order. init loads the record through DataService and fills the time, slot, upload, QC, value,
 * Hct and note views, taking the value text and resource ids from the maps. A changed note is
 * written back whenever the note field's focus changes, and the keyboard listener, the back key
 * and onStop all force that by clearing focus.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.interfaces.RecordDialogListener;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;
import com.velveria.tdlink.tesilife.widget.edittext.LinedEditText;

import java.util.Locale;
import java.util.Map;

public class BGRecordDialogFragmet extends NoFrameDialogFragmetBase {

    private boolean mIsDemo;
    private String strNotes;
    private MainActivity mActivity;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataService mDataService;
    private Locale mLocale;
    private RecordDialogListener mHandler;
    private int mMedicalRecordId;
    private KeyboardAwareRelativeLayout mRoot;
    private TextView mTvTime;
    private TextView mTvValue;
    private TextView mTvUnit;
    private TextView mTvHctValue;
    private TextView mTvHbUnit;
    private TextView mTvHbValue;
    private ImageButton mIbClose;
    private LinedEditText mEtNote;
    private ImageView mIvSlot;
    private ImageView mIvUpload;
    private ImageView mIvType;
    private RelativeLayout mRlHct;
    private RelativeLayout mRlHb;
    private ImageView mIvBg;
    private TextView mTvQc;
    private Map<String, Object> mMap;
    private Map<String, Object> mMap2;

    /**
     * map must supply res_tv_unit, strValue, res_iv_type and res_iv_bg for the main reading; map2
     * may be null and otherwise supplies strValue for the Hct row.
     */
    public static BGRecordDialogFragmet newInstance(int medicalRecordId, RecordDialogListener handler,
            Map<String, Object> map, Map<String, Object> map2) {
        BGRecordDialogFragmet f = new BGRecordDialogFragmet();

        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", medicalRecordId);

        f.setArguments(args);
        f.mHandler = handler;
        f.mMap = map;
        f.mMap2 = map2;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored with a rebuilt screen, without the handler and maps that newInstance gave.
        if (savedInstanceState != null) dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bg_detail_record_dialog, container, false);
        // setInstance must come before init, which queries the DataService it creates, and
        // findViews before setListeners and init, which use the found views.
        setInstance();
        findViews(view);
        setListeners();
        init();
        return view;
    }

    @Override
    public void onStop() {
        // Clearing focus fires the focus listener, so an edited note is saved before the dialog
        // stops. A restored dialog has no handler to tell.
        mEtNote.clearFocus();
        if (mHandler != null) mHandler.onStop();
        super.onStop();
    }

    private void setInstance() {
        mActivity = (MainActivity) getActivity();
        // check SharePreferences for the demo mode
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                "DEMO_MODE", Boolean.valueOf(false)).toString());
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb = mDbHelper.openDb();
        // mIsDemo is handed to DataService here and again to each lookup and update in this
        // dialog.
        mDataService = DataService.newInstance(mDb, mIsDemo);
    }

    private void findViews(View view) {
        mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        mIvBg = (ImageView) view.findViewById(R.id.iv_bg);
        mTvTime = (TextView) view.findViewById(R.id.tv_time);
        mIbClose = (ImageButton) view.findViewById(R.id.iv_close);
        mIvSlot = (ImageView) view.findViewById(R.id.iv_slot);
        mIvUpload = (ImageView) view.findViewById(R.id.iv_upload);
        mIvType = (ImageView) view.findViewById(R.id.iv_type);
        mTvValue = (TextView) view.findViewById(R.id.tv_value);
        mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
        mRlHct = (RelativeLayout) view.findViewById(R.id.rl_hct);
        mRlHb = (RelativeLayout) view.findViewById(R.id.rl_hb);
        mTvHctValue = (TextView) view.findViewById(R.id.tv_hct);
        mTvHbValue = (TextView) view.findViewById(R.id.tv_hb);
        mTvHbUnit = (TextView) view.findViewById(R.id.tv_hb_unit);
        mEtNote = (LinedEditText) view.findViewById(R.id.lv_notes);
        mTvQc = (TextView) view.findViewById(R.id.tv_qc);
    }

    private void setListeners() {
        mIbClose.setOnClickListener(mOnClickListener);
        mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
        mEtNote.setOnFocusChangeListener(mEtNoteOnFocusChangeListener);
        mEtNote.setOnEditTextImeBackListener(mNotesLinedEditTextListener);
    }

    private void init() {
        // Starts non-null so the focus listener's equals check works even when init returns before
        // loading the note.
        strNotes = "";
        Configuration config = getResources().getConfiguration();
        mLocale = config.locale;

        mMedicalRecordId = getArguments().getInt("MEDICAL_RECORD_ID");
        MedicalRecordVO vo = mDataService.findMedicalRecordVOByMedicalRecordId(
                mMedicalRecordId, mIsDemo);
        PCLinkLibraryEnum.MeasurementType voType;
        PCLinkLibraryEnum.BloodGlucoseType voType1;
        // The record is either a BGRecordVO or an ExtraBGRecordVO; both give the measurement type
        // and type1 used for the slot and QC views.
        if (vo instanceof BGRecordVO) {
            voType = ((BGRecordVO) vo).getMeasurementType();
            voType1 = ((BGRecordVO) vo).getType1();
        } else {
            voType = ((ExtraBGRecordVO) vo).getMeasurementType();
            voType1 = ((ExtraBGRecordVO) vo).getType1();
        }

        // Slot
        if (voType == PCLinkLibraryEnum.MeasurementType.BG) {
            MedicalRecordVO vo2 = mDataService.findMedicalRecordVOByMedicalRecordId(
                    mMedicalRecordId - 1, mIsDemo);
            PCLinkLibraryEnum.MeasurementType voType2 = null;
            if (vo2 != null) {
                if (vo2 instanceof BGRecordVO) {
                    voType2 = ((BGRecordVO) vo2).getMeasurementType();
                } else {
                    voType2 = ((ExtraBGRecordVO) vo2).getMeasurementType();
                }
            }
            mIvSlot.setVisibility(View.VISIBLE);
            // PC and AC slots each get their own icon; any other slot hides the icon that was just
            // made visible.
            switch (((BGRecordVO) vo).getSlot())
            {
                case PC:
                    mIvSlot.setImageResource(R.drawable.analysis_icon008);
                    break;
                case AC:
                    mIvSlot.setImageResource(R.drawable.analysis_icon007);
                    break;
                default:
                    mIvSlot.setVisibility(View.GONE);
                    break;
            }
        }

        // upload status
        if (vo.getRecStatus() != 1) {
            // Any status other than 1 shows the upload icon; after a note edit the focus listener
            // moves status 1 to 2, so the icon shows the next time this record opens.
            mIvUpload.setVisibility(View.VISIBLE);
        } else {
            mIvUpload.setVisibility(View.INVISIBLE);
        }

        // QC indicator
        if (voType1 == PCLinkLibraryEnum.BloodGlucoseType.QC) {
            mTvQc.setVisibility(View.VISIBLE);
        } else {
            mTvQc.setVisibility(View.INVISIBLE);
        }

        mTvTime.setText(DateUtils.getDateString(mActivity, mLocale, vo.getMeasureDate(), true,
                false));
        String strHctValue = "";
        String strHbValue = "";

        // A restored dialog has no maps and closes itself (see onCreate).
        if (mMap == null) return;
        // Each entry is parsed from its string form, so all four keys must be present with numeric
        // text where an id is expected. For example, res_iv_type of 0 fails the positive check
        // below and leaves the layout's own image.
        int res_tv_unit = Integer.valueOf(mMap.get("res_tv_unit").toString());
        String strValue = mMap.get("strValue").toString();
        int res_iv_type = Integer.valueOf(mMap.get("res_iv_type").toString());
        int res_iv_bg = Integer.valueOf(mMap.get("res_iv_bg").toString());
        if (mMap2 != null) {
            strHctValue = mMap2.get("strValue").toString();
        }

        // res_tv_unit is used as a string resource id, not as text.
        mTvUnit.setText(res_tv_unit);
        mTvValue.setText(strValue);
        mTvHctValue.setText(strHctValue);
        // strHbValue is never filled in this method, so the Hb row stays hidden; the Hct row shows
        // only when map2 gave a non-empty value.
        mTvHbValue.setText(strHbValue);
        mRlHct.setVisibility(TextUtils.isEmpty(strHctValue) ? View.GONE : View.VISIBLE);
        mRlHb.setVisibility(TextUtils.isEmpty(strHbValue) ? View.GONE : View.VISIBLE);
        if (res_iv_type > 0) mIvType.setImageResource(res_iv_type);
        if (res_iv_bg > 0) mIvBg.setImageResource(res_iv_bg);
        // A null note shows as empty text, and strNotes keeps the loaded text so the focus
        // listener writes only real changes.
        strNotes = vo.getContent();
        if (strNotes == null) {
            strNotes = "";
        }
        mEtNote.setText(strNotes);
    }

    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener =
            new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
                @Override
                public void onKeyboardStateChanged(int state) {
                    // Only state -2 is handled; clearing focus runs the focus listener, which
                    // saves any edited note.
                    switch (state) {
                        case -2:
                            mEtNote.clearFocus();
                            break;
                    }

                }
            };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the plain dismiss, unlike the state-loss variant used when a restored dialog
            // closes itself in onCreate.
            dismiss();
        }
    };

    private View.OnFocusChangeListener mEtNoteOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs on both gaining and losing focus; the keypad is hidden only on loss, but the
            // save check below runs either way.
            if (!hasFocus) {
                GuiUtils.setKeypadVisibility(mActivity, mEtNote, View.INVISIBLE);
            }
            // For example, with strNotes "" and the field reading "after lunch", strNotes becomes
            // "after lunch" and the record is updated once; the same focus change again writes
            // nothing.
            if (!strNotes.equals(mEtNote.getText().toString())) {
                strNotes = mEtNote.getText().toString();
                // The record is looked up again by id instead of reusing the VO from init, and
                // updateNote receives it with the new content.
                MedicalRecord medicalRecord = mDataService.findMedicalRecordByMedicalRecordId(
                        mMedicalRecordId, mIsDemo);
                medicalRecord.setContent(strNotes);
                mDataService.updateNote(medicalRecord, mIsDemo);
                // check record status, need to upload again if the status is
                // uploaded
                if (medicalRecord.getRecStatus() == 1) {
                    medicalRecord.setRecStatus(2);
                    mDataService.updateMedicalRecordRecStatus(medicalRecord, mIsDemo);
                }
            }
        }
    };

    private LinedEditText.LinedEditTextListener mNotesLinedEditTextListener = new LinedEditText.LinedEditTextListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            // Back in the note field clears focus the same way, so the edit is saved before the
            // dialog stops.
            mEtNote.clearFocus();
        }
    };
}
