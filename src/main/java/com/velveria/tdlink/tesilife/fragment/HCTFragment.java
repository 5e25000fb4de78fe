/*
 * Shows average HEMATOCRIT, HB and KT values for four periods that all end today: 7 days, 30 days,
 * 6 months and one year. onCreateView runs setInstance, findViews, setListeners and init in that
 * order, because init queries the AnalysisService built in setInstance and writes into the views
 * found in findViews. init reads the glucose-unit preference to label the HB column and derives
 * each period's start date from one shared end date. It asks findElseBgInfo for one map per period
 * and hands each map to updateText, which fills one row of three TextViews. The back button and
 * onBackPressed both route through afterShowAlertDialog.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HCTFragment extends Fragment {
	public static final String TAG = "HCTFragment";

	/**
	 * Opened once in setInstance and handed to mAnalysisService, which init queries for every
	 * period.
	 */
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private AnalysisService mAnalysisService;
	
	/**
	 * Set in init and used only for the HB unit label; the averages shown are not converted here.
	 */
	private TDLinkEnum.GlucoseUnit mBGUnit;	

	/**
	 * Each period map is replaced by the findElseBgInfo result in init and read only by
	 * updateText; a null result shows all three values of that row as no value.
	 */
	private Map<MeasurementType, BGStatisticsChartVO> m7DayMaps;
	private Map<MeasurementType , BGStatisticsChartVO> m30DayMaps;
	private Map<MeasurementType , BGStatisticsChartVO> m6MonthMaps;
	private Map<MeasurementType , BGStatisticsChartVO> mYearMaps;	
	
	private TextView mTv7DayHct;
	private TextView mTv30DayHct;
	private TextView mTv6MonthHct;	
	private TextView mTvYearHct;
	
	private TextView mTv7DayHb;
	private TextView mTv30DayHb;
	private TextView mTv6MonthHb;	
	private TextView mTvYearHb;
	
	private TextView mTv7DayKt;
	private TextView mTv30DayKt;
	private TextView mTv6MonthKt;	
	private TextView mTvYearKt;	
	

	private TextView mTvHctUnit;
	private TextView mTvHbUnit;
	private TextView mTvKtUnit;	
	
	
	private ImageButton mBack;

	/**
	 * Takes no arguments; all state is built in onCreateView.
	 */
	public static HCTFragment newInstance()
	{		
		return new HCTFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.bg_hct, container, false);
		
		// setInstance must run before init, which needs mAnalysisService; findViews must run
		// before setListeners and init, which use the view fields.
		setInstance();
		findViews(view);
		setListeners();
		init();
		
		return view;
	}

	private void setInstance() {
		// The stored DEMO_MODE value is turned into a string and parsed, so only a value whose
		// text is "true" in any letter case enables demo mode; a missing key falls back to false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString()) ;
		mDbHelper = DbHelper.getDbHelper(getActivity());
  		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
	}
	
	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		
		mTvHctUnit = (TextView) view.findViewById(R.id.tv_hct_unit);
		mTvHbUnit = (TextView) view.findViewById(R.id.tv_hb_unit);
		mTvKtUnit = (TextView) view.findViewById(R.id.tv_kt_unit);		
		
		mTv7DayHct = (TextView) view.findViewById(R.id.tv_7day_hct);
		mTv7DayHb = (TextView) view.findViewById(R.id.tv_7day_hb);
		mTv7DayKt = (TextView) view.findViewById(R.id.tv_7day_kt);
		
		mTv30DayHct = (TextView) view.findViewById(R.id.tv_30day_hct);
		mTv30DayHb = (TextView) view.findViewById(R.id.tv_30day_hb);
		mTv30DayKt = (TextView) view.findViewById(R.id.tv_30day_kt);
		
		mTv6MonthHct = (TextView) view.findViewById(R.id.tv_6month_hct);
		mTv6MonthHb = (TextView) view.findViewById(R.id.tv_6month_hb);
		mTv6MonthKt = (TextView) view.findViewById(R.id.tv_6month_kt);
		
		mTvYearHct = (TextView) view.findViewById(R.id.tv_year_hct);
		mTvYearHb = (TextView) view.findViewById(R.id.tv_year_hb);
		mTvYearKt = (TextView) view.findViewById(R.id.tv_year_kt);
		
	}

	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
	}
	
	/*
	 * 初始化單位並載入各期間的統計資訊
	 */
	private void init() {
	    // mg/dL is the default; mmol/L is chosen only when GLUCOSE_UNIT exists and its text is not
	    // "0", so a stored 1 gives mmol/L and a missing key gives mg/dL.
	    mBGUnit = TDLinkEnum.GlucoseUnit.mgdL;
	    if(SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), "GLUCOSE_UNIT")) {
	        String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GLUCOSE_UNIT", ""));
	        if(!("0").equals(strUnit)) {
	            mBGUnit = TDLinkEnum.GlucoseUnit.mmolL;
	        }
	    }
	    mTvHbUnit.setText(String.format("(%s)", 
                                (mBGUnit == TDLinkEnum.GlucoseUnit.mgdL ?
                                        getString(R.string.mg_dl) : getString(R.string.mmol_l))));
		// Wraps the label text from the layout in parentheses, so it relies on running once per
		// freshly inflated view; a second run would add a second pair.
		mTvHctUnit.setText(String.format("(%s)", mTvHctUnit.getText().toString()));
		mTvKtUnit.setText(String.format("(%s)", mTvKtUnit.getText().toString()));
		
		
		// 七天測量值
		m7DayMaps = new HashMap<MeasurementType , BGStatisticsChartVO>();
		// 30天測量值
		m30DayMaps = new HashMap<MeasurementType , BGStatisticsChartVO>();
		// 6個月測量值
		m6MonthMaps = new HashMap<MeasurementType , BGStatisticsChartVO>();
		// 一年測量值
		mYearMaps = new HashMap<MeasurementType , BGStatisticsChartVO>();
		  
		// All four start dates are derived from this one end date, so every period ends on the
		// same day.
		Date endDate = com.velveria.tdlink.tesilife.util.DateUtils.getCurrentDateToDateObj();
		Calendar cal7day = Calendar.getInstance();
		Calendar cal30day = Calendar.getInstance();
		Calendar cal6Month = Calendar.getInstance();
		Calendar calYear = Calendar.getInstance();
		
		cal7day.setTime(endDate);
		cal30day.setTime(endDate);
		cal6Month.setTime(endDate);
		calYear.setTime(endDate);
		
		// Going back 6 days covers seven calendar dates counting both ends, so a period ending on
		// the 10th starts on the 4th.
		cal7day.add(Calendar.DATE, -6);
		// Going back 29 days spans thirty calendar dates counting both ends. For example, ending
		// on the 30th starts on the 1st.
		cal30day.add(Calendar.DATE, -29);
		// Calendar clamps the day of month, so ending on August 31 starts on February 28 or 29.
		cal6Month.add(Calendar.MONTH, -6);
		calYear.add(Calendar.YEAR, -1);
		// Read again from preferences and passed to every query, in addition to the flag given to
		// the service in setInstance.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString()) ;
        
		m7DayMaps = mAnalysisService.findElseBgInfo(cal7day.getTime(), endDate, getActivity(), isDemo);

		m30DayMaps = mAnalysisService.findElseBgInfo(cal30day.getTime(), endDate, getActivity(), isDemo);

		m6MonthMaps = mAnalysisService.findElseBgInfo(cal6Month.getTime(), endDate, getActivity(), isDemo);

		mYearMaps = mAnalysisService.findElseBgInfo(calYear.getTime(), endDate, getActivity(), isDemo);

		updateText(mTv7DayHct, mTv7DayHb, mTv7DayKt, m7DayMaps);

		updateText(mTv30DayHct, mTv30DayHb, mTv30DayKt, m30DayMaps);

		updateText(mTv6MonthHct, mTv6MonthHb, mTv6MonthKt, m6MonthMaps);

		updateText(mTvYearHct, mTvYearHb, mTvYearKt, mYearMaps);
	}

	
	/*
	 * 更新統計資訊
	 */
	private void updateText(TextView tvHct, TextView tvHb, TextView tvKt, Map<PCLinkLibraryEnum.MeasurementType , BGStatisticsChartVO> maps)
	{
		// Zero defaults make a null map display no value in all three fields.
		double hct = 0.0;
		double hb = 0.0;
		double kt = 0.0;

		if(maps != null)
		{		
			// A non-null map must hold HEMATOCRIT, HB and KT entries, because a missing key makes
			// get return null and getAvg throws.
			hct = maps.get(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT).getAvg();
			hb = maps.get(PCLinkLibraryEnum.MeasurementType.HB).getAvg();
			kt = maps.get(PCLinkLibraryEnum.MeasurementType.KT).getAvg();
		}

	
		// An average of exactly zero is treated as no data and shows the no_value string. Other
		// values go to MathUtils with the pattern "#0.0".
		tvHct.setText(hct == 0 ? getString(R.string.no_value) : MathUtils.convertValueToString(hct, "#0.0"));
		tvHb.setText(hb == 0 ? getString(R.string.no_value) : MathUtils.convertValueToString(hb, "#0.0"));
		tvKt.setText(kt == 0 ? getString(R.string.no_value) : MathUtils.convertValueToString(kt, "#0.0"));
	}

	
	/*
	 * 離開頁面
	 */
	public void onBackPressed(TDLinkEnum.LeavePageState state, Object param)
	{
		// Always passes R.string.no as the clicked id, so the Tab case never takes the cancel
		// branch from here.
		afterShowAlertDialog(state, R.string.no, param);
	}

	
	/*
	 * 顯示彈跳視窗結果
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param)
	{
		switch (state)
        {
            case Back:
                // Back removes the top entry of this fragment's back stack and ignores param.
                getFragmentManager().popBackStack();
                break;
                
            case Tab:
                // Assumes the host activity is MainActivity.
                MainActivity activity = (MainActivity)getActivity();
                TabHost tabHost = activity.getTabBar();
                
                if(tabHost != null)
                {
                    // Cancel keeps the user on the analysis tab and leaves the back stack
                    // unchanged.
                    if (clickedId == R.string.cancel)
                    {
                        tabHost.setCurrentTabByTag("TAB_ANALYSIS");
                    }
                    else
                    {
                        // Pops through the parent fragment's manager, so this case needs the
                        // fragment to be nested. param must be non-null here because its text
                        // names the tab to switch to.
                        this.getParentFragment().getFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(param.toString());
                    }
                }
                break;
        }
	}
	
	/*
	 * 監聽者 返回前一頁
	 */
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes null because the Back case never reads param.
            onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };

}
