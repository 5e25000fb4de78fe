/*
 * Shows a dialog with two wheels for choosing a low and a high target value, fills them from
 * shared preferences when it starts, nudges one wheel while the user scrolls so that high stays
 * above low, and on dismissal saves both values and tells the parent HealthTargetFragment.
 * newInstance puts the setting type and the clicked view id into the arguments, and onCreate reads
 * them back. onCreateView inflates the layout and attaches the listener, then onStart sizes the
 * dialog and loads the wheels. The mInitTargetValue flag is shared between setWheelPicker and the
 * listener, so that items set during loading are not corrected as if the user had moved them.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.adapter.TargetValueWheelPickerAdapter;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.TargetSettingType;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.widget.wheel.OnWheelChangedListener;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;

import java.util.Map;

public class WheelPickerDialogFragmet extends NoFrameDialogFragmetBase {

    public static final String TAG = "WheelPickerDialogFragmet";
    /**
     * setWheelPicker turns a stored value into an item index by subtracting the minimum and never
     * divides by this step.
     */
    private static final int WHEEL_TARGET_VALUE_INTERVAL = 1;
    /**
     * With BG, both wheels cover 20 to 600, so item 0 is 20 and item 580 is 600.
     */
    private static final int WHEEL_BG_TARGET_MIN_VALUE = 20;
    /**
     * The listener also uses this as the ceiling past which the high wheel cannot be pushed.
     */
    private static final int WHEEL_BG_TARGET_MAX_VALUE = 600;

    // UI components
    private LinearLayout mRootLayout;
    private WheelView mWheelPickerLow;
    private WheelView mWheelPickerHigh;

    /**
     * Picks the layout, the wheels that findViews looks up, and the value range; only BG is
     * handled by these switches.
     */
    private TargetSettingType mTargetSettingType;
    /**
     * Id of the view that opened the dialog; it selects which pair of preference keys is read and
     * written, and it is passed back to the parent.
     */
    private int mClickResId;

    /**
     * True only while setWheelPicker sets the restored items, so the listener leaves those values
     * uncorrected.
     */
    private boolean mInitTargetValue = false;

    /**
     * The values travel in the arguments Bundle because the platform restores arguments when the
     * fragment is recreated, whereas plain fields would be lost.
     */
    public static WheelPickerDialogFragmet newInstance(
            TargetSettingType targetSettingType, int clickResId) {
        WheelPickerDialogFragmet f = new WheelPickerDialogFragmet();
        Bundle args = new Bundle();
        args.putSerializable("TARGET_TYPE", targetSettingType);
        args.putInt("CLICK_TARGET_RES_ID", clickResId);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads back the two arguments that newInstance stored under the same keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parameters from bundle
        mTargetSettingType = (TargetSettingType) getArguments().getSerializable("TARGET_TYPE");
        mClickResId = getArguments().getInt("CLICK_TARGET_RES_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int layoutResId = 0;
        // Only BG selects a layout; the two-column layout supplies the low and high wheels.
        switch (mTargetSettingType) {
            case BG:
                layoutResId = R.layout.two_col_wheel_picker_dialog;
                break;
            default:
                break;
        }

        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(layoutResId, container, false);
        findViews(view);
        setListeners();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Each adapter maps the current item index back to a value, so these are the values shown,
        // not indexes.
        int targetValueLow = ((TargetValueWheelPickerAdapter) mWheelPickerLow.getViewAdapter())
                .getItemValue(mWheelPickerLow.getCurrentItem());
        int targetValueHigh = ((TargetValueWheelPickerAdapter) mWheelPickerHigh.getViewAdapter())
                .getItemValue(mWheelPickerHigh.getCurrentItem());

        // A low button and a high button of the same pair share a case, because the dialog always
        // edits both values together; afterwards the parent is told which button was used so it
        // can refresh.
        switch (mClickResId) {
            case R.id.wb_ac_low:
            case R.id.wb_ac_high:
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "AC_TARGET_LOW", targetValueLow);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "AC_TARGET_HIGH", targetValueHigh);
                break;
            case R.id.wb_pc_low:
            case R.id.wb_pc_high:
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "PC_TARGET_LOW", targetValueLow);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "PC_TARGET_HIGH", targetValueHigh);
                break;
            case R.id.wb_gen_low:
            case R.id.wb_gen_high:
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "GEN_TARGET_LOW", targetValueLow);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                        "GEN_TARGET_HIGH", targetValueHigh);
                break;
            default:
                break;
        }

        ((HealthTargetFragment) getParentFragment()).updateTargetValue(mClickResId);
    }

    /**
     * onStart runs each time the dialog becomes visible, so the size and the wheel contents are
     * reapplied from preferences on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        setDialogSize();
        setWheelPicker();
    }

    private void findViews(View view) {
        mRootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
        switch (mTargetSettingType) {
            case BG:
                mWheelPickerLow = (WheelView) view.findViewById(R.id.low);
                mWheelPickerHigh = (WheelView) view.findViewById(R.id.high);
                break;
            default:
                break;
        }
    }

    /**
     * Width is the screen width minus 24dp on each side, and height is a fixed 200dp; for example,
     * a 1080px screen at density 3 gives 1080 - 72 - 72 = 936px wide and 600px high.
     */
    private void setDialogSize() {
        float paddingLeft = GuiUtils.convertTypeValueToPixel(getActivity(), 24.0f,
                TypedValue.COMPLEX_UNIT_DIP);
        float paddingRight = GuiUtils.convertTypeValueToPixel(getActivity(), 24.0f,
                TypedValue.COMPLEX_UNIT_DIP);
        Map<String, Integer> screenResolutionMap = GuiUtils.getScreenResolution(getActivity());

        int height = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 200.0f,
                TypedValue.COMPLEX_UNIT_DIP));
        int width = Math.round((screenResolutionMap.get("SCREEN_WIDTH") - paddingLeft
                - paddingRight));

        // The cast expects the root's layout params to be FrameLayout params; if it has none, new
        // params are built from the computed size.
        FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) mRootLayout
                .getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }

        mRootLayout.setLayoutParams(lp);
    }

    /**
     * The listener is attached here, before onStart installs adapters, so anything set later
     * during loading must be guarded by mInitTargetValue.
     */
    private void setListeners() {
        switch (mTargetSettingType) {
            case BG:
                mWheelPickerLow.addChangingListener(mWheelPickerChangedlListener);
                mWheelPickerHigh.addChangingListener(mWheelPickerChangedlListener);
                break;
            default:
                break;
        }
    }

    /**
     * Installs fresh adapters and then selects the saved values; the flag is raised first so that
     * these programmatic moves skip the ordering check.
     */
    private void setWheelPicker() {
        mInitTargetValue = true;

        int minValue = 0;
        int maxValue = 0;
        switch (mTargetSettingType) {
            case BG:
                minValue = WHEEL_BG_TARGET_MIN_VALUE;
                maxValue = WHEEL_BG_TARGET_MAX_VALUE;

                // The two wheels get separate adapters with the same range, so each keeps its own
                // item-to-value mapping.
                mWheelPickerLow.setViewAdapter(new TargetValueWheelPickerAdapter(getActivity(),
                        minValue, maxValue, WHEEL_TARGET_VALUE_INTERVAL));
                mWheelPickerHigh.setViewAdapter(new TargetValueWheelPickerAdapter(getActivity(),
                        minValue, maxValue, WHEEL_TARGET_VALUE_INTERVAL));
                break;
            default:
                break;
        }

        // A stored value of 70 becomes item 70 - 20 = 50; the preference defaults are used when
        // nothing has been saved yet.
        int currentTargetValue = 0;
        switch (mClickResId) {
            case R.id.wb_ac_low:
            case R.id.wb_ac_high:
                currentTargetValue = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "AC_TARGET_LOW",
                        PreferenceDefaultValue.AC_TARGET_LOW);
                // Converts the value to an index relative to the wheel minimum.
                mWheelPickerLow.setCurrentItem((currentTargetValue - minValue));

                currentTargetValue = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "AC_TARGET_HIGH",
                        PreferenceDefaultValue.AC_TARGET_HIGH);
                mWheelPickerHigh.setCurrentItem((currentTargetValue - minValue));
                break;
            case R.id.wb_pc_low:
            case R.id.wb_pc_high:
                currentTargetValue = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "PC_TARGET_LOW",
                        PreferenceDefaultValue.PC_TARGET_LOW);
                mWheelPickerLow.setCurrentItem((currentTargetValue - minValue));

                currentTargetValue = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "PC_TARGET_HIGH",
                        PreferenceDefaultValue.PC_TARGET_HIGH);
                mWheelPickerHigh.setCurrentItem((currentTargetValue - minValue));
                break;
            case R.id.wb_gen_low:
            case R.id.wb_gen_high:
                currentTargetValue = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "GEN_TARGET_LOW",
                        PreferenceDefaultValue.GEN_TARGET_LOW);
                mWheelPickerLow.setCurrentItem((currentTargetValue - minValue));

                currentTargetValue = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "GEN_TARGET_HIGH",
                        PreferenceDefaultValue.GEN_TARGET_HIGH);
                mWheelPickerHigh.setCurrentItem((currentTargetValue - minValue));
                break;
            default:
                break;
        }

        // From here on, changes come from the user, and the listener applies the low-below-high
        // rule.
        mInitTargetValue = false;
    }

    // Wheel picker call-back
    private OnWheelChangedListener mWheelPickerChangedlListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Ignores changes made while setWheelPicker is restoring the saved values.
            if (!mInitTargetValue) {
                // If low value >= high value, move the high picker up one item, or the
                // low picker down one item when low is at the max, to keep high > low
                int targetValueLow = ((TargetValueWheelPickerAdapter) mWheelPickerLow
                        .getViewAdapter()).getItemValue(mWheelPickerLow.getCurrentItem());
                int targetValueHigh = ((TargetValueWheelPickerAdapter) mWheelPickerHigh
                        .getViewAdapter()).getItemValue(mWheelPickerHigh.getCurrentItem());

                // Specify wheel picker max value
                int wheelTargetValueMax = 0;
                switch (mTargetSettingType) {
                    case BG:
                        wheelTargetValueMax = WHEEL_BG_TARGET_MAX_VALUE;
                        break;
                    default:
                        break;
                }

                // Low equal to or above high breaks the rule; for example, low 150 and high 150
                // moves the high wheel up one item to 151.
                if (targetValueLow >= targetValueHigh) {
                    // When low is already at 600, the high wheel has no item above it, so the low
                    // wheel steps down one item to 599 instead.
                    if (targetValueLow < wheelTargetValueMax) {
                        int nextItem = (mWheelPickerHigh.getCurrentItem() + 1);
                        mWheelPickerHigh.setCurrentItem(nextItem);
                    } else {
                        int nextItem = (mWheelPickerLow.getCurrentItem() - 1);
                        mWheelPickerLow.setCurrentItem(nextItem);
                    }
                }
            }
        }
    };
}
