/*
 * A fragment that summarises stored readings for one measurement type over one look-back period,
 * and can open a horizontally scrolling trend chart. The type is glucose (index 0), ketone,
 * hemoglobin, lactate, uric acid or cholesterol (indexes 1 to 5). On view creation it asks
 * AnalysisService for a statistics map per period and stores it in two parallel lists: one keyed
 * by glucose slot, one by measurement type. It then restores the saved type and period indexes and
 * calls init(), which reads the entry at mDay and fills the text, unit and colour views. The radio
 * groups, trend button and scroll listener all re-enter init() or initTrend() with the same shared
 * fields, and the two indexes are persisted in shared preferences.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.UaUnit;
import com.velveria.tdlink.tesilife.interfaces.ScrollViewListener;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.util.ShareUtils;
import com.velveria.tdlink.tesilife.view.AnalysisTrendChartView;
import com.velveria.tdlink.tesilife.view.HScrollView;
import com.velveria.tdlink.tesilife.view.TrendChartYAxisView;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AnalysisFragment extends Fragment {
	public static final String TAG = AnalysisFragment.class.getSimpleName();

	private MainActivity mActivity;
	private RadioGroup mRgType;
	private RadioGroup mRgDay;
	private ImageView mIvType;
	private TextView mTvType;
	private TextView mTvHigh;
	private TextView mTvNormal;
	private TextView mTvLow;
	private LinearLayout mLlAc;
	private LinearLayout mLlPc;
	private LinearLayout mLlGen;
	private TextView mTvAc;
	private TextView mTvAcUnit;
	private TextView mTvPc;
	private TextView mTvPcUnit;
	private TextView mTvGen;
	private TextView mTvGenUnit;
	private RelativeLayout mRlHighValue;
	private RelativeLayout mRlLowValue;
	private TextView mTvHighValue;
	private TextView mTvHighValueUnit;
	private TextView mTvLowValue;
	private TextView mTvLowValueUnit;
	private Button mBtnTrend;
	private Button mBtnHba1c;
	private Button mBtnbolus_calculator;
	private Dialog mbolusCalculatorDlg;
	private RelativeLayout mRlTrend;
	private TextView mTvTrendUnit;
	private TextView mTvTrendType;
	private ImageButton mIbClose;
	private LinearLayout mLlTrendAc;
	private LinearLayout mLlTrendPc;
	private TrendChartYAxisView mTcyavBg;
	private HScrollView mHsvBg;
	private AnalysisTrendChartView mTcvBg;

	/**
	 * Index of the checked child in mRgType: 0 is glucose and 1 to 5 are the other types, in the
	 * order init() maps them. It is persisted as "ANALYSIS_TYPE".
	 */
	private int mType;
	/**
	 * Index of the checked child in mRgDay, persisted as "ANALYSIS_DAY". It is used directly as
	 * the position in mBgMapList and mOtherMapList, so the radio order must match the order in
	 * which initAnalysisDatas() appends periods.
	 */
	private int mDay;
	/**
	 * Demo flag read from the "DEMO_MODE" preference and passed to every AnalysisService query.
	 */
	private boolean mIsDemo;
	private AnalysisService mAnalysisService;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	/**
	 * One glucose map per period, keyed by slot (All, AC, PC, Gen); each position lines up with
	 * the same position in mOtherMapList.
	 */
	private List<HashMap<SlotType, BGStatisticsChartVO>> mBgMapList;
	/**
	 * One map per period for the non-glucose types, keyed by MeasurementType and filled in the
	 * same order as mBgMapList.
	 */
	private List<HashMap<MeasurementType, BGStatisticsChartVO>> mOtherMapList;
	/**
	 * While a programmatic smooth scroll is running this holds a non -1 value, which makes the
	 * scroll listener skip its left-edge clamp; -1 means no such scroll is active.
	 */
	private int preSmoothX;
	private RelativeLayout mRlRoot;

	public static AnalysisFragment newInstance() {
		return new AnalysisFragment();
	}

	public AnalysisFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.analysis, container, false);
		// setInstance() must run first because onViewCreated loads data through the database and
		// service that it creates.
		setInstance();
		findViews(view);
		setListeners();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Data is loaded before init(), because init() indexes the lists with mDay.
		initAnalysisDatas();
		// mType and mDay are assigned before the radio buttons are checked. The change listener
		// therefore sees idx equal to the stored value and skips its own init(), leaving the
		// single explicit init() call below to draw the screen.
		mType = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				mActivity, "ANALYSIS_TYPE", 0).toString());
		mDay = Integer.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(mActivity, "ANALYSIS_DAY", 0)
				.toString());
		mRgDay.check(mRgDay.getChildAt(mDay).getId());
		mRgType.check(mRgType.getChildAt(mType).getId());
		init();
		// In export mode the fragment captures two images and hands them to ExportFragment: the
		// summary screen first, then the screen with the trend panel open.
		if(ExportFragment.sExportImage){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The first 500 ms wait lets the freshly filled views draw before the root
					// layout is turned into a bitmap.
					final Bitmap bmp = ShareUtils.ConverViewToBitmap(mRlRoot);
					// Clicking the trend button opens the panel through the normal click path,
					// which also runs initTrend().
					mBtnTrend.performClick();
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Bitmap bmp2 = ShareUtils.ConverViewToBitmap(mRlRoot);
							// The second capture happens another 500 ms later, once the trend
							// panel has laid out. Both bitmaps are stored in ExportFragment's
							// static fields before the activity switches to the settings tab.
							ExportFragment.sBmp = bmp;
							ExportFragment.sBmp2 = bmp2;
							mActivity.changeTab("TAB_SETTING");
						}
					}, 500);
				}
			}, 500);
		}
	}

	/**
	 * Back handling: if the trend panel is visible it is closed through the close button's click
	 * path and false is returned; otherwise true is returned and the panel state is left as it is.
	 */
	public boolean canBackPressed() {
		if (mRlTrend.getVisibility() == View.VISIBLE) {
			mIbClose.performClick();
			return false;
		} else {
			return true;
		}
	}

	private void setInstance() {
		// The host is cast to MainActivity, which export mode needs for changeTab().
		mActivity = (MainActivity) getActivity();
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				mActivity, "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(mActivity);
		// The same open database backs both this fragment's AnalysisService and the demo flag it
		// was built with.
		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb, mIsDemo);
	}

	private void findViews(View view) {
		mRlRoot = (RelativeLayout) view.findViewById(R.id.root);
		mRgType = (RadioGroup) view.findViewById(R.id.rg_type);
		mRgDay = (RadioGroup) view.findViewById(R.id.rg_day);
		mIvType = (ImageView) view.findViewById(R.id.iv_type);
		mTvType = (TextView) view.findViewById(R.id.tv_type);
		mTvHigh = (TextView) view.findViewById(R.id.tv_high);
		mTvNormal = (TextView) view.findViewById(R.id.tv_normal);
		mTvLow = (TextView) view.findViewById(R.id.tv_low);
		mLlAc = (LinearLayout) view.findViewById(R.id.ll_ac);
		mLlPc = (LinearLayout) view.findViewById(R.id.ll_pc);
		mLlGen = (LinearLayout) view.findViewById(R.id.ll_gen);
		mTvAc = (TextView) view.findViewById(R.id.tv_ac);
		mTvAcUnit = (TextView) view.findViewById(R.id.tv_ac_unit);
		mTvPc = (TextView) view.findViewById(R.id.tv_pc);
		mTvPcUnit = (TextView) view.findViewById(R.id.tv_pc_unit);
		mTvGen = (TextView) view.findViewById(R.id.tv_gen);
		mTvGenUnit = (TextView) view.findViewById(R.id.tv_gen_unit);
		mRlHighValue = (RelativeLayout) view.findViewById(R.id.rl_high_value);
		mRlLowValue = (RelativeLayout) view.findViewById(R.id.rl_low_value);
		mTvHighValue = (TextView) view.findViewById(R.id.tv_high_value);
		mTvHighValueUnit = (TextView) view.findViewById(R.id.tv_high_value_unit);
		mTvLowValue = (TextView) view.findViewById(R.id.tv_low_value);
		mTvLowValueUnit = (TextView) view.findViewById(R.id.tv_low_value_unit);
		mBtnTrend = (Button) view.findViewById(R.id.btn_trend);
		mBtnHba1c = (Button) view.findViewById(R.id.btn_hba1c);
		mBtnbolus_calculator = (Button) view.findViewById(R.id.btn_bolus_calculator);
		mRlTrend = (RelativeLayout) view.findViewById(R.id.rl_trend);
		mTvTrendUnit = (TextView) view.findViewById(R.id.tv_trend_unit);
		mTvTrendType = (TextView) view.findViewById(R.id.tv_trend_type);
		mIbClose = (ImageButton) view.findViewById(R.id.ib_close);
		mLlTrendAc = (LinearLayout) view.findViewById(R.id.ll_trend_ac);
		mLlTrendPc = (LinearLayout) view.findViewById(R.id.ll_trend_pc);
		mTcyavBg = (TrendChartYAxisView) view.findViewById(R.id.tcyav_bg);
		mHsvBg = (HScrollView) view.findViewById(R.id.hsv_bg);
		mTcvBg = (AnalysisTrendChartView) view.findViewById(R.id.tcv_bg);
	}

	private void setListeners() {
		// Both radio groups share one change listener, and all four buttons share one click
		// listener; each listener branches on the view id.
		mRgType.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mRgDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mBtnTrend.setOnClickListener(mOnClickListener);
		mBtnHba1c.setOnClickListener(mOnClickListener);
		mIbClose.setOnClickListener(mOnClickListener);
		mHsvBg.setScrollViewListener(mScrollViewListener);
		mBtnbolus_calculator.setOnClickListener(mOnClickListener);
	}

	/**
	 * Initialization.
	 */
	private void init() {
		// init() recomputes every summary view for the current mType and mDay from the loaded
		// lists. The values start as the no_value string or 0, so any figure that is never found
		// is shown as no_value.
		int tv_type_res_id = 0;
		int iv_type_res_id = 0;
		int tv_unit_res_id = 0;
		int rl_high_value_res_id = 0;
		int rl_low_value_res_id = 0;
		String high_value = getString(R.string.no_value);
		String low_value = getString(R.string.no_value);
		float high_rate = 0;
		float normal_rate = 0;
		float low_rate = 0;
		float ac_value = 0;
		float pc_value = 0;
		String gen_value = getString(R.string.no_value);
		BGStatisticsChartVO totalVo = null;
		
		// Glucose and cholesterol each use their own GlucoseUnit setting, and uric acid has its
		// own UaUnit setting; these choose both the value formatting and the unit label.
		GlucoseUnit unit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);
		GlucoseUnit cholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
		UaUnit uaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);

		// For glucose, the high, normal and low shares come from the All slot, and the averages
		// come from the AC, PC and Gen slots of the selected period.
		if (mType == 0) {
			if (mBgMapList.get(mDay) != null) {
				totalVo = mBgMapList.get(mDay).get(
						TDLinkEnum.SlotType.All);
				// Each rate is that category's count divided by the total count, times 100. With
				// no readings the rates stay 0 and are later shown as no_value.
				if (totalVo.getTotalCount() > 0) {
					high_rate = totalVo.getTotalCount() == 0 ? 0
							: (float) (totalVo.getHighCount()
									/ totalVo
											.getTotalCount()) * 100;
					normal_rate = totalVo.getTotalCount() == 0 ? 0
							: (float) (totalVo.getNormalCount()
									/ totalVo
											.getTotalCount()) * 100;
					low_rate = totalVo.getTotalCount() == 0 ? 0
							: (float) (totalVo.getLowCount()
									/ totalVo
											.getTotalCount()) * 100;
				}
				// The AC and PC averages stay raw floats here; they are converted to the glucose
				// unit only when displayed, and 0 becomes no_value.
				ac_value = (float) mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.AC)
						.getAvg();
				pc_value = (float) mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.PC)
						.getAvg();
				// The Gen average is formatted only when it is positive; otherwise gen_value keeps
				// the no_value text.
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.Gen)
						.getAvg() > 0) {
					gen_value = MedicalRecordUtils.getGlucoseValue(
						mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getAvg(),
						unit, getResources());
				}
			}
		} else {
			if (mOtherMapList.get(mDay) != null) {
				// Maps the type index to a MeasurementType key: 1 KT, 2 HB, 3 LACTATE, 4 UA, 5
				// CHOL.
				switch (mType) {
				case 1: {
					totalVo = mOtherMapList.get(mDay).get(
							PCLinkLibraryEnum.MeasurementType.KT);
					break;
				}
				case 2: {
					totalVo = mOtherMapList.get(mDay).get(PCLinkLibraryEnum.MeasurementType.HB);
					break;
				}
				case 3: {
					totalVo = mOtherMapList.get(mDay)
							.get(MeasurementType.LACTATE);
					break;
				}
				case 4: {
					totalVo = mOtherMapList.get(mDay).get(
							PCLinkLibraryEnum.MeasurementType.UA);
					break;
				}
				case 5: {
					totalVo = mOtherMapList.get(mDay).get(
							PCLinkLibraryEnum.MeasurementType.CHOL);
					break;
				}
				}
				// Cholesterol is formatted with the cholesterol unit, uric acid with the uric acid
				// unit, and the rest with one decimal ("#0.0"). A value of 0 or less is treated as
				// no reading and leaves no_value.
				if (totalVo.getAvg() > 0) {
					if (mType == 5) {
						gen_value = MedicalRecordUtils.getGlucoseValue(totalVo.getAvg(), cholUnit, getResources());
					}
					else if (mType == 4) {
						gen_value = MedicalRecordUtils.getUaValue(totalVo.getAvg(), uaUnit, getResources());
					}
					else {
						gen_value = MathUtils.convertValueToString(
								totalVo.getAvg(),
								"#0.0");
					}
				}
				if (totalVo.getHighest() > 0) {
					if (mType == 5) {
						high_value = MedicalRecordUtils.getGlucoseValue(
								totalVo.getHighest(), cholUnit, getResources());
					}
					else if (mType == 4) {
						high_value = MedicalRecordUtils.getUaValue(
								totalVo.getHighest(), uaUnit, getResources());
					}
					else {
						high_value = MathUtils.convertValueToString(
								totalVo.getHighest(),
								"#0.0");
					}
				}
				if (totalVo.getLowest() > 0) {
					if (mType == 5) {
						low_value = MedicalRecordUtils
								.getGlucoseValue(totalVo.getLowest(),
										cholUnit, getResources());
					}
					else if (mType == 4) {
						low_value = MedicalRecordUtils
								.getUaValue(totalVo.getLowest(),
										uaUnit, getResources());
					}
					else {
						low_value = MathUtils
								.convertValueToString(
										totalVo.getLowest(),
										mType == 5 ? "###"
												: "#0.0");
					}
				}
				// Unlike the glucose branch, these rates are computed without a count check; the
				// ternary returns 0 when the total count is 0.
				high_rate = totalVo.getTotalCount() == 0 ? 0
						: (float) (totalVo.getHighCount()
								/ totalVo.getTotalCount()) * 100;
				normal_rate = totalVo.getTotalCount() == 0 ? 0
						: (float) (totalVo.getNormalCount()
								/ totalVo.getTotalCount()) * 100;
				low_rate = totalVo.getTotalCount() == 0 ? 0
						: (float) (totalVo.getLowCount()
								/ totalVo.getTotalCount()) * 100;
			}
		}
		// Thresholds for colouring the non-glucose highest and lowest boxes. Types that read no
		// low preference keep 0 here.
		float otherValueLow = 0;
		float otherValueHigh = 0;
		switch (mType) {
		case 0: {
			// lowestValue and highestValue merge the AC, PC and Gen slots; 0 means not found yet.
			// The cast to int drops decimals, so 98.6 becomes 98.
			int highestValue = 0;
			int lowestValue = 0;
			tv_type_res_id = R.string.glucose;
			iv_type_res_id = R.drawable.analysis_icon001_list;
			if (unit == GlucoseUnit.mgdL) {
				tv_unit_res_id = R.string.mg_dl;
			} else {
				tv_unit_res_id = R.string.mmol_l;
			}
			if (mBgMapList.get(mDay) != null) {
				// Each slot is judged against its own target range from preferences. Defaults come
				// from PreferenceDefaultValue when no value is saved.
				int valueLow = (int) SharePreferencesUtils
						.getValueFromSharedPreferences(getActivity(),
								"AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
				int valueHigh = (int) SharePreferencesUtils
						.getValueFromSharedPreferences(getActivity(),
								"AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH);
				// A lowest of 0 or less means the slot had no readings, so it adds neither a value
				// nor a colour.
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.AC)
						.getLowest() > 0) {
					lowestValue = (int) mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.AC)
							.getLowest();
					// Below the target range gives yellow and above it gives red; inside the range
					// leaves the current choice. A later slot that is out of range overwrites the
					// colour an earlier slot set.
					if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.AC)
							.getLowest() < valueLow) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_yellow;
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.AC)
							.getLowest() > valueHigh) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_red;
					}
				}
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.AC)
						.getHighest() > 0) {
					highestValue = (int) mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.AC)
							.getHighest();
					if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.AC)
							.getHighest() < valueLow) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_yellow;
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.AC)
							.getHighest() > valueHigh) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_red;
					}
				}
				// The PC range replaces the AC range in the same variables, so the AC checks must
				// finish before this point.
				valueLow = (int) SharePreferencesUtils
						.getValueFromSharedPreferences(getActivity(),
								"PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
				valueHigh = (int) SharePreferencesUtils
						.getValueFromSharedPreferences(getActivity(),
								"PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.PC)
						.getLowest() > 0) {
					// Keeps the smallest positive lowest. For example, an AC lowest of 65 and a PC
					// lowest of 90 give 65, and a PC lowest of 55 would replace it.
					if (lowestValue == 0) {
						lowestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.PC)
								.getLowest();
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.PC)
							.getLowest() < lowestValue) {
						lowestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.PC)
								.getLowest();
					}
					if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.PC)
							.getLowest() < valueLow) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_yellow;
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.PC)
							.getLowest() > valueHigh) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_red;
					}
				}
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.PC)
						.getHighest() > 0) {
					// Same merge for the highest: the first positive value is taken, then it is
					// replaced only by a larger one.
					if (highestValue == 0) {
						highestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.PC)
								.getHighest();
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.PC)
							.getHighest() > highestValue) {
						highestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.PC)
								.getHighest();
					}
					if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.PC)
							.getHighest() < valueLow) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_yellow;
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.PC)
							.getHighest() > valueHigh) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_red;
					}
				}
				// The Gen slot is checked last, so its out-of-range colour wins over AC and PC.
				valueLow = (int) SharePreferencesUtils
						.getValueFromSharedPreferences(getActivity(),
								"GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
				valueHigh = (int) SharePreferencesUtils
						.getValueFromSharedPreferences(getActivity(),
								"GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH);
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.Gen)
						.getLowest() > 0) {
					if (lowestValue == 0) {
						lowestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.Gen)
								.getLowest();
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getLowest() < lowestValue) {
						lowestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.Gen)
								.getLowest();
					}
					if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getLowest() < valueLow) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_yellow;
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getLowest() > valueHigh) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_red;
					}
				}
				if (mBgMapList.get(mDay)
						.get(TDLinkEnum.SlotType.Gen)
						.getHighest() > 0) {
					if (highestValue == 0) {
						highestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.Gen)
								.getHighest();
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getHighest() > highestValue) {
						highestValue = (int) mBgMapList.get(mDay)
								.get(TDLinkEnum.SlotType.Gen)
								.getHighest();
					}
					if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getHighest() < valueLow) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_yellow;
					} else if (mBgMapList.get(mDay)
							.get(TDLinkEnum.SlotType.Gen)
							.getHighest() > valueHigh) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_red;
					}
				}
				// The merged extremes are converted to the glucose unit only when a slot supplied
				// one.
				if (lowestValue > 0) {
					low_value = MedicalRecordUtils.getGlucoseValue(
						lowestValue, unit, getResources());
					}
				if (highestValue > 0) {
					high_value = MedicalRecordUtils.getGlucoseValue(
						highestValue, unit, getResources());
				}
			}
			break;
		}
		case 1: {
			tv_type_res_id = R.string.ketone;
			iv_type_res_id = R.drawable.analysis_icon002_list;
			tv_unit_res_id = R.string.mmol_l;
			// Ketone has only a high threshold, so otherValueLow stays 0.
			otherValueHigh = (float) SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"KT_HIGH", PreferenceDefaultValue.KT_HIGH);
			break;
		}
		case 2: {
			tv_type_res_id = R.string.hemoglobin;
			iv_type_res_id = R.drawable.analysis_icon003_list;
			tv_unit_res_id = R.string.g_dl;
			// Hemoglobin is the only other type that reads both a low and a high threshold.
			otherValueLow = (float) SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"HB_LOW", PreferenceDefaultValue.HB_LOW);
			otherValueHigh = (float) SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"HB_HIGH", PreferenceDefaultValue.HB_HIGH);
			break;
		}
		case 3: {
			tv_type_res_id = R.string.lactate;
			iv_type_res_id = R.drawable.analysis_icon004_list;
			tv_unit_res_id = R.string.mmol_l;
			otherValueHigh = (float) SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"LACTATE_HIGH", PreferenceDefaultValue.LACTATE_HIGH);
			break;
		}
		case 4: {
			tv_type_res_id = R.string.uricacid;
			iv_type_res_id = R.drawable.analysis_icon005_list;
			if (uaUnit == UaUnit.mgdL) {
				tv_unit_res_id = R.string.mg_dl;
			} else {
				// Uric acid uses mg/dL or µmol/L depending on its own unit setting.
				tv_unit_res_id = R.string.µmol_l;
			}
			otherValueHigh = (float) SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"UA_HIGH", PreferenceDefaultValue.UA_HIGH);
			break;
		}
		case 5: {
			tv_type_res_id = R.string.cholesterol;
			iv_type_res_id = R.drawable.analysis_icon006_list;
			if (cholUnit == GlucoseUnit.mgdL) {
				tv_unit_res_id = R.string.mg_dl;
			} else {
				tv_unit_res_id = R.string.mmol_l;
			}
			otherValueHigh = (float) SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH);
			break;
		}
		}
		// For the other types, red means above the high threshold and yellow means below the low
		// one. Where otherValueLow is 0, yellow can never apply because only positive values reach
		// the test.
		if(mType != 0){
			if (totalVo != null) {
				if (totalVo.getHighest() > 0) {
					if (totalVo.getHighest() > otherValueHigh) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_red;
					} else if (totalVo.getHighest() < otherValueLow) {
						rl_high_value_res_id = R.drawable.analysis_block03_1_yellow;
					}
				}
				if (totalVo.getLowest() > 0) {
					if (totalVo.getLowest() > otherValueHigh) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_red;
					} else if (totalVo.getLowest() < otherValueLow) {
						rl_low_value_res_id = R.drawable.analysis_block03_2_yellow;
					}
				}
			}
		}
		// The AC and PC rows, HbA1c button, bolus calculator button and trend AC/PC rows are shown
		// only for glucose.
		mLlAc.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
		mLlPc.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
		mBtnHba1c.setVisibility(mType == 0 ? View.VISIBLE : View.INVISIBLE);
		mBtnbolus_calculator.setVisibility(View.GONE);

		Locale.getDefault().getLanguage();
		if (mType == 0) {
			mBtnbolus_calculator.setVisibility(View.VISIBLE);
		}
		mLlTrendAc.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
		mLlTrendPc.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
		
		// A rate or average of exactly 0 is shown as no_value rather than "0.0".
		mTvHigh.setText(high_rate == 0 ? getString(R.string.no_value): MathUtils.convertValueToString(high_rate,"#0.0"));
		mTvNormal.setText(normal_rate == 0 ? getString(R.string.no_value): MathUtils.convertValueToString(normal_rate,"#0.0"));
		mTvLow.setText(low_rate == 0 ? getString(R.string.no_value): MathUtils.convertValueToString(low_rate,"#0.0"));
		mTvAc.setText(ac_value == 0 ? getString(R.string.no_value): MedicalRecordUtils.getGlucoseValue(ac_value,unit, getResources()));
		mTvPc.setText(pc_value == 0 ? getString(R.string.no_value): MedicalRecordUtils.getGlucoseValue(pc_value,unit, getResources()));
		mTvGen.setText(gen_value);
		mTvLowValue.setText(low_value);
		mTvHighValue.setText(high_value);
		// The labels are set only when the switch matched a known type; otherwise the previous
		// text stays.
		if (tv_type_res_id != 0) {
			mTvType.setText(tv_type_res_id);
			mIvType.setImageResource(iv_type_res_id);
			mTvTrendType.setText(tv_type_res_id);
		}
		if (tv_unit_res_id != 0) {
			mTvAcUnit.setText(tv_unit_res_id);
			mTvPcUnit.setText(tv_unit_res_id);
			mTvGenUnit.setText(tv_unit_res_id);
			mTvHighValueUnit.setText(tv_unit_res_id);
			mTvLowValueUnit.setText(tv_unit_res_id);
			mTvTrendUnit.setText(tv_unit_res_id);
		}
		if (rl_high_value_res_id != 0) {
			mRlHighValue
					.setBackgroundResource(rl_high_value_res_id);
		} else {
			// Without a colour choice, the box background is cleared to a fully transparent
			// colour.
			mRlHighValue.setBackgroundColor(0x00);
		}
		if (rl_low_value_res_id != 0) {
			mRlLowValue.setBackgroundResource(rl_low_value_res_id);
		} else {
			mRlLowValue.setBackgroundColor(0x00);
		}

	}

	// 抽出應用的方法
	public static void initAnalysisDatas(Activity activity, 
			List<HashMap<SlotType, BGStatisticsChartVO>> bgMapList,
			List<HashMap<MeasurementType, BGStatisticsChartVO>> otherMapList) {
			// This static variant opens its own database and service and appends four periods (one
			// to four months back) to the caller's lists without clearing them. Its indexes do not
			// match the instance version's five periods.
			boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(activity,
						"DEMO_MODE", false).toString());
			DbHelper dbHelper = DbHelper.getDbHelper(activity);
			SQLiteDatabase db = dbHelper.openDb();
			AnalysisService analysisService = AnalysisService.newInstance(db, isDemo);
			// endCal is taken once and shared, so every period ends at the same moment and only
			// the start moves back.
			Calendar startCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();		
			startCal = Calendar.getInstance();
			// Calendar.add on MONTH clamps the day, so on the 31st going back one month lands on
			// the last day of the shorter month.
			startCal.add(Calendar.MONTH, -1);
			getAnalysisDatasByDate(activity, isDemo, analysisService, bgMapList, otherMapList,
					startCal, endCal);
			startCal = Calendar.getInstance();
			startCal.add(Calendar.MONTH, -2);
			getAnalysisDatasByDate(activity, isDemo, analysisService, bgMapList, otherMapList,
					startCal, endCal);
			startCal = Calendar.getInstance();
			startCal.add(Calendar.MONTH, -3);
			getAnalysisDatasByDate(activity, isDemo, analysisService, bgMapList, otherMapList,
					startCal, endCal);
			startCal = Calendar.getInstance();
			startCal.add(Calendar.MONTH, -4);
			getAnalysisDatasByDate(activity, isDemo, analysisService, bgMapList, otherMapList,
					startCal, endCal);
		}
	
	private void initAnalysisDatas() {
		// The lists are cleared, not replaced, so repeat calls do not pile up stale periods.
		if (mBgMapList == null) {
			mBgMapList = new ArrayList<HashMap<SlotType, BGStatisticsChartVO>>();
		} else {
			mBgMapList.clear();
		}
		if (mOtherMapList == null) {
			mOtherMapList = new ArrayList<HashMap<MeasurementType, BGStatisticsChartVO>>();
		} else {
			mOtherMapList.clear();
		}

		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		DateFormat.format("yyyy-MM-dd kk:mm:ss",
				Calendar.getInstance().getTime());
		// Five periods are appended in this order: 7 days, 14 days, 1 month, 2 months and 3 months
		// back. Their positions are the mDay values 0 to 4.
		startCal.add(Calendar.DAY_OF_MONTH, -7);
		getAnalysisDatasByDate(mActivity ,mIsDemo, mAnalysisService, mBgMapList , mOtherMapList, 
				startCal, endCal);
		
		startCal = Calendar.getInstance();
		startCal.add(Calendar.DAY_OF_MONTH, -14);
		getAnalysisDatasByDate(mActivity , mIsDemo, mAnalysisService, mBgMapList , mOtherMapList,
				startCal, endCal);
		startCal = Calendar.getInstance();
		startCal.add(Calendar.MONTH, -1);
		getAnalysisDatasByDate(mActivity , mIsDemo, mAnalysisService, mBgMapList, mOtherMapList,
				startCal, endCal);
		startCal = Calendar.getInstance();
		startCal.add(Calendar.MONTH, -2);
		getAnalysisDatasByDate(mActivity , mIsDemo, mAnalysisService, mBgMapList, mOtherMapList,
				startCal, endCal);
		startCal = Calendar.getInstance();
		startCal.add(Calendar.MONTH, -3);
		getAnalysisDatasByDate(mActivity , mIsDemo, mAnalysisService, mBgMapList, mOtherMapList,
				startCal, endCal);
		DateFormat.format("yyyy-MM-dd kk:mm:ss",
				Calendar.getInstance().getTime());
	}

	private static void getAnalysisDatasByDate(Activity activity, boolean isDemo,AnalysisService analysisService,
			List<HashMap<SlotType, BGStatisticsChartVO>> bgMapList,
			List<HashMap<MeasurementType, BGStatisticsChartVO>> otherMapList,
			Calendar startCal, Calendar endCal) {
		// Each call appends exactly one map to each list, so both lists grow in step and the same
		// index means the same date range.
		bgMapList.add(getBgAnalysisData(activity, isDemo ,analysisService, DateUtils.getDayBeginToDateObj(startCal
				.getTime()), DateUtils.getDayEndToDateObj(endCal.getTime())));
		otherMapList.add(getOtherAnalysisData(activity, isDemo, analysisService,
				DateUtils.getDayBeginToDateObj(startCal.getTime()),
				DateUtils.getDayEndToDateObj(endCal.getTime())));
	}

	private static HashMap<SlotType, BGStatisticsChartVO> getBgAnalysisData(Activity activity, 
			boolean isDemo,
			AnalysisService analysisService, 
			Date startDate,
			Date endDate) {
		// The glucose query returns a map keyed by slot, which init() reads for All, AC, PC and
		// Gen.
		HashMap<SlotType, BGStatisticsChartVO> vo = analysisService
				.findBGStatisticsChartInformation(startDate,
						endDate,activity, isDemo);
		return vo;
	}

	/**
	 * Get values from other database by time range.
	 * 
	 * @param startDate
	 *            Start time.
	 * @param endDate
	 *            End time.
	 */
	private static HashMap<MeasurementType, BGStatisticsChartVO> getOtherAnalysisData(Activity activity, boolean isDemo,
			AnalysisService analysisService,Date startDate, Date endDate) {
		// The non-glucose query returns a map keyed by MeasurementType, read by init() through the
		// type switch.
		HashMap<MeasurementType, BGStatisticsChartVO> vo = analysisService
				.findElseBgInfo(startDate, endDate,activity, isDemo);
		return vo;
	}

	/**
	 * Initialization of the trend chart.
	 */
	private void initTrend() {
		// The chart is rebuilt only while the panel is visible. Opening the panel calls this
		// again, so changes made while it was hidden are picked up then.
		if (mRlTrend.getVisibility() == View.VISIBLE) {
			// The -1 lets the scroll clamp work normally until smoothScrollTrendChart() marks its
			// own scroll.
			preSmoothX = -1;
			mTcvBg.setScaleDay(mDay);
			mTcvBg.setType(mType);
			mTcvBg.requestLayout();
			mTcyavBg.setType(mType);
			// The axis view copies its labels from the chart, so the chart's scale and type must
			// be set first.
			mTcyavBg.setYLabels(mTcvBg.getYLabels());
			mTcyavBg.requestLayout();
			smoothScrollTrendChart();
		}
	}

	/**
	 * Make trend chart scroll.
	 */
	private void smoothScrollTrendChart() {
		// The scroll is posted so that it runs after the layout requested in initTrend(), when
		// getScrollToX() reflects the new scale.
		mHsvBg.post(new Runnable() {
			@Override
			public void run() {
				final int xPoint = Math.round(mTcvBg.getScrollToX());
				// Marking preSmoothX before smoothScrollTo keeps the listener from pulling the
				// view back while the programmatic scroll runs.
				preSmoothX = xPoint - mTcvBg.getWidthInOnePage();
				mHsvBg.smoothScrollTo(xPoint, 0);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// After 500 ms the mark is cleared and the left-edge clamp applies to user
						// scrolling again.
						preSmoothX = -1;
					}
				}, 500);
			}
		});
	}

	/**
	 * RadioGroup check listener.
	 */
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The isChecked test skips callbacks for a button that is not the one now checked.
			RadioButton rb = (RadioButton) group.findViewById(checkedId);
			if (rb.isChecked()) {
				// The child position becomes the index, so the order of radio buttons in the
				// layout sets the meaning of mType and mDay.
				int idx = group.indexOfChild(group
						.findViewById(checkedId));
				switch (group.getId()) {
				case R.id.rg_type: {
					// Re-selecting the current index does nothing. A real change is saved, then
					// the summary and any open trend chart are redrawn.
					if (mType != idx) {
						mType = idx;
						SharePreferencesUtils.setValueToSharedPreferences(mActivity,"ANALYSIS_TYPE", mType);
						init();
						initTrend();
					}
					break;
				}
				case R.id.rg_day: {
					if (mDay != idx) {
						mDay = idx;
						SharePreferencesUtils.setValueToSharedPreferences(mActivity,"ANALYSIS_DAY", mDay);
						init();
						initTrend();
					}
					break;
				}
				}
			}
		}
	};

	/**
	 * View click listener.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_trend: {
				// The panel opens only from INVISIBLE, the state the close button leaves it in.
				if (mRlTrend.getVisibility() == View.INVISIBLE) {
					mRlTrend.setVisibility(View.VISIBLE);
					initTrend();
				}
				break;
			}
			case R.id.btn_hba1c: {
				// The HbA1c screen replaces the shared fragment container and goes on the back
				// stack, so Back returns here.
				HBA1CPager pager = HBA1CPager.newInstance();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_stack, pager, HBA1CPager.TAG);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
				break;
			}
			case R.id.ib_close: {
				if (mRlTrend.getVisibility() == View.VISIBLE) {
					mRlTrend.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case R.id.btn_bolus_calculator: {

				BolCalFragment frag = BolCalFragment.newInstance();
				FragmentTransaction ftBolCal = getFragmentManager()
						.beginTransaction();
				// The bolus calculator uses the same replace-and-back-stack pattern, tagged
				// "BolCalFragment".
				ftBolCal.replace(R.id.fragment_stack, frag, "BolCalFragment");
				ftBolCal.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ftBolCal.addToBackStack(null);
				ftBolCal.commit();
				break;
			}
			}
		}
	};

	/**
	 * ScrollView scroll listener.
	 */
	private ScrollViewListener mScrollViewListener = new ScrollViewListener() {

		@Override
		public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
			// Scroll events after the fragment is detached are ignored.
			if (getActivity() != null) {
				// Clamping runs only when no programmatic scroll is marked and the chart exists.
				if (preSmoothX == -1 && mTcvBg != null) {
					int limitX = mTcvBg.getMinimizedDatePos();
					if (limitX != -1) {
						// A position of -1 from the chart disables the clamp; otherwise scrolling
						// left of it snaps back to that position.
						if (x < limitX) {
							mHsvBg.smoothScrollTo(limitX, 0);
						}
					}
				}
			}
		}
	};
}
