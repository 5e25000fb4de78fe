/*
 * Shows a blood-glucose trend screen that switches, through a radio group, between a panel of
 * averages and a horizontally scrolling chart at a 7, 14 or 30 day scale. onCreateView inflates
 * the layout and binds views and listeners. Each onStart then sets the unit label, copies the
 * chart's Y labels into the fixed axis view, schedules a scroll to the chart's target position and
 * recomputes the nine averages from the database. While a programmatic smooth scroll runs,
 * preSmoothX is set to a value other than -1, and that pauses the left-edge clamp in
 * onScrollChanged. Leaving pops the back stack of the FragmentManager that holds the parent
 * fragment.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.ScrollViewListener;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.HScrollView;
import com.velveria.tdlink.tesilife.view.TrendChartView;
import com.velveria.tdlink.tesilife.view.TrendChartYAxisView;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 血糖走势页面。
 * 可切换总览与7天、14天、30天走势图。
 * 
 */
public class BGTrendFragment extends Fragment implements ScrollViewListener {
	/** 用于记录调试信息的TAG */
	public static final String TAG = "BGTrendFragment";

	/** 平滑捲动进行中时的x坐标，-1表示未在平滑捲动 */
	private int preSmoothX;

	/**
	 * Overview panel of averages. It is made GONE when a day scale is chosen, while the chart
	 * views are only made INVISIBLE in overview mode.
	 */
	private RelativeLayout mRlOverview;
	/**
	 * The nine average fields, one per range (7, 14, 30 days) and slot type (AC, PC, Gen), are all
	 * filled by setDaysText from initOverview.
	 */
	private TextView mTv7DaysAc;
	private TextView mTv7DaysPc;
	private TextView mTv7DaysGen;
	private TextView mTv14DaysAc;
	private TextView mTv14DaysPc;
	private TextView mTv14DaysGen;
	private TextView mTv30DaysAc;
	private TextView mTv30DaysPc;
	private TextView mTv30DaysGen;
	private RadioGroup mScaleDays;
	private ImageButton mBack;
	/**
	 * Hosts the chart and reports its scroll changes to this fragment's onScrollChanged.
	 */
	private HScrollView mTrendChartScrollView;
	private TrendChartView mTrendChart;
	private TrendChartYAxisView mTrendChartYAxisView;
	private TextView mUnit;

