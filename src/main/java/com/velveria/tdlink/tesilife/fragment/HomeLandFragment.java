/*
 * Shows, as a full-screen dialog that cannot be cancelled, a table of reference ranges and average
 * readings. Blood glucose comes first, split into General, AC and PC columns. A second panel,
 * shown and hidden by two buttons, covers KT, HB, LACTATE, UA and CHOL. onCreateView first fills
 * two lists of per-row maps through AnalysisFragment.initAnalysisDatas. It then writes the glucose
 * cells in init and the other cells in initHm. The first row of each table holds ranges from
 * MedicalRecordUtils.getRange, and the next four rows hold averages read from list indices 0 to 3.
 * When the configuration changes to portrait, the dialog closes itself.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.UaUnit;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeLandFragment extends FullScreenDialogFragmentBase {
	
	public static final String TAG = HomeLandFragment.class.getSimpleName();
	/**
	 * Assigned in onCreateView before any data is loaded, and used afterwards for unit settings,
	 * ranges and resources.
	 */
	private MainActivity mActivity;
	private TextView mTvUnit;
	private Button mBtnNext;
	/**
	 * Cell names give row then column: row 1 holds the ranges, rows 2 to 5 hold averages from list
	 * indices 0 to 3, and columns 1 to 3 are General, AC and PC.
	 */
	private TextView mTvRange11;
	private TextView mTvRange12;
	private TextView mTvRange13;
	
	private TextView mTvRange21;
	private TextView mTvRange22;
	private TextView mTvRange23;
	
	private TextView mTvRange31;
	private TextView mTvRange32;
	private TextView mTvRange33;
	
	private TextView mTvRange41;
	private TextView mTvRange42;
	private TextView mTvRange43;
	
	private TextView mTvRange51;
	private TextView mTvRange52;
	private TextView mTvRange53;
	
	private TextView mTvCholUnit;
	private TextView mTvUaUnit;
	
	/**
	 * Holds one map per table row, keyed by slot type and filled in place by
	 * AnalysisFragment.initAnalysisDatas; updateTextView reads indices 0 to 3, so the list must
	 * hold at least four entries, though an entry may be null.
	 */
	private List<HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO>> mMapList;
	/**
	 * Same layout as mMapList, keyed by measurement type, for the five non-glucose columns.
	 */
	private List<HashMap<MeasurementType, BGStatisticsChartVO>> mOtherMapList;
	
	/**
	 * Second panel holding the non-glucose table; only its visibility changes after creation.
	 */
	private View mLayoutHm;
	private Button mBtnNextHm;
	
	/**
	 * Columns 1 to 5 here are KT, HB, LACTATE, UA and CHOL, and rows follow the same scheme as the
	 * glucose table.
	 */
	private TextView mTvRange11Hm;
	private TextView mTvRange12Hm;
	private TextView mTvRange13Hm;
	private TextView mTvRange14Hm;
	private TextView mTvRange15Hm;
	
	private TextView mTvRange21Hm;
	private TextView mTvRange22Hm;
	private TextView mTvRange23Hm;
	private TextView mTvRange24Hm;
	private TextView mTvRange25Hm;
	
	private TextView mTvRange31Hm;
	private TextView mTvRange32Hm;
	private TextView mTvRange33Hm;
	private TextView mTvRange34Hm;
	private TextView mTvRange35Hm;
	
	private TextView mTvRange41Hm;
	private TextView mTvRange42Hm;
	private TextView mTvRange43Hm;
	private TextView mTvRange44Hm;
	private TextView mTvRange45Hm;
	
	private TextView mTvRange51Hm;
	private TextView mTvRange52Hm;
	private TextView mTvRange53Hm;
	private TextView mTvRange54Hm;
	private TextView mTvRange55Hm;
	
	/**
	 * Shared by both buttons and routed by view id: btn_next reveals the second panel, btn_next_hm
	 * hides it again, and any other id is ignored.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_next:
				mLayoutHm.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_next_hm:
				mLayoutHm.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	/**
	 * Takes no arguments, because all content is loaded from settings and stored records in
	 * onCreateView.
	 */
	public static HomeLandFragment newInstance() {
		HomeLandFragment instance = new HomeLandFragment();
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back and outside touches do not close the dialog, so it closes through the portrait
		// check in onConfigurationChanged or an explicit dismiss.
		setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.home_land_bg, container, false);
		// The order below matters: views must be found before listeners and text are set, and both
		// lists must be filled before init and initHm index into them.
		mActivity = (MainActivity) getActivity();
		findViews(rootView);
		setListeners();
		initData();
		init();

		initHm();
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// dismissAllowingStateLoss is used so the dialog can still close if the fragment's state
		// has already been saved when this callback arrives.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			this.dismissAllowingStateLoss();
	}

	/**
	 * Each cast assumes the layout declares that id with a TextView or Button type, otherwise a
	 * ClassCastException is thrown here.
	 */
	private void findViews(View view) {
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mBtnNext = (Button) view.findViewById(R.id.btn_next);
		mTvRange11 = (TextView) view.findViewById(R.id.tv_range11);
		mTvRange12 = (TextView) view.findViewById(R.id.tv_range12);
		mTvRange13 = (TextView) view.findViewById(R.id.tv_range13);
		
		mTvRange21 = (TextView) view.findViewById(R.id.tv_range21);
		mTvRange22 = (TextView) view.findViewById(R.id.tv_range22);
		mTvRange23 = (TextView) view.findViewById(R.id.tv_range23);
		
		mTvRange31 = (TextView) view.findViewById(R.id.tv_range31);
		mTvRange32 = (TextView) view.findViewById(R.id.tv_range32);
		mTvRange33 = (TextView) view.findViewById(R.id.tv_range33);
		
		mTvRange41 = (TextView) view.findViewById(R.id.tv_range41);
		mTvRange42 = (TextView) view.findViewById(R.id.tv_range42);
		mTvRange43 = (TextView) view.findViewById(R.id.tv_range43);
		
		mTvRange51 = (TextView) view.findViewById(R.id.tv_range51);
		mTvRange52 = (TextView) view.findViewById(R.id.tv_range52);
		mTvRange53 = (TextView) view.findViewById(R.id.tv_range53);
		
		mTvCholUnit = (TextView) view.findViewById(R.id.tv_chol_unit);
		mTvUaUnit = (TextView) view.findViewById(R.id.tv_ua_unit);
		
		mLayoutHm = view.findViewById(R.id.layout_hm);
		mBtnNextHm = (Button) view.findViewById(R.id.btn_next_hm);
		
		mTvRange11Hm = (TextView) view.findViewById(R.id.tv_range11_hm);
		mTvRange12Hm = (TextView) view.findViewById(R.id.tv_range12_hm);
		mTvRange13Hm = (TextView) view.findViewById(R.id.tv_range13_hm);
		mTvRange14Hm = (TextView) view.findViewById(R.id.tv_range14_hm);
		mTvRange15Hm = (TextView) view.findViewById(R.id.tv_range15_hm);
		
		mTvRange21Hm = (TextView) view.findViewById(R.id.tv_range21_hm);
		mTvRange22Hm = (TextView) view.findViewById(R.id.tv_range22_hm);
		mTvRange23Hm = (TextView) view.findViewById(R.id.tv_range23_hm);
		mTvRange24Hm = (TextView) view.findViewById(R.id.tv_range24_hm);
		mTvRange25Hm = (TextView) view.findViewById(R.id.tv_range25_hm);

		mTvRange31Hm = (TextView) view.findViewById(R.id.tv_range31_hm);
		mTvRange32Hm = (TextView) view.findViewById(R.id.tv_range32_hm);
		mTvRange33Hm = (TextView) view.findViewById(R.id.tv_range33_hm);
		mTvRange34Hm = (TextView) view.findViewById(R.id.tv_range34_hm);
		mTvRange35Hm = (TextView) view.findViewById(R.id.tv_range35_hm);
		
		mTvRange41Hm = (TextView) view.findViewById(R.id.tv_range41_hm);
		mTvRange42Hm = (TextView) view.findViewById(R.id.tv_range42_hm);
		mTvRange43Hm = (TextView) view.findViewById(R.id.tv_range43_hm);
		mTvRange44Hm = (TextView) view.findViewById(R.id.tv_range44_hm);
		mTvRange45Hm = (TextView) view.findViewById(R.id.tv_range45_hm);
		
		mTvRange51Hm = (TextView) view.findViewById(R.id.tv_range51_hm);
		mTvRange52Hm = (TextView) view.findViewById(R.id.tv_range52_hm);
		mTvRange53Hm = (TextView) view.findViewById(R.id.tv_range53_hm);
		mTvRange54Hm = (TextView) view.findViewById(R.id.tv_range54_hm);
		mTvRange55Hm = (TextView) view.findViewById(R.id.tv_range55_hm);
	}

	private void setListeners() {
		mBtnNext.setOnClickListener(mOnClickListener);
		mBtnNextHm.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Existing lists are cleared rather than replaced, so a repeated onCreateView refills the same
	 * objects instead of appending a second set of rows.
	 */
	private void initData() {
		if(mMapList == null)
			mMapList = new ArrayList<HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO>>();
		else
			mMapList.clear();
		
		if(mOtherMapList == null)
			mOtherMapList = new ArrayList<HashMap<MeasurementType, BGStatisticsChartVO>>();
		else
			mOtherMapList.clear();
		
		AnalysisFragment.initAnalysisDatas(mActivity, mMapList, mOtherMapList);
	}
	
	private void init() {
		GlucoseUnit unit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);
		// Any glucose unit other than mgdL is labelled mmol/L.
		mTvUnit.setText(unit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);
		
		GlucoseUnit cholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
		mTvCholUnit.setText(cholUnit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);
		
		UaUnit uaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);
		// The test is inverted compared with the lines above: any UA unit that is not mgdL shows
		// µmol/L.
		mTvUaUnit.setText(uaUnit != UaUnit.mgdL ? R.string.µmol_l : R.string.mg_dl);
		
		// Element 0 of the range is the lower bound and element 1 the upper. Each is parsed
		// through toString and Double.valueOf, so a non-numeric element throws
		// NumberFormatException. Both bounds are formatted in the same unit as the averages below.
		List<Object> range = MedicalRecordUtils.getRange(mActivity, MeasurementType.BG, BloodGlucoseType.General);
		mTvRange11.setText(new StringBuilder()
			.append(MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(0).toString()), unit, mActivity.getResources()))
			.append(" - ")
			.append(MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(1).toString()), unit, mActivity.getResources())).toString());
		
		range = MedicalRecordUtils.getRange(mActivity, MeasurementType.BG, BloodGlucoseType.AC);
		mTvRange12.setText(new StringBuilder()
			.append(MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(0).toString()), unit, mActivity.getResources()))
			.append(" - ")
			.append(MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(1).toString()), unit, mActivity.getResources())).toString());
		
		range = MedicalRecordUtils.getRange(mActivity, MeasurementType.BG, BloodGlucoseType.PC);
		mTvRange13.setText(new StringBuilder()
				.append(MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(0).toString()), unit, mActivity.getResources()))
				.append(" - ")
				.append(MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(1).toString()), unit, mActivity.getResources())).toString());
		
		// Rows 2 to 5 take list indices 0 to 3 in turn, with one call per column for Gen, AC and
		// PC.
		updateTextView(mTvRange21, unit, SlotType.Gen, 0);
		updateTextView(mTvRange22, unit, SlotType.AC, 0);
		updateTextView(mTvRange23, unit, SlotType.PC, 0);
		
		updateTextView(mTvRange31, unit, SlotType.Gen, 1);
		updateTextView(mTvRange32, unit, SlotType.AC, 1);
		updateTextView(mTvRange33, unit, SlotType.PC, 1);
		
		updateTextView(mTvRange41, unit, SlotType.Gen, 2);
		updateTextView(mTvRange42, unit, SlotType.AC, 2);
		updateTextView(mTvRange43, unit, SlotType.PC, 2);
		
		updateTextView(mTvRange51, unit, SlotType.Gen, 3);
		updateTextView(mTvRange52, unit, SlotType.AC, 3);
		updateTextView(mTvRange53, unit, SlotType.PC, 3);
	}
	
	/**
	 * The units are read here for the range row only; updateTextViewHm reads the UA and CHOL
	 * settings again for each of its cells.
	 */
	private void initHm() {
		GlucoseUnit cholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
		UaUnit uaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);
		
		// KT, LACTATE, UA and CHOL show just an upper limit from element 0, prefixed with "<". No
		// BloodGlucoseType applies, so null is passed.
		List<Object> range = MedicalRecordUtils.getRange(mActivity, MeasurementType.KT, null);
		mTvRange11Hm.setText(new StringBuilder()
				.append("<")
				.append(MathUtils.convertValueToString(Double.valueOf(range.get(0).toString()), "#0.0")).toString());
		
		range = MedicalRecordUtils.getRange(mActivity, MeasurementType.HB, null);
		// HB is the only measurement given as a range, and its separator is " -" with no trailing
		// space, unlike the " - " used for glucose.
		mTvRange12Hm.setText(new StringBuilder()
				.append(MathUtils.convertValueToString(Double.valueOf(range.get(0).toString()), "#0.0"))
				.append(" -")
				.append(MathUtils.convertValueToString(Double.valueOf(range.get(1).toString()), "#0.0")).toString());
		
		range = MedicalRecordUtils.getRange(mActivity, MeasurementType.LACTATE, null);
		mTvRange13Hm.setText(new StringBuilder()
				.append("<")
				.append(MathUtils.convertValueToString(Double.valueOf(range.get(0).toString()), "#0.0")).toString());
		
		range = MedicalRecordUtils.getRange(mActivity, MeasurementType.UA, null);
		// UA goes through its own formatter with the UA unit setting.
		String uaStr = MedicalRecordUtils.getUaValue(Double.valueOf(range.get(0).toString()), uaUnit, mActivity.getResources());
		mTvRange14Hm.setText(new StringBuilder()
				.append("<")
				.append(uaStr).toString());
		
		range = MedicalRecordUtils.getRange(mActivity, MeasurementType.CHOL, null);
		// Cholesterol reuses the glucose formatter, but with the separate cholesterol unit
		// setting.
		String cholStr = MedicalRecordUtils.getGlucoseValue(Double.valueOf(range.get(0).toString()), cholUnit, mActivity.getResources());
		mTvRange15Hm.setText(new StringBuilder()
				.append("<")
				.append(cholStr).toString());
		
		// As in init, rows 2 to 5 map to list indices 0 to 3, and each row holds one call per
		// measurement column.
		updateTextViewHm(mTvRange21Hm, MeasurementType.KT, 0);
		updateTextViewHm(mTvRange22Hm, MeasurementType.HB, 0);
		updateTextViewHm(mTvRange23Hm, MeasurementType.LACTATE, 0);
		updateTextViewHm(mTvRange24Hm, MeasurementType.UA, 0);
		updateTextViewHm(mTvRange25Hm, MeasurementType.CHOL, 0);
		
		updateTextViewHm(mTvRange31Hm, MeasurementType.KT, 1);
		updateTextViewHm(mTvRange32Hm, MeasurementType.HB, 1);
		updateTextViewHm(mTvRange33Hm, MeasurementType.LACTATE, 1);
		updateTextViewHm(mTvRange34Hm, MeasurementType.UA, 1);
		updateTextViewHm(mTvRange35Hm, MeasurementType.CHOL, 1);
		
		updateTextViewHm(mTvRange41Hm, MeasurementType.KT, 2);
		updateTextViewHm(mTvRange42Hm, MeasurementType.HB, 2);
		updateTextViewHm(mTvRange43Hm, MeasurementType.LACTATE, 2);
		updateTextViewHm(mTvRange44Hm, MeasurementType.UA, 2);
		updateTextViewHm(mTvRange45Hm, MeasurementType.CHOL, 2);
		
		updateTextViewHm(mTvRange51Hm, MeasurementType.KT, 3);
		updateTextViewHm(mTvRange52Hm, MeasurementType.HB, 3);
		updateTextViewHm(mTvRange53Hm, MeasurementType.LACTATE, 3);
		updateTextViewHm(mTvRange54Hm, MeasurementType.UA, 3);
		updateTextViewHm(mTvRange55Hm, MeasurementType.CHOL, 3);
	}
	
	/**
	 * Writes the no_value string when the row's map is null or has no entry for the slot.
	 * Otherwise it writes the stored average, converted to the chosen glucose unit. idx must be
	 * below mMapList.size(), or get throws IndexOutOfBoundsException.
	 */
	private void updateTextView(TextView tv, GlucoseUnit unit, SlotType key, int idx) {
		if(mMapList.get(idx) != null && mMapList.get(idx).get(key) != null) {
			BGStatisticsChartVO vo = mMapList.get(idx).get(key);
			tv.setText(MedicalRecordUtils.getGlucoseValue(vo.getAvg(), unit, mActivity.getResources()));
		} else {
			tv.setText(R.string.no_value);
		}
	}
	
	/**
	 * Applies the same null-map and missing-key fallback to no_value as updateTextView. It picks a
	 * formatter by measurement type: KT, HB and LACTATE use the "#0.0" pattern, while UA and CHOL
	 * are converted through their unit settings.
	 */
	private void updateTextViewHm(TextView tv, MeasurementType key, int idx) {
		if(mOtherMapList.get(idx) != null && mOtherMapList.get(idx).get(key) != null) {
			BGStatisticsChartVO vo = mOtherMapList.get(idx).get(key);
			// Stays empty for any key outside the five cases, which would leave the cell blank
			// rather than showing no_value.
			String str = "";
			switch(key) {
			case HB:
			case LACTATE:
				str = MathUtils.convertValueToString(vo.getAvg(), "#0.0");
				break;
			case KT:
				str = MathUtils.convertValueToString(vo.getAvg(), "#0.0");
				break;
			case UA:
				UaUnit uaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);
				str = MedicalRecordUtils.getUaValue(vo.getAvg(), uaUnit, mActivity.getResources());
				break;
			case CHOL:
				GlucoseUnit cholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
				str = MedicalRecordUtils.getGlucoseValue(vo.getAvg(), cholUnit, mActivity.getResources());
				break;
			}
			tv.setText(str);
		} else {
			tv.setText(R.string.no_value);
		}
	}
}
