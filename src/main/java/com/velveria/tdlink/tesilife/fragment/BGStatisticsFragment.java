/*
 * Shows blood glucose statistics for a 7, 14 or 30 day window that ends today. It gives reading
 * counts for the low, normal and high bands, an average in the chosen unit and a pie chart of the
 * bands, all filtered by measurement slot. onCreate opens the database and the analysis service,
 * and onCreateView wires the controls. A one-shot layout listener then waits for the pie view to
 * get a width before the first query and render. Each query fills mStatisticsMap for all slots, so
 * a slot change only re-renders while a day-scale change queries again.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.PieUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.PieDetailsItem;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BGStatisticsFragment extends Fragment {

    public static final String TAG = "BGStatisticsFragment";

    private ImageButton mBack;

    private RelativeLayout mRoot;

    private RadioGroup mScaleDays;

    /**
     * Holds the all and gen slot buttons; together with mBottomSlot it forms one slot choice, kept
     * exclusive by mSlotOnCheckedChangeListener clearing the other group.
     */
    private RadioGroup mTopSlot;

    /**
     * Holds the ac and pc slot buttons, the other half of the slot choice.
     */
    private RadioGroup mBottomSlot;

    private RadioButton mAll;

    private RadioButton mGen;

    private RadioButton mAc;

    private RadioButton mPc;

    private TextView mCount;

    private TextView mLowCount;

    private TextView mNormalCount;

    private TextView mHighCount;

    private TextView mAvg;

    private TextView mAvgUnit;

    private ImageView mPieChart;

    /**
     * Overlay shown only while the no-data drawable is displayed, and hidden once a real pie
     * bitmap is drawn.
     */
    private ImageView mPieChartMask;

    /**
     * Selected window length; starts at Seven in onCreate and is changed only by the day-scale
     * listener.
     */
    private TDLinkEnum.ScaleDay mScaleDay;

    /**
     * Slot whose statistics are shown; starts at All and picks one entry out of mStatisticsMap
     * when rendering.
     */
    private TDLinkEnum.SlotType mSlotType;

    /**
     * Unit for the average, worked out again from preferences on every render.
     */
    private TDLinkEnum.GlucoseUnit mBGUnit;

    /**
     * Per-slot statistics for the current window, replaced on each query; while it is null,
     * rendering shows the no-value state.
     */
    private HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> mStatisticsMap;

    /**
     * Pixel width of the pie view captured on the first usable layout; zero means that has not
     * happened yet, and the day-scale listener skips querying in that case.
     */
    private int mPieWidth;

    /**
     * Bitmap currently set on the pie view; it is recycled before each replacement and in
     * onDestroy, then set to null so it is never recycled twice.
     */
    private Bitmap mPieImage;

    /**
     * DB object
     */
    private SQLiteDatabase mDb;

    /**
     * Analysis service object
     */
    private AnalysisService mAnalysisService;

    /**
     * DbHelper object
     */
    private DbHelper mDbHelper;

    /**
     * Factory with no arguments; all state is set up in onCreate.
     */
    public static BGStatisticsFragment newInstance() {
        return new BGStatisticsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the database and builds the analysis service before any view exists, so the
        // listeners that query can rely on mAnalysisService.
        setInstance();

        mScaleDay = TDLinkEnum.ScaleDay.Seven;

        mSlotType = TDLinkEnum.SlotType.All;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.bg_statistics, container, false);

        findViews(view);

        setListeners();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the chart's pixel memory when the fragment is destroyed.
        if (mPieImage != null) {
            mPieImage.recycle();

            mPieImage = null;
        }
    }

    /**
     * Initialize UI element
     *
     * @param view View object
     */
    private void findViews(View view) {
        mBack = (ImageButton) view.findViewById(R.id.btn_back);

        mRoot = (RelativeLayout) view.findViewById(R.id.root);

        mScaleDays = (RadioGroup) view.findViewById(R.id.scale_days);

        mTopSlot = (RadioGroup) view.findViewById(R.id.rg_top_slot);

        mBottomSlot = (RadioGroup) view.findViewById(R.id.rg_bottom_slot);

        mAll = (RadioButton) view.findViewById(R.id.all);

        mGen = (RadioButton) view.findViewById(R.id.gen);

        mAc = (RadioButton) view.findViewById(R.id.ac);

        mPc = (RadioButton) view.findViewById(R.id.pc);

        mCount = (TextView) view.findViewById(R.id.count);

        mLowCount = (TextView) view.findViewById(R.id.low);

        mNormalCount = (TextView) view.findViewById(R.id.normal);

        mHighCount = (TextView) view.findViewById(R.id.high);

        mAvg = (TextView) view.findViewById(R.id.avg);

        mAvgUnit = (TextView) view.findViewById(R.id.avg_unit);

        mPieChart = (ImageView) view.findViewById(R.id.img_total_goal_background_down);

        mPieChartMask = (ImageView) view.findViewById(R.id.img_total_goal_pie_chart_mask);
    }

    /**
     * Sets listeners for UI element
     */
    private void setListeners() {
        mBack.setOnClickListener(mBackOnClickListener);

        // The layout listener stays registered until the pie view reports a positive width, and
        // removes itself after the first load.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        mScaleDays.setOnCheckedChangeListener(mScaleDaysOnCheckedChangeListener);

        mAll.setOnCheckedChangeListener(mSlotOnCheckedChangeListener);

        mGen.setOnCheckedChangeListener(mSlotOnCheckedChangeListener);

        mAc.setOnCheckedChangeListener(mSlotOnCheckedChangeListener);

        mPc.setOnCheckedChangeListener(mSlotOnCheckedChangeListener);
    }

    /**
     * Sets instance
     */
    private void setInstance() {
        // The stored flag is turned into a string and parsed, so only a value reading true in any
        // letter case enables demo mode; the default is false.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

        mDbHelper = DbHelper.getDbHelper(getActivity());

        mDb = mDbHelper.openDb();

        // The service gets the open database and the demo flag; findStatisticsInformation uses it
        // for every query.
        mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
    }

    /**
     * Finds statistics information
     */
    private void findStatisticsInformation() {
        Date endDate = DateUtils.getCurrentDateToDateObj();

        Date startDate;

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(endDate);

        // Goes back one day less than the window length so the range includes today: for Seven, an
        // end date on the 10th goes back 6 days to the 4th, covering the seven days 4 through 10.
        // An unmatched value leaves the start equal to the end.
        switch (mScaleDay) {
            case Seven:
                calendar.add(Calendar.DATE, (0 - (7 - 1)));

                break;

            case Foruteen:
                calendar.add(Calendar.DATE, (0 - (14 - 1)));

                break;

            case Thirdty:
                calendar.add(Calendar.DATE, (0 - (30 - 1)));

                break;
        }

        startDate = calendar.getTime();


        // Any earlier map is emptied, then whatever the service returns, null included, becomes
        // the new map; rendering treats a null map as no data.
        if (mStatisticsMap == null) {
            mStatisticsMap = new HashMap<>();
        } else {
            mStatisticsMap.clear();
        }

        // The demo flag is read again here and passed to the service along with the range and the
        // activity.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

        mStatisticsMap = mAnalysisService.findBGStatisticsChartInformation(startDate, endDate, getActivity(), isDemo);
    }

    /**
     * Initializes statistics information
     */
    private void initStatisticsInformation() {
        // Defaults to mg/dL; switches to mmol/L only when the GLUCOSE_UNIT key exists and its
        // value, as a string, is anything other than "0".
        mBGUnit = TDLinkEnum.GlucoseUnit.mgdL;

        mAvgUnit.setText(getString(R.string.mg_dl));

        if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), "GLUCOSE_UNIT")) {
            String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GLUCOSE_UNIT", ""));

            if (!"0".equals(strUnit)) {
                mBGUnit = TDLinkEnum.GlucoseUnit.mmolL;

                mAvgUnit.setText(getString(R.string.mmol_l));
            }
        }


        // With a map present, the current slot's entry decides between the data view and the
        // no-value view.
        if (mStatisticsMap != null) {
            BGStatisticsChartVO bgStatisticsChartVO = null;

            switch (mSlotType) {
                case All:
                    bgStatisticsChartVO = mStatisticsMap.get(TDLinkEnum.SlotType.All);

                    break;

                case Gen:
                    bgStatisticsChartVO = mStatisticsMap.get(TDLinkEnum.SlotType.Gen);

                    break;

                case AC:
                    bgStatisticsChartVO = mStatisticsMap.get(TDLinkEnum.SlotType.AC);

                    break;

                case PC:
                    bgStatisticsChartVO = mStatisticsMap.get(TDLinkEnum.SlotType.PC);

                    break;
            }

            // A zero total means no readings for this slot and window, so the no-value branch is
            // taken instead of drawing an empty pie.
            if (bgStatisticsChartVO.getTotalCount() != 0) {
                mCount.setText(MathUtils.convertValueToString(bgStatisticsChartVO.getTotalCount(), "###"));

                mLowCount.setText(MathUtils.convertValueToString(bgStatisticsChartVO.getLowCount(), "###"));

                mNormalCount.setText(MathUtils.convertValueToString(bgStatisticsChartVO.getNormalCount(), "###"));

                mHighCount.setText(MathUtils.convertValueToString(bgStatisticsChartVO.getHighCount(), "###"));

                // The average is formatted by MedicalRecordUtils in the unit chosen above.
                mAvg.setText(MedicalRecordUtils.getGlucoseValue(bgStatisticsChartVO.getAvg(), mBGUnit, getResources()));


                List<PieDetailsItem> pieItems = new ArrayList<>(0);

                // Builds three slices in a fixed order (normal, low, then high), each with its
                // count, its statistics color and a plain-string label.
                for (int i = 0; i < 3; i++) {
                    PieDetailsItem item = new PieDetailsItem();

                    switch (i) {
                        case 0:
                            item.count = bgStatisticsChartVO.getNormalCount();

                            item.color = getResources().getColor(R.color.statistics_normal_text_color);

                            item.label = "normal";

                            break;

                        case 1:
                            item.count = bgStatisticsChartVO.getLowCount();

                            item.color = getResources().getColor(R.color.statistics_low_text_color);

                            item.label = "low";

                            break;

                        case 2:
                            item.count = bgStatisticsChartVO.getHighCount();

                            item.color = getResources().getColor(R.color.statistics_high_text_color);

                            item.label = "high";

                            break;
                    }

                    pieItems.add(item);
                }

                int pieWidth = mPieWidth;

                // The old bitmap is recycled before a new one is drawn, so only one chart bitmap
                // is held at a time.
                if (mPieImage != null) {
                    mPieImage.recycle();

                    mPieImage = null;
                }

                // Draws at the measured width with the total count as the whole; for example, 10
                // readings with 6 normal, 3 low and 1 high pass slices of 6, 3 and 1 against a
                // total of 10.
                mPieImage = PieUtils.drawPie(getActivity(), pieWidth, pieItems, bgStatisticsChartVO.getTotalCount(), true, true);

                mPieChart.setImageBitmap(mPieImage);

                // Hides the mask once a real chart is shown.
                mPieChartMask.setVisibility(View.INVISIBLE);
            } else {

                mCount.setText(R.string.no_value);

                mLowCount.setText(R.string.no_value);

                mNormalCount.setText(R.string.no_value);

                mHighCount.setText(R.string.no_value);

                mAvg.setText(R.string.no_value);

                int width = mPieWidth;

                // The drawn bitmap is released because the view is switched to the static
                // drawable.
                if (mPieImage != null) {
                    mPieImage.recycle();

                    mPieImage = null;
                }

                mPieChart.setImageResource(R.drawable.bg_sys_block3);

                mPieChartMask.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Without any map the same no-value state is shown; no bitmap is recycled on this
            // path.
            mCount.setText(R.string.no_value);

            mLowCount.setText(R.string.no_value);

            mNormalCount.setText(R.string.no_value);

            mHighCount.setText(R.string.no_value);

            mAvg.setText(R.string.no_value);

            mPieChart.setImageResource(R.drawable.bg_sys_block3);

            mPieChartMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles leaving the page
     *
     * @param state indicator used to leave page
     * @param param parameter
     */
    public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
        // Passes R.string.no as the button id, which is never R.string.cancel, so a Tab leave
        // always pops the stack and switches to the requested tab.
        int message = R.string.no;

        afterShowAlertDialog(state, message, param);
    }

    /**
     * Configs the function to be executed after showing alert dialog
     *
     * @param state       indicator used to leave page
     * @param clickedId   button id. (Cancel or Confirm)
     * @param tabTag tab tag
     */
    private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object tabTag) {
        MainActivity activity = null;

        TabHost tabHost = null;

        // Back pops the back stack of the manager that holds the parent fragment. Tab uses the
        // tag's toString, so it needs a non-null tag, and it does nothing when there is no tab
        // bar.
        switch (state) {
            case Back:
                getParentFragment().getFragmentManager().popBackStack();

                break;

            case Tab:
                activity = (MainActivity) getActivity();

                tabHost = activity.getTabBar();

                if (tabHost != null) {
                    if (clickedId == R.string.cancel) {
                        // Cancel keeps the user on the analysis tab.
                        tabHost.setCurrentTabByTag("TAB_ANALYSIS");
                    } else {
                        // Otherwise the parent's stack is popped first and then the requested tab
                        // is selected.
                        getParentFragment().getFragmentManager().popBackStack();

                        tabHost.setCurrentTabByTag(tabTag.toString());
                    }
                }

                break;
        }
    }

    /**
     * Back button click listener
     */
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back button leaves with no tab parameter.
            onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };

    /**
     * Loads the statistics once the pie chart has been laid out and its width is known
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Runs on every layout pass until the pie view has a positive width, which the chart
            // needs for drawing.
            if (mPieChart != null) {
                if (mPieChart.getWidth() > 0) {
                    mPieWidth = mPieChart.getWidth();

                    findStatisticsInformation();

                    initStatisticsInformation();

                    // Removed after the first successful load so later layouts do not query again.
                    ViewTreeObserver obs = mRoot.getViewTreeObserver();

                    obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);

                    // Checking overview fires the day-scale listener, which switches the parent to
                    // the trend page and then resets the scale to seven days.
                    mScaleDays.check(R.id.overview);
                }
            }
        }
    };

    /**
     * Listener for the scale days radio group
     */
    private RadioGroup.OnCheckedChangeListener mScaleDaysOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Overview acts as a command rather than a scale: it does not change mScaleDay itself.
            if (checkedId == R.id.overview) {
                // Switch to the trend page and reset this page to seven days
                BGAnalysisPager parent = (BGAnalysisPager) getParentFragment();

                parent.selectTrendFrag();

                // The re-check is posted to the main thread's queue so it runs after this callback
                // returns; it then comes back into this listener as seven_days, setting Seven and
                // querying again.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mScaleDays.check(R.id.seven_days);
                    }
                });
            } else {
                switch (checkedId) {
                    case R.id.seven_days:
                        mScaleDay = TDLinkEnum.ScaleDay.Seven;

                        break;

                    case R.id.fourteenn_days:
                        mScaleDay = TDLinkEnum.ScaleDay.Foruteen;

                        break;

                    case R.id.thirty_days:
                        mScaleDay = TDLinkEnum.ScaleDay.Thirdty;

                        break;
                }

                // Before the first layout there is no width to draw with, so the choice is only
                // stored and the method returns early, and the layout listener loads the data
                // later. The text colors below are not updated in that case.
                if (mPieWidth == 0) {
                    return;
                }

                findStatisticsInformation();

                initStatisticsInformation();
            }

            // Every child of the group is cast to RadioButton, so the group must hold only radio
            // buttons; the checked one turns white and the rest gray.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);

                btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    /**
     * Listener for the slot radio buttons
     */
    private CompoundButton.OnCheckedChangeListener mSlotOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Fires both when a button becomes checked and when it becomes unchecked.
            int checkedId = buttonView.getId();

            // Checking into one group clears the other, so a single slot is selected across both
            // groups; that clear fires this listener again with isChecked false for the button
            // losing its check.
            switch (checkedId) {
                case R.id.all:
                    mBottomSlot.clearCheck();

                    break;

                case R.id.gen:
                    mBottomSlot.clearCheck();

                    break;

                case R.id.ac:
                    mTopSlot.clearCheck();

                    break;

                case R.id.pc:
                    mTopSlot.clearCheck();

                    break;
            }


            // Only a newly checked button changes the slot and re-renders; rendering reuses the
            // cached map, so no query runs.
            if (isChecked) {

                switch (checkedId) {
                    case R.id.all:
                        mSlotType = TDLinkEnum.SlotType.All;

                        break;

                    case R.id.gen:
                        mSlotType = TDLinkEnum.SlotType.Gen;

                        break;

                    case R.id.ac:
                        mSlotType = TDLinkEnum.SlotType.AC;

                        break;

                    case R.id.pc:
                        mSlotType = TDLinkEnum.SlotType.PC;

                        break;
                }

                buttonView.setTextColor(Color.WHITE);

                initStatisticsInformation();
            } else {
                // A button losing its check goes back to the group's normal text color.
                buttonView.setTextColor(getResources().getColor(R.color.statistics_radio_group_text_color));
            }
        }
    };
}
