/*
 * A full-screen dialog shown during a meter measurement. It loops an upward finger animation,
 * shows a strip picture chosen from the strip type and code number, and reports the measurement
 * type picked from a set of toggle buttons through the onTypeChanged callback. newInstance sets
 * fields directly. onCreateView then inflates the layout, finds the views, attaches one shared
 * listener and runs init, which reports General once. onStart starts the animation and onStop
 * cancels it.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.R;

public class BgmMeasuring extends FullScreenDialogFragmentBase {
    private ImageView mIvFinger, mIvStrip;
    private ToggleButton mTbAc, mTbPc, mTbNight, mTbSleep, mTbQc;
    private onTypeChanged mHandler;
    private PCLinkLibraryEnum.BloodGlucoseType mStripType;
    private int codeNo;
    private boolean mAutoQC;
    // Prevents re-entry while the listener itself toggles the buttons
    private boolean runOnCheckedChangeListener;
    /**
     * Makes the five toggles act as a radio group that can also be cleared completely. Checking
     * one unchecks them all, re-checks the pressed one and reports its type; unchecking the
     * selected one reports General. The flag is raised before any setChecked call because each
     * call fires this listener again at once. Example: PC is on and the user taps AC, so AC and PC
     * are cleared, AC is re-checked and AC is reported once.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!runOnCheckedChangeListener) {
                runOnCheckedChangeListener = true;
                PCLinkLibraryEnum.BloodGlucoseType type = PCLinkLibraryEnum.BloodGlucoseType.General;
                if (isChecked) {
                    if (mTbAc.isChecked()) mTbAc.setChecked(false);
                    if (mTbPc.isChecked()) mTbPc.setChecked(false);
                    if (mTbNight.isChecked()) mTbNight.setChecked(false);
                    if (mTbSleep.isChecked()) mTbSleep.setChecked(false);
                    if (mTbQc.isChecked()) mTbQc.setChecked(false);

                    ToggleButton tb = null;
                    switch (buttonView.getId()) {
                        case R.id.tb_ac:
                            type = PCLinkLibraryEnum.BloodGlucoseType.AC;
                            tb = mTbAc;
                            break;
                        case R.id.tb_pc:
                            type = PCLinkLibraryEnum.BloodGlucoseType.PC;
                            tb = mTbPc;
                            break;
                        case R.id.tb_night:
                            type = PCLinkLibraryEnum.BloodGlucoseType.PC;
                            tb = mTbNight;
                            break;
                        case R.id.tb_sleep:
                            type = PCLinkLibraryEnum.BloodGlucoseType.PC;
                            tb = mTbSleep;
                            break;
                        case R.id.tb_qc:
                            type = PCLinkLibraryEnum.BloodGlucoseType.QC;
                            tb = mTbQc;
                            break;
                    }
                    // The loop above also unchecked the pressed button, so it has to be checked
                    // again here.
                    tb.setChecked(true);
                }
                // Reached on both check and uncheck. For an uncheck, type keeps its General
                // default.
                if (mHandler != null) mHandler.onChanged(type);
                runOnCheckedChangeListener = false;
            }
        }
    };

    /**
     * The values go straight into fields, not into the arguments bundle, so a fragment rebuilt by
     * the system has none of them. onCreate handles that case by dismissing.
     */
    public static BgmMeasuring newInstance(PCLinkLibraryEnum.BloodGlucoseType stripType, int codeNo, boolean autoQC, onTypeChanged handler) {
        BgmMeasuring fragment = new BgmMeasuring();
        fragment.mStripType = stripType;
        fragment.codeNo = codeNo;
        fragment.mAutoQC = autoQC;
        fragment.mHandler = handler;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored with a rebuilt screen, whose measuring session ended with the old one.
        if (savedInstanceState != null) dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.bgm_measuring, container, false);
        findViews(view);
        setListeners();
        init();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Slides the finger 150 pixels up from its laid-out spot over 2 seconds, jumping back to
        // the start on each repeat, without end.
        Animation am = new TranslateAnimation(0, 0, 0, -150);
        am.setDuration(2000);
        am.setRepeatCount(Animation.INFINITE);
        mIvFinger.startAnimation(am);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the endless animation while the dialog is hidden. onStart builds a fresh one on
        // the next show.
        if (mIvFinger.getAnimation() != null) mIvFinger.getAnimation().cancel();
    }

    private void findViews(View v) {
        mIvFinger = (ImageView) v.findViewById(R.id.iv_finger);
        mIvStrip = (ImageView) v.findViewById(R.id.iv_strip);
        mTbAc = (ToggleButton) v.findViewById(R.id.tb_ac);
        mTbPc = (ToggleButton) v.findViewById(R.id.tb_pc);
        mTbNight = (ToggleButton) v.findViewById(R.id.tb_night);
        mTbSleep = (ToggleButton) v.findViewById(R.id.tb_sleep);
        mTbQc = (ToggleButton) v.findViewById(R.id.tb_qc);
    }

    private void setListeners() {
        mTbAc.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbPc.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbNight.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbSleep.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTbQc.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * Only General reveals the AC and PC toggles and only CHOL reveals QC. Any other toggle keeps
     * the visibility set in the layout. stripResId stays 0 for a null type, an enum value with no
     * case, or a General code outside both ranges, and then the layout's own picture is kept.
     * Example: codeNo 850 falls in 849 to 859 and picks strip_4333.
     */
    private void init() {
        int stripResId = 0;
        if (mStripType != null) switch (mStripType) {
            case General:
                mTbAc.setVisibility(View.VISIBLE);
                mTbPc.setVisibility(View.VISIBLE);
                if (codeNo >= 827 && codeNo <= 837) {
                    stripResId = R.drawable.strip_4330a;
                } else if (codeNo >= 849 && codeNo <= 859) {
                    stripResId = R.drawable.strip_4333;
                }
                break;
            case KETONE:
                stripResId = R.drawable.td_4631a_318c_661_4631100_001;
                break;
            case UA:
                stripResId = R.drawable.ua_td_4653_gold_strip_color_logo_design;
                break;
            case CHOL:
                mTbQc.setVisibility(View.VISIBLE);
                stripResId = R.drawable.uright_chol_td_4642_color_logo_design661_4642100_001;
                break;
            case LACTATE:
                stripResId = R.drawable.lactate_td_4663_gold_strip_color_logo_design_02;
                break;
        }
        if (stripResId > 0)
            mIvStrip.setImageResource(stripResId);
        // Reports General once when the view is built, so the receiver has a type before any
        // toggle is touched.
        if (mHandler != null) mHandler.onChanged(PCLinkLibraryEnum.BloodGlucoseType.General);
    }

    /**
     * Called from the toggle listener and from init. Both callers skip the call when no handler
     * was passed to newInstance.
     */
    public interface onTypeChanged {
        void onChanged(PCLinkLibraryEnum.BloodGlucoseType type);
    }
}
