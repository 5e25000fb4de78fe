/*
 * Lets the user choose export options for the analysis data and send them to an email address.
 * Four radio groups and the email field are restored from shared preferences in init and written
 * back whenever a selection or the email text changes. The export button either builds a CSV
 * through ShareUtils or runs a two-step image flow. The first press sets the static sExportImage
 * flag and switches to the analysis tab. When this fragment's view is created again with the flag
 * set, init clicks export itself, which mails sBmp and sBmp2, then recycles and clears them.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.util.ShareUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

/**
 * Analysis 匯出要分享
 */
public class ExportFragment extends Fragment {
    public static final String TAG = ExportFragment.class.getSimpleName();
    /**
     * Static, so the flag and the bitmaps outlive this fragment instance across the tab switch.
     */
    public static boolean sExportImage = false;
    public static Bitmap sBmp = null;
    public static Bitmap sBmp2 = null;
    private KeyboardAwareRelativeLayout mRoot;
    private ImageButton mIbBack;
    private RadioGroup mRgType;
    private RadioGroup mRgDay;
    private AEditText mEtEmail;
    private RadioGroup mRgSaveType;
    private RadioGroup mRgNote;
    private ImageButton mBtnExport;
    private MainActivity mActivity;
    private String strEmail;
    private int mType;
    private int mDay;
    private int mSaveType;
    private int mNote;
    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mOnKeyboardStateChangedListener =
            new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
                @Override
                public void onKeyboardStateChanged(int state) {
                    // Only the hidden-keyboard state is handled; clearing focus there fires the
                    // focus listener, which saves the email.
                    switch (state) {
                        // keyboard hidden
                        case -2:
                            mEtEmail.clearFocus();
                            break;
                    }
                }
            };
    /**
     * 選項改變時儲存所選的索引
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton rb = (RadioButton) group.findViewById(checkedId);
            if (rb.isChecked()) {
                // idx is the button's position among all children of the group, the same index
                // init passes to getChildAt, so stored values round-trip as long as the layout
                // order stays the same.
                int idx = group.indexOfChild(group.findViewById(checkedId));
                switch (group.getId()) {
                    case R.id.rg_type:
                        // Writes only on a real change: when init calls check with the index it
                        // just loaded, this listener fires but nothing is written.
                        if (mType != idx) {
                            mType = idx;
                            SharePreferencesUtils.setValueToSharedPreferences(mActivity, "ANALYSIS_TYPE", mType);
                        }
                        break;
                    case R.id.rg_day:
                        if (mDay != idx) {
                            mDay = idx;
                            SharePreferencesUtils.setValueToSharedPreferences(mActivity, "ANALYSIS_DAY", mDay);
                        }
                        break;
                    case R.id.rg_save_type:
                        if (mSaveType != idx) {
                            mSaveType = idx;
                            SharePreferencesUtils.setValueToSharedPreferences(mActivity, "EXPORT_SAVE_TYPE", mSaveType);
                        }
                        break;
                    case R.id.rg_note:
                        if (mNote != idx) {
                            mNote = idx;
                            SharePreferencesUtils.setValueToSharedPreferences(mActivity, "EXPORT_NOTE", mNote);
                        }
                        break;
                }
            }
        }
    };
    //按返回鍵時取消焦點並隱藏keypad
    private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {
        @Override
        public void onImeBack(AEditText ctrl, String text) {
            ctrl.clearFocus();
            GuiUtils.setKeypadVisibility(mActivity, ctrl, View.GONE);
        }
    };
    /**
     * 焦點改變時,若Email有變動會儲存此次Email
     */
    private View.OnFocusChangeListener mEtNoteOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The keypad is hidden only when focus is lost, but the email is compared and saved on
            // both gaining and losing focus.
            if (!hasFocus) {
                GuiUtils.setKeypadVisibility(mActivity, mEtEmail, View.INVISIBLE);
            }
            if (!strEmail.equals(mEtEmail.getText().toString())) {
                strEmail = mEtEmail.getText().toString();
                SharePreferencesUtils.setValueToSharedPreferences(mActivity, "EMAIL", strEmail);
            }
        }
    };
    /**
     * 返回及匯出按鈕
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing focus first runs the focus listener, so strEmail holds the latest typed
            // text before the export reads it.
            mEtEmail.clearFocus();
            switch (v.getId()) {
                case R.id.ib_back:
                    onBackPressed(TDLinkEnum.LeavePageState.Back, null);
                    break;
                case R.id.btn_export:
                    // A save-type index of 1 takes the CSV path; any other index takes the image
                    // path.
                    if (mSaveType == 1) {
                        ShareUtils.ExportToCSV(mActivity, getFragmentManager(), strEmail, mType, mDay, mNote);
                    } else {
                        if (sExportImage) {
                            // Second step, reached through init's automatic click after returning
                            // from the analysis tab with the flag still set.
                            ShareUtils.sendBmpToMail(mActivity, strEmail, sBmp, sBmp2);
                            // The flag is reset and the bitmaps released, so the next press starts
                            // the flow over.
                            sExportImage = false;
                            sBmp.recycle();
                            sBmp2.recycle();
                            sBmp = null;
                            sBmp2 = null;
                        } else {
                            // First step: set the flag and leave; the export itself happens when
                            // this view is created again.
                            sExportImage = true;
                            mActivity.changeTab("TAB_ANALYSIS");
                        }
                    }
                    break;
            }
        }
    };

    public static ExportFragment newInstance() {
        ExportFragment f = new ExportFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.export, container, false);

        findViews(view);
        setListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs after onCreateView has bound the views, since it sets checked buttons and text
        // on them.
        init();
    }

    /**
     * find all ui control widgets
     *
     * @param view view
     */
    private void findViews(View view) {
        mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        mIbBack = (ImageButton) view.findViewById(R.id.ib_back);
        mRgType = (RadioGroup) view.findViewById(R.id.rg_type);
        mRgDay = (RadioGroup) view.findViewById(R.id.rg_day);
        mEtEmail = (AEditText) view.findViewById(R.id.et_email);
        mRgSaveType = (RadioGroup) view.findViewById(R.id.rg_save_type);
        mRgNote = (RadioGroup) view.findViewById(R.id.rg_note);
        mBtnExport = (ImageButton) view.findViewById(R.id.btn_export);
    }

    /**
     * set all ui control widgets' listeners
     */
    private void setListeners() {
        mRoot.setOnKeyboardStateChangedListener(mOnKeyboardStateChangedListener);
        mRgType.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRgDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRgSaveType.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRgNote.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mIbBack.setOnClickListener(mOnClickListener);
        mEtEmail.setOnEditTextImeBackListener(mEditTextListener);
        mEtEmail.setOnFocusChangeListener(mEtNoteOnFocusChangeListener);
        mBtnExport.setOnClickListener(mOnClickListener);
    }

    private void init() {
        // mActivity is assigned here, so the listeners that use it work only after init.
        mActivity = (MainActivity) getActivity();
        // Stored values come back as objects and are parsed through toString; the default 0
        // selects each group's first child.
        mType = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "ANALYSIS_TYPE", 0).toString());
        mDay = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "ANALYSIS_DAY", 0).toString());
        mSaveType = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "EXPORT_SAVE_TYPE", 0).toString());
        mNote = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "EXPORT_NOTE", 0).toString());
        // Calling check triggers mOnCheckedChangeListener, which skips the write because the field
        // already equals the index.
        mRgDay.check(mRgDay.getChildAt(mDay).getId());
        mRgType.check(mRgType.getChildAt(mType).getId());
        mRgSaveType.check(mRgSaveType.getChildAt(mSaveType).getId());
        mRgNote.check(mRgNote.getChildAt(mNote).getId());
        strEmail = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "EMAIL", "").toString();
        if (strEmail == null) {
            strEmail = "";
        }
        mEtEmail.setText(strEmail);
        // Starts the second step of the image flow without user input.
        if (sExportImage) {
            mBtnExport.performClick();
        }
    }

    public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
        // Pops the parent fragment's child back stack, so this fragment must be hosted as a child
        // fragment.
        getParentFragment().getChildFragmentManager().popBackStack();
    }

}