	/** 趋势图表回退 **/
	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		// Back with a null param: the Back branch of afterShowAlertDialog pops the back stack and
		// never reads param.
		public void onClick(View v) {
			onBackPressed(TDLinkEnum.LeavePageState.Back, null);
		}
	};

	/** 切换图表至天数 **/
	private RadioGroup.OnCheckedChangeListener mScaleDaysOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		// Overview mode hides the chart and its axis; any other id shows the chart and rescales
		// it.
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.overview) {
				mTrendChartScrollView.setVisibility(View.INVISIBLE);
				mTrendChartYAxisView.setVisibility(View.INVISIBLE);
				mRlOverview.setVisibility(View.VISIBLE);
			} else {
				mTrendChartScrollView.setVisibility(View.VISIBLE);
				mTrendChartYAxisView.setVisibility(View.VISIBLE);
				mRlOverview.setVisibility(View.GONE);
				// An id not listed here keeps the chart's previous scale, but the chart is still
				// relaid out and scrolled.
				switch (checkedId) {
				case R.id.seven_days:
					mTrendChart.setScaleDay(TDLinkEnum.ScaleDay.Seven);
					break;
				case R.id.fourteenn_days:
					mTrendChart.setScaleDay(TDLinkEnum.ScaleDay.Foruteen);
					break;
				case R.id.thirty_days:
					mTrendChart.setScaleDay(TDLinkEnum.ScaleDay.Thirdty);
					break;
				}
				// The scroll runs in a posted runnable, so it reads the chart's target position on
				// a later message, after this relayout request.
				mTrendChart.requestNewTrendChartLayout();
				smoothScrollTrendChart();
			}
			// Recolours every child: the checked button turns white and the rest gray. The cast
			// assumes each child of the group is a RadioButton.
			for (int i = 0; i < group.getChildCount(); i++) {
				RadioButton btn = (RadioButton) group.getChildAt(i);
				btn.setTextColor(btn.getId() == checkedId ? Color.WHITE
						: Color.GRAY);
			}
		}
	};

	/**
	 * 建立新的BGTrendFragment instance
	 * 
	 * @return 新的BGTrendFragment instance
	 */
	public static BGTrendFragment newInstance() {
		BGTrendFragment fragment = new BGTrendFragment();
		return fragment;
	}

	/**
	 * 建立页面View
	 * 
	 * @param savedInstanceState
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.bg_trend, container, false);
		// findViews must run before setListeners, which attaches listeners to the views it binds.
		findViews(view);
		setListeners();
		return view;
	}

	/**
	 * 启动Fragment实现本方法<br>
	 * 初始化血糖单位
	 */
	@Override
	public void onStart() {
		super.onStart();
		TDLinkEnum.GlucoseUnit unit = MedicalRecordUtils
				.getGlucoseUnitSetting(getActivity());
		// Defaults to the mg/dL label and switches to mmol/L only when the stored setting is
		// mmolL.
		mUnit.setText(R.string.mg_dl);
		if (unit == TDLinkEnum.GlucoseUnit.mmolL) {
			mUnit.setText(R.string.mmol_l);
		}
		// -1 keeps the scroll clamp active until smoothScrollTrendChart starts a programmatic
		// scroll.
		preSmoothX = -1;
		// The fixed Y axis takes its labels from the chart, so both show the same scale.
		mTrendChartYAxisView.setYLabels(mTrendChart.getYLabels());
		smoothScrollTrendChart();
		// Averages are recomputed from the database on every start, so new records appear when the
		// screen returns.
		initOverview();
	}

	/**
	 * 取得介面物件
	 * 
	 * @param view
	 *            介面物件
	 */
	private void findViews(View view) {
		mRlOverview = (RelativeLayout) view.findViewById(R.id.rl_overview);
		mTv7DaysAc = (TextView) view.findViewById(R.id.tv_7days_ac);
		mTv7DaysPc = (TextView) view.findViewById(R.id.tv_7days_pc);
		mTv7DaysGen = (TextView) view.findViewById(R.id.tv_7days_gen);
		mTv14DaysAc = (TextView) view.findViewById(R.id.tv_14days_ac);
		mTv14DaysPc = (TextView) view.findViewById(R.id.tv_14days_pc);
		mTv14DaysGen = (TextView) view.findViewById(R.id.tv_14days_gen);
		mTv30DaysAc = (TextView) view.findViewById(R.id.tv_30days_ac);
		mTv30DaysPc = (TextView) view.findViewById(R.id.tv_30days_pc);
		mTv30DaysGen = (TextView) view.findViewById(R.id.tv_30days_gen);
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mTrendChartScrollView = (HScrollView) view
				.findViewById(R.id.trend_chart_horizontal_scorll_view);
		mTrendChart = (TrendChartView) view.findViewById(R.id.trend_chart_view);
		mTrendChartYAxisView = (TrendChartYAxisView) view
				.findViewById(R.id.trend_chart_y_axix_view);
		mScaleDays = (RadioGroup) view.findViewById(R.id.scale_days);
		mUnit = (TextView) view.findViewById(R.id.tv_unit);
	}

	/**
	 * 设定介面物件事件
	 */
	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
		mScaleDays
				.setOnCheckedChangeListener(mScaleDaysOnCheckedChangeListener);
		mTrendChartScrollView.setScrollViewListener(this);
	}

	/**
	 * 调整trend chart位置
	 */
	private void smoothScrollTrendChart() {
		// Posting defers the work until the scroll view's queued messages run, so the chart's
		// scroll target is read at that later point, not inline.
		mTrendChartScrollView.post(new Runnable() {
			@Override
			public void run() {
				int xPoint = Math.round(mTrendChart.getScrollToX());
				// Any value other than -1 suspends the clamp. For example, a target of 1200 with a
				// page width of 400 stores 800.
				preSmoothX = xPoint - mTrendChart.getWidthInOnePage();
				mTrendChartScrollView.smoothScrollTo(xPoint, 0);
				// 500ms后恢复捲动位置限制
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						preSmoothX = -1;
					}
				}, 500);
			}
		});
	}

	/**
	 * 离开本页
	 * 
	 * @param state
	 * @param param
	 */
	public void onBackPressed(final TDLinkEnum.LeavePageState state,
			final Object param) {
		// Passing R.string.no means the Tab case takes the branch that pops the page and then
		// switches tab.
		afterShowAlertDialog(state, R.string.no, param);
	}

	/**
	 * 选择显示总览
	 * 
	 */
	public void selectOverView() {
		// Assumes the group's first child is the overview button. check() is skipped when it is
		// already selected, so the listener does not run again.
		RadioButton overView = (RadioButton) mScaleDays.getChildAt(0);
		if (!overView.isChecked()) {
			mScaleDays.check(R.id.overview);
		}
	}

	/**
	 * 初始化总览资料
	 * 
	 */
	private void initOverview() {
		// Reads the unit straight from preferences: a missing key gives mg/dL, and any stored
		// value other than "0" gives mmol/L.
		TDLinkEnum.GlucoseUnit unit = TDLinkEnum.GlucoseUnit.mgdL;
		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(),
				"GLUCOSE_UNIT")) {
			String strUnit = String.valueOf(SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"GLUCOSE_UNIT", ""));
			if (!"0".equals(strUnit)) {
				unit = TDLinkEnum.GlucoseUnit.mmolL;
			}
		}
		// The stored value is stringified and parsed, so only the text "true" (any case) enables
		// demo mode, and a missing key counts as false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"DEMO_MODE", false).toString());
		DbHelper helper = DbHelper.getDbHelper(getActivity());
		SQLiteDatabase db = helper.openDb();
		// One service serves all nine lookups, but each setDaysText call queries the whole slot
		// map again for its own date range.
		AnalysisService service = AnalysisService.newInstance(db, isDemo);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Seven, mTv7DaysAc,
				TDLinkEnum.SlotType.AC, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Seven, mTv7DaysPc,
				TDLinkEnum.SlotType.PC, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Seven, mTv7DaysGen,
				TDLinkEnum.SlotType.Gen, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Foruteen, mTv14DaysAc,
				TDLinkEnum.SlotType.AC, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Foruteen, mTv14DaysPc,
				TDLinkEnum.SlotType.PC, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Foruteen, mTv14DaysGen,
				TDLinkEnum.SlotType.Gen, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Thirdty, mTv30DaysAc,
				TDLinkEnum.SlotType.AC, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Thirdty, mTv30DaysPc,
				TDLinkEnum.SlotType.PC, service);
		setDaysText(isDemo, unit, TDLinkEnum.ScaleDay.Thirdty, mTv30DaysGen,
				TDLinkEnum.SlotType.Gen, service);
	}

	/**
	 * 设定各天数平均值
	 * 
	 * @param isDemo
	 * @param unit
	 * @param scaleDay
	 * @param tv
	 * @param type
	 * @param service
	 */
	private void setDaysText(boolean isDemo, TDLinkEnum.GlucoseUnit unit,
			TDLinkEnum.ScaleDay scaleDay, TextView tv, TDLinkEnum.SlotType type,
			AnalysisService service) {
		// The window includes today. Seven moves back 6 days, so an end date of the 10th gives a
		// start of the 4th, seven calendar days in all; 14 and 30 work the same way.
		Date endDate = DateUtils.getCurrentDateToDateObj();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		switch (scaleDay) {
		case Seven:
			calendar.add(Calendar.DAY_OF_MONTH, -6);
			break;
		case Foruteen:
			calendar.add(Calendar.DAY_OF_MONTH, -13);
			break;
		case Thirdty:
			calendar.add(Calendar.DAY_OF_MONTH, -29);
			break;
		}
		Date startDate = calendar.getTime();

		HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> map = service
				.findBGStatisticsChartInformation(startDate, endDate,
						getActivity(), isDemo);
		// A null map means no statistics, so the field shows the no-value text.
		if (map == null) {
			tv.setText(R.string.no_value);
		} else {
			// Assumes the map has an entry for every slot type; a missing one would make vo null.
			BGStatisticsChartVO vo = map.get(type);
			// With zero readings there is no average to show, so the no-value text is used
			// instead.
			if (vo.getTotalCount() == 0) {
				tv.setText(R.string.no_value);
			} else {
				// The average is formatted in the unit chosen in initOverview.
				tv.setText(MedicalRecordUtils.getGlucoseValue(vo.getAvg(), unit,
						this.getResources()));
			}
		}
	}

	/**
	 * 回上层页面
	 * 
	 * @param state
	 * @param clickedId
	 * @param param
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state,
			int clickedId, Object param) {
		switch (state) {
		case Back:
			// Pops the manager that holds the parent fragment, so the parent page itself is left.
			this.getParentFragment()
					.getFragmentManager().popBackStack();
			break;
		case Tab:
			MainActivity activity = (MainActivity) this.getActivity();
			TabHost tabHost = activity.getTabBar();
			if (tabHost != null) {
				// Cancel goes back to the analysis tab. Otherwise the page is popped and the tab
				// named by param.toString() is selected, so in this branch param must not be null.
				if (clickedId == R.string.cancel) {
					tabHost.setCurrentTabByTag("TAB_ANALYSIS");
				} else {
					// 返回上一页后切换至指定tab
					this.getParentFragment()
							.getFragmentManager().popBackStack();
					tabHost.setCurrentTabByTag(param.toString());
				}
			}
			break;
		}
	}

	@Override
	public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
		// Clamps only while attached, with the chart bound and no programmatic smooth scroll
		// running.
		if (this.getActivity() != null && preSmoothX == -1
				&& mTrendChart != null) {
			// -1 means no limit. Scrolling left of the limit is pushed back to it, so earlier
			// dates cannot be reached by dragging.
			int limitX = mTrendChart.getMinimizedDatePos();
			if (limitX != -1 && x < limitX) {
				mTrendChartScrollView.smoothScrollTo(limitX, 0);
			}
		}
	}

}
