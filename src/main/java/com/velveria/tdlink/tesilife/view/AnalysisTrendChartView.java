/*
 * Draws a wide, scrollable trend chart of stored measurements over one of five spans chosen by
 * mScaleDay. mType picks what is shown: blood glucose, split into general, AC and PC slots, or one
 * of five other measurement types. Construction reads style attributes and loads every record from
 * the 90-day span start to the end calendar once through AnalysisService. It then filters those
 * records into per-type, per-span lists, derives Y-axis labels from the largest values, builds
 * paints and adds six child views. Each onSizeChanged recomputes the geometry, maps days to X
 * positions, clears and recomputes point positions, picks a scroll target and lays the children
 * out. The children hold no data of their own: their onDraw reads the outer view's lists and
 * paints, so any change to mType or mScaleDay must be followed by that recomputation and a redraw.
 */
package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkConst;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;
import com.velveria.tdlink.tesilife.vo.TrendChartVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most state is kept in parallel families of lists. Each chart type (glucose, KT, HB, LACTATE, UA,
 * CHOL) has a records list, a line-point list, a measure-point list and a date list, each holding
 * SCALE_DAY_COUNT inner lists indexed by mScaleDay. Glucose alone also has separate AC and PC line
 * lists, so a new type has to be added to every switch on mType.
 */
public class AnalysisTrendChartView extends ViewGroup {
	private static final String TAG = AnalysisTrendChartView.class.getSimpleName();

	/**
	 * Number of selectable spans (7, 14, 30, 60 and 90 days); every per-span list is built with
	 * this many entries, so mScaleDay must stay between 0 and 4.
	 */
	private final int SCALE_DAY_COUNT = 5;

	// X position to scroll to
	private float mScrollToX;
	private Paint mACLinePaint;
	/**
	 * Line vertices of AC-slot glucose records for each span, in the outer view's coordinates;
	 * filled only while mType is 0.
	 */
	private List<List<PointF>> mAcPointsList;
	private int mAcTrendColor;
	private float mAcTrendLineWidth;
	private AnalysisService mAnalysisService;
	private float mBottomYLineMarginBottom;
	private float mBottomYLineYAxis;
	/**
	 * Optional per-span date the scroll should centre on; while the list is null the scroll target
	 * comes from the newest record instead.
	 */
	private List<Date> mCenterDateList;
	/**
	 * Day to X pixel of that day on the axis, rebuilt by setChartDateXAsisMap on every size change
	 * and handed out by getChartDateXAxisMap; it stays null until the first size change.
	 */
	private Map<Date,Float> mChartDateXPosMap;
	private List<List<PointF>> mCholMeasurePointsList;
	private List<List<PointF>> mCholPointsList;
	private List<List<Date>> mCholRecordDatesList;
	private List<List<TrendChartVO>> mCholRecordsList;
	private String[] mCholYLabels;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private Calendar mEndCalendar;
	private float mFirstLabelXAxis;
	private float mGenPointRadius;
	private Paint mGenLinePaint;
	private List<List<PointF>> mGenPointsList;
	private int mGenTrendColor;
	private float mGenTrendLineWidth;
	private int mGridInnerLineAlpha;
	private Paint mGridInnerLinePaint;
	private float mGridInnerLineWidth;
	private int mGridLineColor;
	private Paint mGridLinePaint;
	private float mGridLineWidth;
	private List<List<PointF>> mHbMeasurePointsList;
	private List<List<PointF>> mHbPointsList;
	private List<List<Date>> mHbRecordDatesList;
	private List<List<TrendChartVO>> mHbRecordsList;
	private String[] mHbYLabels;
	private int mIntervalDays;
	private List<List<PointF>> mKtMeasurePointsList;
	private List<List<PointF>> mKtPointsList;
	private List<List<Date>> mKtRecordDatesList;
	private List<List<TrendChartVO>> mKtRecordsList;
	private String[] mKtYLabels;
	private List<List<PointF>> mLactateMeasurePointsList;
	private List<List<PointF>> mLactatePointsList;
	private List<List<Date>> mLactateRecordDatesList;
	private List<List<TrendChartVO>> mLactateRecordsList;
	private String[] mLactateYLabels;
	private float mLastLabelXAxis;
	/**
	 * Value at the top Y line, parsed from the first label of the current type; larger values are
	 * clamped to it when plotted.
	 */
	private float mMaxMeasureValue;
	private Paint mMeasurePointPaint;
	/**
	 * Positions of every plotted glucose record for each span, whatever its slot;
	 * setTrendChartSubViewLayout sizes the point view from it.
	 */
	private List<List<PointF>> mMeasurePointsList;
	/**
	 * Pixels per unit of measured value: the distance between the Y lines divided by
	 * mMaxMeasureValue.
	 */
	private float mMeasureValueInterval;
	private Paint mPcLinePaint;
	private List<List<PointF>> mPcPointsList;
	private int mPcTrendColor;
	private float mPcTrendLineWidth;
	/**
	 * Measure dates of the glucose records that got a point, per span; sorted in place when the
	 * scroll target is sought.
	 */
	private List<List<Date>> mRecordDatesList;
	/**
	 * Glucose records per span, each wrapped in its own TrendChartVO that carries its plotted
	 * position.
	 */
	private List<List<TrendChartVO>> mRecordsList;
	/**
	 * Index of the selected span: 0 is 7 days, 1 is 14, 2 is 30, 3 is 60 and 4 is 90.
	 */
	private int mScaleDay;
	private int mTargetRangeColor;
	private int mTargetRangeHigh;
	private int mTargetRangeLow;
	private int mTextColor;
	private float mTextPaddingBottom;
	private Paint mTextPaint;
	private float mTextSize;
	private float mTopYLineMarginTop;
	private float mTopYLineYAxis;
	private GridLineView mGridLineView;
	private TargetRangeView mTargetRangeView;
	private TrendLineView mAcTrendLineView;
	private TrendLineView mPcTrendLineView;
	private TrendLineView mGenTrendLineView;
	private TrendPointView mTrendPointView;
	private List<List<PointF>> mUaPointsList;
	private List<List<Date>> mUaRecordDatesList;
	private List<List<TrendChartVO>> mUaRecordsList;
	private String[] mUaYLabels;
	private List<List<PointF>> mUaMeasurePointsList;
	private String[] mYLabels;
	/**
	 * Chart type: 0 glucose, 1 KT, 2 HB, 3 LACTATE, 4 UA, 5 CHOL. Switches on it fall back to the
	 * glucose lists for other values, while the checks for 0 do not.
	 */
	private int mType;
	/**
	 * Pixel widths of one day, one minute and one inner grid step, all derived from mXGridInterval
	 * in setTimeUnitInterval.
	 */
	private float mDayInterval;
	private float mMinuteInterval;
	private float mUnitDayInterval;
	/**
	 * Width of one labelled X grid, one seventh of mWidthInOnePage, so a page shows seven labels.
	 */
	private float mXGridInterval;
	private float mXLabelYAxis;
	private float mYGridInterval;
	/**
	 * Start of each span: mEndCalendar moved back 7, 14, 30, 60 or 90 days; the last entry bounds
	 * the record query.
	 */
	private List<Calendar> mStartCalendarList;
	private boolean isInit = false;
	/**
	 * Usable width of one screen page, set as a side effect of getSuggestedMinimumWidth; zero
	 * until that has run.
	 */
	private int mWidthInOnePage;
	
	public AnalysisTrendChartView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// initAttrs must come before init, because init's paint setup reads the colours, widths
		// and sizes that initAttrs stores.
		this.initAttrs(context, attrs);
		this.init();
	}

	public AnalysisTrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initAttrs(context, attrs);
		this.init();
	}

	public AnalysisTrendChartView(Context context) {
		super(context);
		// Without attributes every attribute takes its default, as in the layout constructors.
		this.initAttrs(context, null);
		this.init();
	}
	
	/**
	 * Returns the live map, not a copy; it is cleared and refilled on each size change.
	 */
	public Map<Date,Float> getChartDateXAxisMap() {
		return mChartDateXPosMap;
	}
	
	/**
	 * Always the glucose records of the current span, whatever mType is; in edit mode only span 0
	 * holds a list.
	 */
	public List<TrendChartVO> getRecords() {
		return this.mRecordsList.get(this.mScaleDay);
	}
	
	/**
	 * Set during onSizeChanged by findTheLeastRecordDateXAxis, so it is only meaningful after a
	 * size change.
	 */
	public float getScrollToX() {
		return mScrollToX;
	}
	
	public int getWidthInOnePage() {
		return this.mWidthInOnePage;
	}
	
	/**
	 * Apply the suggested width as the layout width of the view
	 * 
	 */
	public void requestNewTrendChartLayout() {
		// Width is the padding plus getSuggestedMinimumWidth, which depends on mScaleDay and also
		// refreshes mWidthInOnePage; height stays as it is. Pairing this with setScaleDay gives
		// the new span its width, and setLayoutParams requests a new layout pass.
		int w = getPaddingLeft() + getPaddingRight()
				+ this.getSuggestedMinimumWidth();
		int h = getHeight();
		LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		super.setLayoutParams(layoutParams);
	}

	/**
	 * Get Y axis legend list
	 * @return
	 */
	private String[] getYAxisList() {
		// Picks the glucose label row. It finds the largest BG value between 20 and 600 among the
		// records findGlucoseMedicalRecords returns for null start and end dates. It then takes
		// the first row of TDLinkConst.TrendChartYAxis whose top label leaves at least 20 units
		// above that maximum. Row 0 is the result when no record qualifies or no row fits.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
		        "DEMO_MODE", Boolean.valueOf(false)).toString());
		List<MedicalRecordVO> vos = this.mAnalysisService.findGlucoseMedicalRecords(null, 
		        null, isDemo);
		String[] rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), 
		        TDLinkConst.TrendChartYAxis.get(0).length);
		BGRecordVO maxVO = null;
		if(vos != null && vos.size() > 0) {
			for(int i=0; i<vos.size(); i++) {
				MedicalRecordVO vo = vos.get(i);
				MeasurementType type;
				if(vo instanceof BGRecordVO) {
					type = ((BGRecordVO) vo).getMeasurementType();
				} else {
					// Any record that is not a BGRecordVO is taken to be an ExtraBGRecordVO; any
					// other class would fail this cast.
					type = ((ExtraBGRecordVO) vo).getMeasurementType();
				}
			    //Skip out-of-range glucose values
				if(type == MeasurementType.BG && 
				        !(((BGRecordVO) vo).getGlucose() < 20.0) && 
				        !(((BGRecordVO) vo).getGlucose() > 600.0)) {
        			// On equal values the earlier record is kept, since only a strictly larger
        			// glucose replaces maxVO.
        			if(maxVO == null) {
        				maxVO = (BGRecordVO) vo;
        			} else if(maxVO.getGlucose() < ((BGRecordVO) vo).getGlucose()) {
        				maxVO = (BGRecordVO) vo;
        			}
				}
			}
		}
		if(maxVO != null) {
			for(String[] list : TDLinkConst.TrendChartYAxis) {
				// Rows are tried in list order and the first fit wins. For example, with a top
				// label of "300" a maximum of 280 fits (280 <= 300 - 20), but 281 moves on to the
				// next row. Each row's first entry must parse as an integer.
				if(maxVO.getGlucose() <= Integer.valueOf(list[0])-20) {
					rtn_array = Arrays.copyOf(list, list.length);
					break;
				}
			}
		} else {
			rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), 
			        TDLinkConst.TrendChartYAxis.get(0).length);
		}
		return rtn_array;
	}
	
	/**
	 * Set other type chart Y axis label text
	 * @param inType
	 * @return
	 */
	private String[] getOtherYAxisList(int inType) {
		// Builds the Y labels for one non-glucose type, with inType 1 to 5 numbered as in mType.
		// It finds the record of that type with the largest value, converting ketone values first
		// and limiting them to 0.1–8.0. It then spreads ten labels from 1.35 times that maximum
		// down to 0. With no matching record it returns the fixed TDLinkConst row for the type.
		// inType must be 1 to 5: any other value leaves type null, and the closing switch on it
		// throws.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
		        "DEMO_MODE", Boolean.valueOf(false)).toString());
		List<MedicalRecordVO> vos = this.mAnalysisService.findGlucoseMedicalRecords(null, 
		        null, isDemo);
		MeasurementType type = null;
		switch(inType){
		case 1:
			type = MeasurementType.KT;
			break;
		case 2:
			type = MeasurementType.HB;
			break;
		case 3:
			type = MeasurementType.LACTATE;
			break;
		case 4:
			type = MeasurementType.UA;
			break;
		case 5:
			type = MeasurementType.CHOL;
			break;
		}
		ExtraBGRecordVO maxVO = null;
		double maxValue = 0;
		if(type != null && vos != null && vos.size() > 0) {
			for(int i=0; i<vos.size(); i++) {
				MedicalRecordVO vo = vos.get(i);
				// Glucose records never count toward these labels.
				if(vo instanceof BGRecordVO) {
					continue;
				}
				MeasurementType voType = ((ExtraBGRecordVO) vo).getMeasurementType();
				if(voType != type) {
					continue;
				}
				double voValue = ((ExtraBGRecordVO) vo).getValue();
				double value = 0;
				switch(type) {
				case HB:
				case LACTATE:
				case UA:
				case CHOL:
					value = voValue;
					if(maxVO != null) {
						maxValue = maxVO.getValue();
					}
					break;
				case KT:
					value = MedicalRecordUtils.convertKetoneMgdlToMmol(voValue);
				    if((value < 0.1f) ||
				            (value > 8.0)) {
				        // Skip out-of-range ketone values
				        continue;
				    }
					if(maxVO != null) {
						maxValue = MedicalRecordUtils.convertKetoneMgdlToMmol(maxVO.getValue());
					}
					break;
				}
				if(maxVO == null) {
					maxVO = (ExtraBGRecordVO) vo;
				} else if(maxValue < value) {
					maxVO = (ExtraBGRecordVO) vo;
				}
			}
		}

		String[] rtn_array = null;
		// Inside the loop maxValue may still hold an earlier maximum, so it is taken from maxVO
		// here. Ketone values are kept in mmol, as in the loop.
		if(maxVO != null && type != MeasurementType.KT) {
			maxValue = maxVO.getValue();
		}
		if(maxVO != null && type == MeasurementType.KT) {
			maxValue = MedicalRecordUtils.convertKetoneMgdlToMmol(maxVO.getValue());
		}
		if(maxVO != null) {
			rtn_array = new String[10];
			// Ten steps, each a tenth of 1.5 times the maximum, fill the array from the bottom:
			// index 9 gets 0 and index 0 gets nine steps. Example: a maximum of 10 gives steps of
			// 1.5 and labels "13.5", "12.0" … "0.0". CHOL labels use String.valueOf, the others
			// one decimal via "#0.0".
			float diff = (float) maxValue * 1.5f / 10;
			for(int i=0; i<10; i++) {
				float value = diff * i;
				if(type == MeasurementType.CHOL) {
					rtn_array[10-i-1] = String.valueOf(value);
				} else {
					rtn_array[10-i-1] = MathUtils.convertValueToString(value, "#0.0");
				}
			}
		} else {
			switch(type) {
			case HB:
				// Returns the shared constant array itself, not a copy.
				rtn_array = TDLinkConst.HbYAxis;
				break;
			case KT:
				rtn_array = TDLinkConst.KtYAxis;
				break;
			case LACTATE:
				rtn_array = TDLinkConst.LactateYAxis;
				break;
			case UA:
				rtn_array = TDLinkConst.UaYAxis;
				break;
			case CHOL:
				rtn_array = TDLinkConst.CholYAxis;
				break;
			}
		}
		return rtn_array;
	}

	/**
	 * Get Y axis label text
	 *
	 */
	public String[] getYLabels() {
		// The label rows are computed once in init and not refreshed afterwards; unknown types get
		// the glucose row.
		switch(this.mType) {
		case 0:
			return this.mYLabels;
		case 1:
			return this.mKtYLabels;
		case 2:
			return this.mHbYLabels;
		case 3:
			return this.mLactateYLabels;
		case 4:
			return this.mUaYLabels;
		case 5:
			return this.mCholYLabels;
		default:
			return this.mYLabels;
		}
	}
	
	/**
	 * 
	 * Paint path
	 * @param canvas
	 * @param adjustX
	 * @param adjustY
	 * @param points
	 * @param bloodGlucoseType
	 */
	private void drawTrendLinePath(Canvas canvas,int adjustX, int adjustY, List<PointF> points, PCLinkLibraryEnum.BloodGlucoseType bloodGlucoseType) {
		// Connects consecutive points in list order, point i to point i+1, so a list with fewer
		// than two points draws nothing. Points are stored in the outer view's coordinates;
		// adjustX and adjustY, the child view's left and top, shift them into the child's canvas.
		// Glucose lines take the paint of their slot, and every other type uses the general paint.
		float startX;
		float startY;
		float stopX;
		float stopY;
		// Index of the last point that still has a successor.
		int finalPointIndex = points.size() - 2;
		int pointSize = points.size();
		PointF pointF;
		PointF endPointF;
		
		for (int i = 0; i < pointSize; i++) {
			pointF = points.get(i);
			if(pointSize >= 2){ 
				if(i <= finalPointIndex) {
					startX = pointF.x - adjustX;
					startY = pointF.y - adjustY;
					endPointF = points.get(i + 1);
					stopX = endPointF.x - adjustX;
					stopY = endPointF.y - adjustY;
					if ((this.mType == 0)) {
						switch (bloodGlucoseType) {
						case General:
							canvas.drawLine(startX, startY, stopX, stopY, this.mGenLinePaint);
							break;
						case AC:
							canvas.drawLine(startX, startY, stopX, stopY, this.mACLinePaint);
							break;
						case PC:
							canvas.drawLine(startX, startY, stopX, stopY, this.mPcLinePaint);
							break;
						default:
							break;
						}
					} else {
						canvas.drawLine(startX, startY, stopX, stopY, this.mGenLinePaint);
					}
				}
			}
		}
	}
	
	/**
	 * Set scale day
	 * @param scaleDay
	 */
	public void setScaleDay(int scaleDay) {
		// Only switches the span index and the days per X label. Point positions, the day map and
		// the child layout for the new span are computed on the next onSizeChanged.
		this.mScaleDay = scaleDay;
		this.setXLabelIntervaleDays();
	}
	
	/**
	 * Set chart type
	 * @param type
	 */
	public void setType(int type) {
		// Setting the same type does nothing. Otherwise onSizeChanged is called directly with the
		// current size as both new and old, because the size does not change and so no callback
		// would come. Each child is then invalidated so it redraws from the new lists. The type is
		// not written back to the ANALYSIS_TYPE preference here.
		if (this.mType != type) {
			this.mType = type;
			this.setXLabelIntervaleDays();
			this.onSizeChanged(this.getWidth(), this.getHeight(), 
			        this.getWidth(), this.getHeight());
			this.mGridLineView.invalidate();
			this.mTargetRangeView.invalidate();
			this.mAcTrendLineView.invalidate();
			this.mPcTrendLineView.invalidate();
			this.mGenTrendLineView.invalidate();
			this.mTrendPointView.invalidate();
		}
	}

	/**
	 * Position of the minimized date
	 */
	public int getMinimizedDatePos() {
		// When the view's left edge is 0, returns the X of the point 90 days before
		// mLastLabelXAxis. interval / 2 times mUnitDayInterval is exactly half an X grid, because
		// every inner interval count is even; for span 0 that is 2 steps of a quarter grid.
		// Example: width 9100, mXGridInterval 100 and span 0 (mDayInterval 100) give 9100 - (9000
		// + 50) = 50.
		int interval = this.getInnerInterval();
		int x = (int) (this.mDayInterval * 90 + interval / 2 * this.mUnitDayInterval);
		return this.getWidth() - x;
	}

	/**
	 * Find the location of the latest records date
	 */
	private void findTheLeastRecordDateXAxis() {
		// Sets mScrollToX, the left edge to scroll to. If the span has a stored centre date on the
		// chart, that date is placed 3.5 grids from the left edge of a page. Otherwise the day
		// after the newest plotted record of the current type is placed 6.5 of the 7 grids in,
		// near the right edge. With no record, or no map entry for that day, it scrolls to the
		// full width, the right end. If the centre-date list exists but holds null for this span,
		// mScrollToX keeps its previous value.
		boolean needFindLeastRecordDateXAxis = false;
		if(mCenterDateList != null) {
			Date centerDate = this.mCenterDateList.get(this.mScaleDay);
			if(centerDate != null) {
				Float chartDateXAxis = this.mChartDateXPosMap.get(centerDate);
				if(chartDateXAxis != null) {
					mScrollToX = chartDateXAxis - Math.round(this.mXGridInterval*3.5f);
				} else {
					needFindLeastRecordDateXAxis = true;
					// A centre date that is not on the chart is dropped for every span by
					// refilling the list with nulls.
					this.mCenterDateList = new ArrayList<Date>();
					for(int i=0; i<SCALE_DAY_COUNT; i++) {
						this.mCenterDateList.add(null);
					}
				}
			}
		} else {
			needFindLeastRecordDateXAxis = true;
		}
		
		if(needFindLeastRecordDateXAxis == true) {
			List<Date> recordDates = null;
			switch(mType) {
			case 1:
				recordDates = mKtRecordDatesList.get(mScaleDay);
				break;
			case 2:
				recordDates = mHbRecordDatesList.get(mScaleDay);
				break;
			case 3:
				recordDates = mLactateRecordDatesList.get(mScaleDay);
				break;
			case 4:
				recordDates = mUaRecordDatesList.get(mScaleDay);
				break;
			case 5:
				recordDates = mCholRecordDatesList.get(mScaleDay);
				break;
			default:
				recordDates = mRecordDatesList.get(mScaleDay);
				break;
			}
			
			// Sorts the stored date list in place, oldest first, so its last element is the newest
			// record.
			Collections.sort(recordDates, new Comparator<Date>() {
				@Override
				public int compare(Date date1, Date date2) {
					return date1.compareTo(date2);
				}
			});
			Date scrollToDate = null;
			if(recordDates.size() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(recordDates.get(recordDates.size()-1));
				// The day after the latest record is moved to its day start before the map lookup.
				// The map keys are day starts too, so the lookup misses only for a day off the chart;
				// then the scroll falls back to the view width.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				scrollToDate = DateUtils.getDayBeginToDateObj(calendar.getTime());
				Float chartDateXAxis = this.mChartDateXPosMap.get(scrollToDate);
				if(chartDateXAxis != null) {
					// Example: mXGridInterval 100 and a map X of 5000 give a scroll of 5000 - 650
					// = 4350, leaving that day half a grid inside the right edge of a 700-pixel
					// page.
					mScrollToX = chartDateXAxis - Math.round(this.mXGridInterval*6.5);
				} else {
					mScrollToX = this.getWidth();
				}
			} else {
				mScrollToX = this.getWidth();
			}
		}
	}
	
	/**
	 * Bring the measured values converted to data source
	 * 
	 * @param inType
	 * @param medicalVos
	 */
	private List<List<TrendChartVO>> findTrendChartDataSource(int inType, List<MedicalRecordVO> medicalVos) {
		// Turns the loaded records into SCALE_DAY_COUNT lists for one type, with inType numbered
		// as in mType. Each list receives a fresh TrendChartVO for every record of that type whose
		// value passes the range check. So every span holds the same records but its own position
		// objects. Records are not limited to the span's dates here; setMeasureData drops points
		// that fall outside the view.
		List<List<TrendChartVO>> vosList;
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
                "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
		MeasurementType type = MeasurementType.BG;
		switch(inType) {
		case 1:
			type = MeasurementType.KT;
			break;
		case 2:
			type = MeasurementType.HB;
			break;
		case 3:
			type = MeasurementType.LACTATE;
			break;
		case 4:
			type = MeasurementType.UA;
			break;
		case 5:
			type = MeasurementType.CHOL;
			break;
		default:
			type = MeasurementType.BG;
			break;
		}
			
		vosList = new ArrayList<List<TrendChartVO>>();
		for(int i=0; i<this.SCALE_DAY_COUNT; i++) {
			List<TrendChartVO> vos = new ArrayList<TrendChartVO>();
			for(MedicalRecordVO vo : medicalVos) {
				MeasurementType voType;
				double voValue;
				if(vo instanceof BGRecordVO) {
					voType = ((BGRecordVO) vo).getMeasurementType();
					voValue = ((BGRecordVO) vo).getGlucose();
				} else {
					voType = ((ExtraBGRecordVO) vo).getMeasurementType();
					voValue = ((ExtraBGRecordVO) vo).getValue();
				}
				if(voType != type) {
					continue;
				}
				//Skip out-of-range values
				if(voType == MeasurementType.BG) {
				    if((voValue < 20.0) || 
                            (voValue > 600.0)) {
                        continue;
                    }
				} else if(voType == MeasurementType.KT) {
				    double tmpVoValue = (float) MedicalRecordUtils.convertKetoneMgdlToMmol(voValue);
                    if((tmpVoValue < 0.1f) || 
                            (tmpVoValue > 8.0)) {
                        continue;
                    }
				} else if(voType == MeasurementType.UA) {
				    if((voValue < 3.0) || 
                            (voValue > 20.0)) {
                        continue;
                    }
				}
				TrendChartVO trendChartVO = new TrendChartVO();
				trendChartVO.setVo(vo);
				vos.add(trendChartVO);
			}
			vosList.add(vos);
		}
		return vosList;
	}

	/**
	 * Number of inner grid intervals per X grid
	 * @return
	 */
	private int getInnerInterval() {
		// Inner grid lines split one X grid into this many steps. With mIntervalDays of 1 and 2,
		// the first two spans get a step of a quarter day, 6 hours (1 day / 4, 2 days / 8).
		int innerIntervals = 0;
		switch (this.mScaleDay) {
		case 0: // 7 days
			innerIntervals = 4;
			break;
		case 1: // 14 days
			innerIntervals = 8;
			break;
		default: // 30/60/90 days
			innerIntervals = 16;
			break;
		}
		return innerIntervals;
	}
	
	/**
	 * Returns the rectangle a line or point child is laid out in. The points are copied, so
	 * sorting by x and then by y leaves the caller's list untouched; that list's order decides how
	 * lines are drawn. The point extent is padded by 10 pixels on each side. An axis whose extent
	 * is smaller than the default size spans 0 to the default instead, and an empty list gives the
	 * full default rectangle. Example: default width 1000 and points from x 120 to 480 give 0 to
	 * 1000; points from 50 to 2050 give 40 to 2060.
	 */
	private RectF getTrendLineAndPointViewBounds(List<PointF> measurePoints, float defaultWidth, float defaultHeight) {
		List<PointF> points = new ArrayList<PointF>(measurePoints);
		RectF mBounds;
		
		if(points.size() > 0) {
		    Collections.sort(points, new Comparator<PointF>() {
		        @Override
		        public int compare(PointF point1, PointF point2) {
		            return Float.compare(point1.x, point2.x);
		        }
		    });
			float left = points.get(0).x;
			float right = points.get(points.size()-1).x;
		    Collections.sort(points, new Comparator<PointF>() {
		        @Override
		        public int compare(PointF point1, PointF point2) {
		            return Float.compare(point1.y, point2.y);
		        }
		    });
			float top = points.get(0).y;
			float bottom = points.get(points.size()-1).y;
			//check width & height
			float width = right - left;
			float height = bottom - top;
			float tmp_left = left - 10;
			float tmp_right = right + 10;
			float tmp_top = top - 10;
			float tmp_bottom = bottom + 10;
			if(width < defaultWidth) {
				tmp_left = 0;
				tmp_right = defaultWidth;
			}
			if(height < defaultHeight) {
				tmp_top = 0;
				tmp_bottom = defaultHeight;
			}
			mBounds = new RectF(tmp_left, tmp_top, tmp_right, tmp_bottom);		
		} else {
			mBounds = new RectF(0, 0, defaultWidth, defaultHeight);
		}
		
		return mBounds;
	}
	
	/**
	 * Initialization
	 */
	public void init() {
		// The per-span lists exist before setMeasureRecords runs and before any positions are
		// added to them. mType and mScaleDay come from the ANALYSIS_TYPE and ANALYSIS_DAY
		// preferences, default 0, and mScaleDay is used directly as a list index. The label rows
		// are built before setMaxMeasureValue, which parses their first entry. The paints are
		// built before the child views that draw with them.
		this.mAcPointsList = new ArrayList<List<PointF>>();
		this.mPcPointsList = new ArrayList<List<PointF>>();
		this.mGenPointsList = new ArrayList<List<PointF>>();
		this.mKtPointsList = new ArrayList<List<PointF>>();
		this.mHbPointsList = new ArrayList<List<PointF>>();
		this.mLactatePointsList = new ArrayList<List<PointF>>();
		this.mUaPointsList = new ArrayList<List<PointF>>();
		this.mCholPointsList = new ArrayList<List<PointF>>();
		this.mMeasurePointsList = new ArrayList<List<PointF>>();
		this.mKtMeasurePointsList = new ArrayList<List<PointF>>();
		this.mHbMeasurePointsList = new ArrayList<List<PointF>>();
		this.mLactateMeasurePointsList = new ArrayList<List<PointF>>();
		this.mUaMeasurePointsList = new ArrayList<List<PointF>>();
		this.mCholMeasurePointsList = new ArrayList<List<PointF>>();
		this.mRecordDatesList = new ArrayList<List<Date>>();
		this.mKtRecordDatesList = new ArrayList<List<Date>>();
		this.mHbRecordDatesList = new ArrayList<List<Date>>();
		this.mLactateRecordDatesList = new ArrayList<List<Date>>();
		this.mUaRecordDatesList = new ArrayList<List<Date>>();
		this.mCholRecordDatesList = new ArrayList<List<Date>>();
		this.mStartCalendarList = new ArrayList<Calendar>();
		Calendar startCal = Calendar.getInstance();
		this.mEndCalendar = Calendar.getInstance();
		// The chart ends one day after the current date from DateUtils; every record's X position
		// is measured back from this end.
		this.mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
		this.mEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
		int[] diffDays = {
			7, 14, 30, 60, 90
		};
		for(int i=0; i<SCALE_DAY_COUNT; i++) {
			this.mAcPointsList.add(new ArrayList<PointF>());
			this.mPcPointsList.add(new ArrayList<PointF>());
			this.mGenPointsList.add(new ArrayList<PointF>());
			this.mKtPointsList.add(new ArrayList<PointF>());
			this.mHbPointsList.add(new ArrayList<PointF>());
			this.mLactatePointsList.add(new ArrayList<PointF>());
			this.mUaPointsList.add(new ArrayList<PointF>());
			this.mCholPointsList.add(new ArrayList<PointF>());
			this.mMeasurePointsList.add(new ArrayList<PointF>());
			this.mKtMeasurePointsList.add(new ArrayList<PointF>());
			this.mHbMeasurePointsList.add(new ArrayList<PointF>());
			this.mLactateMeasurePointsList.add(new ArrayList<PointF>());
			this.mUaMeasurePointsList.add(new ArrayList<PointF>());
			this.mCholMeasurePointsList.add(new ArrayList<PointF>());
			this.mRecordDatesList.add(new ArrayList<Date>());
			this.mKtRecordDatesList.add(new ArrayList<Date>());
			this.mHbRecordDatesList.add(new ArrayList<Date>());
			this.mLactateRecordDatesList.add(new ArrayList<Date>());
			this.mUaRecordDatesList.add(new ArrayList<Date>());
			this.mCholRecordDatesList.add(new ArrayList<Date>());
			// Each span start gets its own Calendar, so moving one does not move the others.
			startCal = Calendar.getInstance();
			startCal.setTime(this.mEndCalendar.getTime());
			startCal.add(Calendar.DAY_OF_MONTH, -diffDays[i]);
			this.mStartCalendarList.add(startCal);
		}
		
		//Show Type
		this.mType = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
		        "ANALYSIS_TYPE", Integer.valueOf(0)).toString()).intValue();
		this.mScaleDay = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
		        "ANALYSIS_DAY", Integer.valueOf(0)).toString()).intValue();
		this.setXLabelIntervaleDays();
		this.setMeasureRecords();
		// In the layout editor no database is used: glucose labels are fixed and the other types'
		// labels stay null.
		if(this.isInEditMode()) {
			this.mYLabels = new String[] {
				"450", "400", "350", "300", "250", "200",
				"150", "100", "50", "0"
			};
		} else {
			this.mYLabels = this.getYAxisList();
			this.mKtYLabels = this.getOtherYAxisList(1);
			this.mHbYLabels = this.getOtherYAxisList(2);
			this.mLactateYLabels = this.getOtherYAxisList(3);
			this.mUaYLabels = this.getOtherYAxisList(4);
			this.mCholYLabels = this.getOtherYAxisList(5);
		}
		this.setMaxMeasureValue();
		this.initXLabelTextPaint();
		this.initGridLinePaint();
		this.initGridInnerLinePaint();
		this.initACLinePaint();
		this.initPCLinePaint();
		this.initGenLinePaint();
		this.initMeasurePointPaint();
		this.initTrendChartViews();
	}

	/**
	 * Paint of AC curve
	 */
	private void initACLinePaint() {
		// initAttrs defaults this width to 2 pixels, so the 2.5dp fallback applies only when the
		// attribute is given as zero or less.
		this.mACLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mACLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.mACLinePaint.setColor(this.mAcTrendColor);
		if (this.mAcTrendLineWidth > 0) {
			this.mACLinePaint.setStrokeWidth(this.mAcTrendLineWidth);
		} else {
			this.mACLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					this.getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Initial parameters defined in the layout file
	 * 
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		// Reads the TrendChartView style attributes into fields; with null attrs every call
		// returns its default. Dimension defaults are raw pixel values, not dp. The TypedArray is
		// recycled in finally, so it is released even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TrendChartView, 0, 0);
		try {
			this.mTextColor = a.getColor(R.styleable.TrendChartView_tdlink_trendChart_textColor, Color.BLACK);
			this.mTextSize = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_textSize, 10);
			this.mGridLineColor = a.getColor(R.styleable.TrendChartView_tdlink_trendChart_gridLineColor, Color.BLACK);
			this.mGridLineWidth = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_gridLineWidth, 2);
			this.mGridInnerLineWidth = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_gridInnerLineWidth, 2);
			this.mGridInnerLineAlpha = a.getInt(R.styleable.TrendChartView_tdlink_trendChart_gridInnerLineAlpha, 100);
			this.mAcTrendColor = a.getColor(R.styleable.TrendChartView_tdlink_trendChart_acTrendColor, Color.BLACK);
			this.mAcTrendLineWidth = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_acTrendLineWidth, 2);
			this.mPcTrendColor = a.getColor(R.styleable.TrendChartView_tdlink_trendChart_pcTrendColor, Color.BLACK);
			this.mPcTrendLineWidth = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_pcTrendLineWidth, 2);
			this.mGenTrendColor = a.getColor(R.styleable.TrendChartView_tdlink_trendChart_genTrendColor, Color.BLACK);
			this.mGenTrendLineWidth = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_genTrendLineWidth, 2);
			this.mGenPointRadius = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_trendPointRadius, 2);
			this.mTargetRangeColor = a.getColor(R.styleable.TrendChartView_tdlink_trendChart_targetRangeColor, Color.BLACK);
			this.mTopYLineMarginTop = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_topYLineMarginTop, 10);
			this.mBottomYLineMarginBottom = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_bottomYLineMarginBottom, 10);
			this.mTextPaddingBottom = a.getDimension(R.styleable.TrendChartView_tdlink_trendChart_textPaddingBottom, 4);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Paint of general curve
	 * 
	 */
	private void initGenLinePaint() {
		// Line paint for general-slot glucose and for every non-glucose type; the 2.5dp fallback
		// applies only to a non-positive width attribute.
		this.mGenLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mGenLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.mGenLinePaint.setColor(this.mGenTrendColor);
		if (this.mGenTrendLineWidth > 0) {
			this.mGenLinePaint.setStrokeWidth(this.mGenTrendLineWidth);
		} else {
			this.mGenLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					this.getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Paint of inner grid line
	 * 
	 */
	private void initGridInnerLinePaint() {
		// The alpha is applied after the colour because setColor also sets alpha; the default
		// alpha from initAttrs is 100 of 255.
		this.mGridInnerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mGridInnerLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.mGridInnerLinePaint.setColor(this.mGridLineColor);
		this.mGridInnerLinePaint.setAlpha(this.mGridInnerLineAlpha);
		if (this.mGridInnerLineWidth > 0) {
			this.mGridInnerLinePaint.setStrokeWidth(this.mGridInnerLineWidth);
		} else {
			this.mGridInnerLinePaint.setStrokeWidth(GuiUtils
					.convertTypeValueToPixel(this.getContext(), 0.2f,
							TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Create trend chart subviews
	 * 
	 */
	private void initTrendChartViews() {
		// Children are drawn in the order they are added. So the grid is at the back, then the
		// target band, then the AC, PC and general lines, with the points on top. The views are
		// created here but get their bounds only in setTrendChartSubViewLayout.
		this.mGridLineView = new GridLineView(this.getContext());
		this.addView(this.mGridLineView);
		this.mTargetRangeView = new TargetRangeView(this.getContext());
		this.addView(this.mTargetRangeView);
		this.mAcTrendLineView = new TrendLineView(this.getContext(), 
				BloodGlucoseType.AC);
		this.addView(this.mAcTrendLineView);
		this.mPcTrendLineView = new TrendLineView(this.getContext(), 
				BloodGlucoseType.PC);
		this.addView(this.mPcTrendLineView);
		this.mGenTrendLineView = new TrendLineView(this.getContext(), 
				BloodGlucoseType.General);
		this.addView(this.mGenTrendLineView);
		this.mTrendPointView = new TrendPointView(this.getContext());
		this.addView(this.mTrendPointView);
	}
	
	/**
	 * Paint of grid line
	 * 
	 */
	private void initGridLinePaint() {
		// Solid grid lines; the 0.5dp fallback applies only to a non-positive width attribute.
		this.mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.mGridLinePaint.setColor(this.mGridLineColor);
		if (this.mGridLineWidth > 0) {
			this.mGridLinePaint.setStrokeWidth(this.mGridLineWidth);
		} else {
			this.mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					this.getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Paint of measure data
	 */
	private void initMeasurePointPaint() {
		// No colour is set here: TrendPointView sets it per record before each circle.
		this.mMeasurePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mMeasurePointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	/**
	 * Paint of PC curve
	 * 
	 */
	private void initPCLinePaint() {
		// PC-slot glucose line paint; the 2.5dp fallback applies only to a non-positive width
		// attribute.
		this.mPcLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mPcLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.mPcLinePaint.setColor(this.mPcTrendColor);
		if (this.mPcTrendLineWidth > 0) {
			this.mPcLinePaint.setStrokeWidth(this.mPcTrendLineWidth);
		} else {
			this.mPcLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					this.getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Paint of x label text
	 * 
	 */
	private void initXLabelTextPaint() {
		// Centre alignment makes drawText centre each date label on its grid X. The 10sp fallback
		// applies only to a non-positive size, since the attribute default is 10 pixels.
		this.mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.mTextPaint.setColor(this.mTextColor);
		this.mTextPaint.setTextAlign(Paint.Align.CENTER);
		if (this.mTextSize > 0) {
			this.mTextPaint.setTextSize(this.mTextSize);
		} else {
			this.mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(
					this.getContext(), 10.0f, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	/**
	 * Check whether the point lies inside the chart view
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean pointInChartView(float x, float y) {
	    // Compares against the outer view's left, right, top and bottom, the frame the axes are
	    // built in. Each edge is inset by the point radius so a whole dot fits. Example: left 0,
	    // right 1000 and radius 4 accept x from 4 to 996.
	    return (x >= (this.getLeft() + this.mGenPointRadius)) &&
	            (x <= (this.getRight() - this.mGenPointRadius)) &&
	            (y >= (this.getTop() + this.mGenPointRadius)) &&
	            (y <= (this.getBottom() - this.mGenPointRadius));
	}

	/**
	 * Initial map for chart's Date & X-Axis
	 * 
	 */
	private void setChartDateXAsisMap() {
		// The map object is reused, so a reference taken from getChartDateXAxisMap sees the new
		// entries. Keys start at mEndCalendar and step back one day for every mDayInterval pixels
		// left of mLastLabelXAxis. The loop tests the previous X, so it stores one day left of
		// mFirstLabelXAxis. Example: last 950, first 50 and 100 pixels per day store 950 down to
		// 50 and then -50.
		if(this.mChartDateXPosMap == null) {
			this.mChartDateXPosMap = new HashMap<Date, Float>();
		} else {
			this.mChartDateXPosMap.clear();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.mEndCalendar.getTime());

		float xAxis = this.mLastLabelXAxis;
		int intervalIndex = 0;
		while (xAxis >= this.mFirstLabelXAxis) {
			xAxis = this.mLastLabelXAxis - intervalIndex * this.mDayInterval;
			this.mChartDateXPosMap.put(calendar.getTime(), xAxis);
			//Previous day
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			intervalIndex++;
		}
	}

	/**
	 * Instantiation
	 */
	private void setInstance() {
		// Opens the database and builds mAnalysisService, which getYAxisList, getOtherYAxisList
		// and setMeasureRecords all use. It runs inside setMeasureRecords, before init builds the
		// label rows.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
		        "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
		this.mDbHelper = DbHelper.getDbHelper(this.getContext());
		this.mDb = this.mDbHelper.openDb();
		this.mAnalysisService = AnalysisService.newInstance(this.mDb, isDemo);
	}

	/**
	 * Offset for an appended point
	 */
	private float getAppendOffset(float addedXPoint) {
		float newPos = (int) addedXPoint;
		List<PointF> points = null;
		switch(this.mType) {
		case 1:
			points = this.mKtMeasurePointsList.get(this.mScaleDay);
			break;
		case 2:
			points = this.mHbMeasurePointsList.get(this.mScaleDay);
			break;
		case 3:
			points = this.mLactateMeasurePointsList.get(this.mScaleDay);
			break;
		case 4:
			points = this.mUaMeasurePointsList.get(this.mScaleDay);
			break;
		case 5:
			points = this.mCholMeasurePointsList.get(this.mScaleDay);
			break;
		default:
			points = this.mMeasurePointsList.get(this.mScaleDay);
			break;
		}
		if (points.size() > 0) {
			if (addedXPoint >= points.get(points.size() - 1).x
					- this.mGenPointRadius * 2) {
				newPos = points.get(points.size() - 1).x
						- this.mGenPointRadius * 2;
			}
		}
		return newPos;
	}

	/**
	 * Clear all measure data points
	 * 
	 */
	private void clearPoint() {
		// Empties the current type's measure-point and date lists for the current span before
		// setMeasureData refills them. Without this, each size change would append another copy.
		List<TrendChartVO> recordsList = null;
		List<List<PointF>> pointsList = null;
		switch(this.mType) {
		case 1:
			recordsList = this.mKtRecordsList.get(this.mScaleDay);
			pointsList = this.mKtPointsList;
			this.mKtMeasurePointsList.get(this.mScaleDay).clear();
			this.mKtRecordDatesList.get(this.mScaleDay).clear();
			break;
		case 2:
			recordsList = this.mHbRecordsList.get(this.mScaleDay);
			pointsList = this.mHbPointsList;
			this.mHbMeasurePointsList.get(this.mScaleDay).clear();
			this.mHbRecordDatesList.get(this.mScaleDay).clear();
			break;
		case 3:
			recordsList = this.mLactateRecordsList.get(this.mScaleDay);
			pointsList = this.mLactatePointsList;
			this.mLactateMeasurePointsList.get(this.mScaleDay).clear();
			this.mLactateRecordDatesList.get(this.mScaleDay).clear();
			break;
		case 4:
			recordsList = this.mUaRecordsList.get(this.mScaleDay);
			pointsList = this.mUaPointsList;
			this.mUaMeasurePointsList.get(this.mScaleDay).clear();
			this.mUaRecordDatesList.get(this.mScaleDay).clear();
			break;
		case 5:
			recordsList = this.mCholRecordsList.get(this.mScaleDay);
			pointsList = this.mCholPointsList;
			this.mCholMeasurePointsList.get(this.mScaleDay).clear();
			this.mCholRecordDatesList.get(this.mScaleDay).clear();
			break;
		default:
			recordsList = this.mRecordsList.get(this.mScaleDay);
			pointsList = this.mGenPointsList;
			this.mMeasurePointsList.get(this.mScaleDay).clear();
			this.mRecordDatesList.get(this.mScaleDay).clear();
			break;
		}
		// Line lists are cleared only through records of the matching slot, so with no records for
		// this type and scale they are not cleared. Every record's position is reset to 0 so that
		// setMeasureData recomputes it.
		for(TrendChartVO trendChartVO : recordsList) {
			trendChartVO.setPosition(0F, 0F);
			MedicalRecordVO vo = trendChartVO.getVo();
			if (this.mType == 0) {
				switch (((BGRecordVO) vo).getSlot()) {
					case General:
						pointsList.get(this.mScaleDay).clear();
                        break;
					case AC:
						this.mAcPointsList.get(this.mScaleDay).clear();
                        break;
					case PC:
						this.mPcPointsList.get(this.mScaleDay).clear();
                        break;
                    default:
                        break;
				} // end - switch (vo.getSlot())
			} else {
				pointsList.get(this.mScaleDay).clear();
			}
		}
	}

	/**
	 * Compute positions of measure points
	 */
	private void setMeasureData() {
		// Computes positions only when the first record of the current type and span still has X
		// 0, which clearPoint ensures; otherwise stored positions are reused. X is the number of
		// minutes between the measure date and mEndCalendar times mMinuteInterval, taken from
		// mLastLabelXAxis. Y is mBottomYLineYAxis minus the clamped value in pixels. Records whose
		// point falls outside the view keep position 0,0 and add nothing to the lists.
		List<TrendChartVO> recordsList = null;
		switch(this.mType) {
		case 1:
			recordsList = this.mKtRecordsList.get(this.mScaleDay);
			break;
		case 2:
			recordsList = this.mHbRecordsList.get(this.mScaleDay);
			break;
		case 3:
			recordsList = this.mLactateRecordsList.get(this.mScaleDay);
			break;
		case 4:
			recordsList = this.mUaRecordsList.get(this.mScaleDay);
			break;
		case 5:
			recordsList = this.mCholRecordsList.get(this.mScaleDay);
			break;
		default:
			recordsList = this.mRecordsList.get(this.mScaleDay);
			break;
		}
		if((recordsList.size() > 0 && 
		        recordsList.get(0).getXPosition() == 0)) {
			double voValue;
			for(TrendChartVO trendChartVO : recordsList) {
				MedicalRecordVO vo = trendChartVO.getVo();
				if(vo instanceof BGRecordVO) {
					voValue = ((BGRecordVO) vo).getGlucose();
				} else {
					voValue = ((ExtraBGRecordVO) vo).getValue();
				}
				Date measureDate = vo.getMeasureDate();
				List<List<Date>> datesList = null;
				List<List<PointF>> measurePointsList = null;
				List<List<PointF>> pointsList = null;
				long minutes = DateUtils.calculateDefferenceInMinutes(
						vo.getMeasureDate().getTime(), 
						this.mEndCalendar.getTimeInMillis());
				float x;
				float y;
				float measureValue = 0;
				switch(this.mType) {
				case 1:
					datesList = this.mKtRecordDatesList;
					measurePointsList = this.mKtMeasurePointsList;
					pointsList = this.mKtPointsList;
					double value = 
					    MedicalRecordUtils.convertKetoneMgdlToMmol(voValue);
                    // Ketone values are clamped and plotted in converted units, the same units
                    // getOtherYAxisList used for the labels.
                    measureValue = (value >= this.mMaxMeasureValue) ? 
                            this.mMaxMeasureValue :  (float) value;
					break;
				case 2:
					datesList = this.mHbRecordDatesList;
					measurePointsList = this.mHbMeasurePointsList;
					pointsList = this.mHbPointsList;
					measureValue = (voValue >= this.mMaxMeasureValue) ? 
	                        this.mMaxMeasureValue :  (float) voValue;
					break;
				case 3:
					datesList = this.mLactateRecordDatesList;
					measurePointsList = this.mLactateMeasurePointsList;
					pointsList = this.mLactatePointsList;
					measureValue = (voValue >= this.mMaxMeasureValue) ? 
	                        this.mMaxMeasureValue :  (float) voValue;
                    break;
				case 4:
					datesList = this.mUaRecordDatesList;
					measurePointsList = this.mUaMeasurePointsList;
					pointsList = this.mUaPointsList;
					measureValue = (voValue >= this.mMaxMeasureValue) ? 
                        this.mMaxMeasureValue :  (float) voValue;
                    break;
				case 5:
					datesList = this.mCholRecordDatesList;
					measurePointsList = this.mCholMeasurePointsList;
					pointsList = this.mCholPointsList;
					measureValue = (voValue >= this.mMaxMeasureValue) ? 
	                        this.mMaxMeasureValue :  (float) voValue;
					break;
				default:
					datesList = this.mRecordDatesList;
					measurePointsList = this.mMeasurePointsList;
					pointsList = this.mGenPointsList;
					measureValue = (voValue >= this.mMaxMeasureValue) ? 
							this.mMaxMeasureValue :  (float) voValue;
					break;
				}
				// compareTo decides whether the minute offset lands right or left of
				// mLastLabelXAxis. Example: mXGridInterval 100 at span 0 gives mMinuteInterval 100
				// / 1440, so a record 2160 minutes (36 hours) before the end lands 150 pixels left
				// of the last label.
				int compareTo = measureDate.compareTo(this.mEndCalendar.getTime());
				if (compareTo == 0) {
					x = this.mLastLabelXAxis;
				} else if(compareTo > 0) {
					x = this.mLastLabelXAxis + this.mMinuteInterval * minutes;
				} else {
					x = this.mLastLabelXAxis - this.mMinuteInterval * minutes;
				}
				y = this.mBottomYLineYAxis - this.mMeasureValueInterval * measureValue;
				if(pointInChartView(x, y)) {
					// Glucose records go to the line list of their slot, while the measure-point
					// and date lists take every plotted record.
					if (this.mType == 0) {
						switch (((BGRecordVO) vo).getSlot()) {
							case General:
								pointsList.get(
										this.mScaleDay).add(
										new PointF(x, y));
								break;
							case AC:
								this.mAcPointsList.get(
										this.mScaleDay).add(
										new PointF(x, y));
								break;
							case PC:
								this.mPcPointsList.get(
										this.mScaleDay).add(
										new PointF(x, y));
								break;
							default:
								break;
						}
					} else {
						pointsList.get(this.mScaleDay).add(new PointF(x, y));
					}
					measurePointsList.get(this.mScaleDay).add(new PointF(x, y));
					trendChartVO.setPosition(x, y);
					datesList.get(this.mScaleDay).add(measureDate);
				}
			}
		}
	}

	/**
	 * Load measure records
	 */
	private void setMeasureRecords() {
		// Queries the store once for the whole 90-day window, from the last span start to
		// mEndCalendar, and splits the result into the six type lists. The layout editor gets demo
		// glucose records instead, and no service is created.
		if(this.isInEditMode()) {
			this.createDemoRecords();
		} else {
			this.setInstance();
			this.setTargetRange();
			boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
			        "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
			List<MedicalRecordVO> medicalVos;
			medicalVos = this.mAnalysisService.findGlucoseMedicalRecords(
				this.mStartCalendarList.get(SCALE_DAY_COUNT-1).getTime(), 
				this.mEndCalendar.getTime(), isDemo
			);
			this.mRecordsList = this.findTrendChartDataSource(0, medicalVos);
			this.mKtRecordsList = this.findTrendChartDataSource(1, medicalVos);
			this.mHbRecordsList = this.findTrendChartDataSource(2, medicalVos);
			this.mLactateRecordsList = this.findTrendChartDataSource(3, medicalVos);
			this.mUaRecordsList = this.findTrendChartDataSource(4, medicalVos);
			this.mCholRecordsList = this.findTrendChartDataSource(5, medicalVos);
		}
	}

	/**
	 * Get setting target values
	 */
	private void setTargetRange() {
		// Reads the low and high targets for AC, PC and general glucose, each cast to Integer from
		// the preferences. The band uses element 0 of the lows and element 2 of the highs after
		// MathUtils.quick has run on both arrays, so one band serves all three slots.
		int[] targetRangeLows = new int[3];
		int[] targetRangeHighs = new int[3];
		int valueLow, valueHigh;
		for(int i=0; i<targetRangeLows.length; i++) {
			valueLow = 0;
			valueHigh = 0;
			switch(i) {
			case 0:
				valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(this.getContext(), 
						"AC_TARGET_LOW", 
						PreferenceDefaultValue.AC_TARGET_LOW);
				valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(this.getContext(), 
						"AC_TARGET_HIGH", 
						PreferenceDefaultValue.AC_TARGET_HIGH);
				break;
			case 1:
				valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(this.getContext(), 
						"PC_TARGET_LOW", 
						PreferenceDefaultValue.PC_TARGET_LOW);
				valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(this.getContext(), 
						"PC_TARGET_HIGH", 
						PreferenceDefaultValue.PC_TARGET_HIGH);
				break;
			case 2:
				valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(this.getContext(), 
						"GEN_TARGET_LOW", 
						PreferenceDefaultValue.GEN_TARGET_LOW);
				valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(this.getContext(), 
						"GEN_TARGET_HIGH", 
						PreferenceDefaultValue.GEN_TARGET_HIGH);
				break;
			}
			targetRangeLows[i] = valueLow;
			targetRangeHighs[i] = valueHigh;
		}
		MathUtils.quick(targetRangeLows);
		MathUtils.quick(targetRangeHighs);
		this.mTargetRangeLow = targetRangeLows[0];
		this.mTargetRangeHigh = targetRangeHighs[2];
	}
	
	/**
	 * Time is converted to axis of the coordinates
	 */
	private void setTimeUnitInterval() {
		// Must run after mXGridInterval and mIntervalDays are set. Example: a 700-pixel page gives
		// mXGridInterval 100. At span 2 that makes an inner step of 100 / 16 = 6.25, a day 100 / 5
		// = 20 and a minute 20 / 1440, about 0.014 pixels.
		this.mUnitDayInterval = this.mXGridInterval / this.getInnerInterval();
		this.mDayInterval = this.mXGridInterval / this.mIntervalDays;
		this.mMinuteInterval = this.mDayInterval / 1440;
	}

	/**
	 * The target band runs from the high target's Y at its top to the low target's Y at its
	 * bottom, since Y grows downward. Example: bottom 500, 1 pixel per unit and targets 70 and 180
	 * give 320 to 430. Line and point bounds are taken from the glucose lists of the current span
	 * for every type.
	 */
	private void setTrendChartSubViewLayout(float width, float height) {
		RectF gridLineBounds = new RectF(0, 0, width, height);
		float targetRangeLowYAxis = this.mBottomYLineYAxis - this.mTargetRangeLow * this.mMeasureValueInterval;
		float targetRangeHighYAxis = this.mBottomYLineYAxis - this.mTargetRangeHigh * this.mMeasureValueInterval;
		RectF targetRangeBounds = new RectF(0, targetRangeHighYAxis, width, targetRangeLowYAxis);
		RectF acTrendLineBounds = this.getTrendLineAndPointViewBounds(this.mAcPointsList.get(this.mScaleDay), width, height);
		RectF pcTrendLineBounds = this.getTrendLineAndPointViewBounds(this.mPcPointsList.get(this.mScaleDay), width, height);
		RectF genTrendLineBounds = this.getTrendLineAndPointViewBounds(this.mGenPointsList.get(this.mScaleDay), width, height);
		RectF mTrendPointBounds = this.getTrendLineAndPointViewBounds(this.mMeasurePointsList.get(this.mScaleDay), width, height);
		this.mGridLineView.layout((int) gridLineBounds.left, (int) gridLineBounds.top, (int) gridLineBounds.right, (int) gridLineBounds.bottom);
		this.mTargetRangeView.layout((int) targetRangeBounds.left, (int) targetRangeBounds.top, (int) targetRangeBounds.right,(int) targetRangeBounds.bottom);
		this.mAcTrendLineView.layout((int) acTrendLineBounds.left, (int) acTrendLineBounds.top, (int) acTrendLineBounds.right, (int) acTrendLineBounds.bottom);
		this.mPcTrendLineView.layout((int) pcTrendLineBounds.left, (int) pcTrendLineBounds.top, (int) pcTrendLineBounds.right, (int) pcTrendLineBounds.bottom);
		this.mGenTrendLineView.layout((int) genTrendLineBounds.left, (int) genTrendLineBounds.top, (int) genTrendLineBounds.right, (int) genTrendLineBounds.bottom);
		this.mTrendPointView.layout((int) mTrendPointBounds.left, (int) mTrendPointBounds.top, (int) mTrendPointBounds.right, (int) mTrendPointBounds.bottom);
	}
	
	/**
	 * Current day vs. X-axis interval days
	 */
	private void setXLabelIntervaleDays() {
		// Days per labelled X grid. With seven grids per page, one page covers 7, 14, 35, 63 or 91
		// days, at least the span's own length.
		switch (this.mScaleDay) {
		case 0: // 7 days
			this.mIntervalDays = 1;
			break;
		case 1: // 14 days
			this.mIntervalDays = 2;
			break;
		case 2: // 30 days
			this.mIntervalDays = 5;
			break;
		case 3: // 60 days
			this.mIntervalDays = 9;
			break;
		default: // 90 days
			this.mIntervalDays = 13;
			break;
		}
	}
	
	/**
	 * Compute width
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		// Besides returning the width, sets mWidthInOnePage to the screen width less 43dp, or 403
		// in the layout editor. The chart is 13, 7, 3, 2 and 1 pages wide for spans 0 to 4. At 7
		// grids per page and the days per grid from setXLabelIntervaleDays, that is 91, 98, 105,
		// 126 and 91 days, each covering the 90-day record window.
		int width = 0;
		if(this.isInEditMode()) {
			this.mWidthInOnePage = 403;
		} else {
			Map<String, Integer> screenResolutionMap = 
				GuiUtils.getScreenResolution(this.getContext());
			int marginLeftAndRight = Math.round(
                GuiUtils.convertTypeValueToPixel( 
                    this.getContext(), 43.0f, TypedValue.COMPLEX_UNIT_DIP));
			
			this.mWidthInOnePage = screenResolutionMap.get("SCREEN_WIDTH").intValue() - marginLeftAndRight;
		}
		switch (this.mScaleDay) {
		case 0: // 7 days
			if(this.isInEditMode()) {
				width = this.mWidthInOnePage * 4;
			} else {
				width = this.mWidthInOnePage * 13;
			}
			break;
		case 1: // 14 days
			if(this.isInEditMode()) {
				width = this.mWidthInOnePage * 2;
			} else {
				width = this.mWidthInOnePage * 7;
			}
			break;
		case 2: // 30 days
			if(this.isInEditMode()) {
				width = this.mWidthInOnePage;
			} else {
				width = this.mWidthInOnePage * 3;
			}
			break;
		case 3: // 60 days
			if(this.isInEditMode()) {
				width = this.mWidthInOnePage;
			} else {
				width = this.mWidthInOnePage * 2;
			}
			break;
		default: // 90 days
			if(this.isInEditMode()) {
				width = this.mWidthInOnePage;
			} else {
				width = this.mWidthInOnePage * 1;
			}
			break;
		}
		return width;
	}

	/**
	 * The chart itself paints nothing; all drawing happens in the children.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Children get their bounds in setTrendChartSubViewLayout during onSizeChanged, so layout
	 * passes do not move them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is never less than the padded suggested width; height is the spec size whatever
		// its mode, with no minimum.
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));		
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recomputes everything that depends on position, in a fixed order. The Y lines and label
		// row come first, and the maximum value before the pixels per unit. The X grid comes
		// before the day and minute widths, and the day map and cleared lists before the new
		// points. The points come before the scroll target and the child bounds, which both depend
		// on them.
		super.onSizeChanged(w, h, oldw, oldh);
		float xpad = (float)(this.getPaddingLeft() + this.getPaddingRight());
		float ypad = (float)(this.getPaddingTop() + this.getPaddingBottom());
		float width = (float)w - xpad;
		float height = (float)h - ypad;

		float textHeight = GuiUtils.calTextHeight(this.mTextPaint);
		// The Y lines use getTop and getBottom, the view's edges in its parent, so all positions
		// are in that frame rather than starting at 0. Half a text height at the top and one and a
		// half at the bottom keep the text rows clear of the lines.
		this.mTopYLineYAxis = this.getTop() + this.mTopYLineMarginTop + textHeight * 0.5f;
		this.mBottomYLineYAxis = this.getBottom() - this.mBottomYLineMarginBottom - textHeight - textHeight*0.5f;
		String[] yLabels = null;
		switch(this.mType) {
		case 1:
			yLabels = this.mKtYLabels;
			break;
		case 2:
			yLabels = this.mHbYLabels;
			break;
		case 3:
			yLabels = this.mLactateYLabels;
			break;
		case 4:
			yLabels = this.mUaYLabels;
			break;
		case 5:
			yLabels = this.mCholYLabels;
			break;
		default:
            yLabels = this.mYLabels;
			break;
		}
		this.setMaxMeasureValue();
		// Example: lines at 20 and 470 with ten labels give nine gaps of 50 pixels.
		this.mYGridInterval = (this.mBottomYLineYAxis - this.mTopYLineYAxis)
                        / ((float) yLabels.length - 1);
		this.mMeasureValueInterval = (float) Math.abs(this.mTopYLineYAxis 
		        - this.mBottomYLineYAxis) / this.mMaxMeasureValue;
		// Seven X grids fit in one page.
		this.mXGridInterval = (float)this.mWidthInOnePage/7;
		this.mFirstLabelXAxis = this.getLeft() + this.mXGridInterval * 0.5f;
		this.mLastLabelXAxis = this.getRight() - this.mXGridInterval * 0.5f;
		this.mXLabelYAxis = this.getBottom() - this.mTextPaddingBottom;
		this.setTimeUnitInterval();
		this.setChartDateXAsisMap();
		this.clearPoint();
		this.setMeasureData();
		this.findTheLeastRecordDateXAxis();
		this.setTrendChartSubViewLayout(width, height);
	}

    /**
     * Parses the current type's top label; if parsing throws, or the label array is null, the
     * previous maximum is kept.
     */
    private void setMaxMeasureValue() {
        try {
            switch(this.mType) {
            case 1:
                this.mMaxMeasureValue = MathUtils.coverStandFloatFormat(this.mKtYLabels[0]);
                break;
            case 2:
                this.mMaxMeasureValue = MathUtils.coverStandFloatFormat(this.mHbYLabels[0]);
                break;
            case 3:
                this.mMaxMeasureValue = MathUtils.coverStandFloatFormat(this.mLactateYLabels[0]);
                break;
            case 4:
                this.mMaxMeasureValue = MathUtils.coverStandFloatFormat(this.mUaYLabels[0]);
                break;
            case 5:
                this.mMaxMeasureValue = MathUtils.coverStandFloatFormat(this.mCholYLabels[0]);
                break;
            default:
                this.mMaxMeasureValue = MathUtils.coverStandFloatFormat(this.mYLabels[0]);
                break;
            }
        } catch (Exception e) {
        }
    }
	
	/**
	 * Create demo data
	 */
	private void createDemoRecords() {
		// Layout-editor data: a fixed 70–140 band and glucose records in span 0 only, with the
		// other spans null.
		this.mTargetRangeLow = 70;
		this.mTargetRangeHigh = 140;
		this.mRecordsList = new ArrayList<List<TrendChartVO>>();
        for(int i=0; i<SCALE_DAY_COUNT; i++) {
            this.mRecordsList.add(null);
        }
        List<TrendChartVO> records = new ArrayList<TrendChartVO>();
        TrendChartVO trendChartVO;
        BGRecordVO bgRecordVO;
        Calendar calendar;
        String time;
        int days;
        for(int i=0, len=TDLinkConst.DEMO_BG_DAYS.length; i<len; i++) {
        	bgRecordVO = new BGRecordVO();
        	calendar = Calendar.getInstance();
        	// Each demo entry falls 31 minus its day value days before now. Its time comes from
        	// characters 0–1, 3–4 and 6–7 of its time string, read as hour, minute and second. The
        	// time, value and slot arrays are read at the same index, so they must be at least as
        	// long as the day array.
        	days = 31 - TDLinkConst.DEMO_BG_DAYS[i];
        	calendar.add(Calendar.DAY_OF_MONTH, -days);
        	time = TDLinkConst.DEMO_BG_TIMES[i];
        	calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
        	calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
        	calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
        	calendar.set(Calendar.MILLISECOND, 0);
        	bgRecordVO.setMeasureDate(calendar.getTime());
        	bgRecordVO.setGlucose(TDLinkConst.DEMO_BG_VALUES[i]);
        	bgRecordVO.setSlot(TDLinkConst.DEMO_BG_SLOTS[i]);
        	trendChartVO = new TrendChartVO();
        	trendChartVO.setVo(bgRecordVO);
        	records.add(trendChartVO);
        }
        this.mRecordsList.set(0, records);
	}
	
	/**
	 * One child per glucose slot. For glucose it draws its own slot's line. For other types only
	 * the General child draws, using that type's line list, and the AC and PC children stay empty.
	 */
	private class TrendLineView extends View {
		
		private BloodGlucoseType mBloodGlucoseType;
		
		public TrendLineView(Context context, BloodGlucoseType bloodGlucoseType) {
			super(context);
			this.mBloodGlucoseType = bloodGlucoseType;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			//Trend chart line list
			int adjustX = this.getLeft();
			int adjustY = this.getTop();
			List<List<PointF>> pointsList = null;
			switch(AnalysisTrendChartView.this.mType) {
			case 1:
				pointsList = AnalysisTrendChartView.this.mKtPointsList;
				break;
			case 2:
				pointsList = AnalysisTrendChartView.this.mHbPointsList;
				break;
			case 3:
				pointsList = AnalysisTrendChartView.this.mLactatePointsList;
				break;
			case 4:
				pointsList = AnalysisTrendChartView.this.mUaPointsList;
				break;
			case 5:
				pointsList = AnalysisTrendChartView.this.mCholPointsList;
				break;
			default:
				pointsList = AnalysisTrendChartView.this.mGenPointsList;
				break;
			}
			if(AnalysisTrendChartView.this.mType == 0) {
				switch(this.mBloodGlucoseType) {
					case General:
						AnalysisTrendChartView.this.drawTrendLinePath(canvas, adjustX, adjustY, 
								pointsList.get(AnalysisTrendChartView.this.mScaleDay), this.mBloodGlucoseType);
						break;
					case AC:
						AnalysisTrendChartView.this.drawTrendLinePath(canvas, adjustX, adjustY, 
								AnalysisTrendChartView.this.mAcPointsList.get(AnalysisTrendChartView.this.mScaleDay), this.mBloodGlucoseType);
						break;
					case PC:
						AnalysisTrendChartView.this.drawTrendLinePath(canvas, adjustX, adjustY, 
								AnalysisTrendChartView.this.mPcPointsList.get(AnalysisTrendChartView.this.mScaleDay), this.mBloodGlucoseType);
						break;
                    default:
                        break;
				}
			} else {
				if(this.mBloodGlucoseType == BloodGlucoseType.General) {
					AnalysisTrendChartView.this.drawTrendLinePath(canvas, adjustX, adjustY, 
							pointsList.get(AnalysisTrendChartView.this.mScaleDay), this.mBloodGlucoseType);
				}	
			}
		}
	}
	
	/**
	 * Draws a dot at the stored position of every record of the current type and span. Glucose
	 * dots are coloured by slot and all others in the general colour; the one shared paint is
	 * recoloured before each dot.
	 */
	private class TrendPointView extends View {

		public TrendPointView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			//Measure points
			int adjustX = this.getLeft();
			int adjustY = this.getTop();
			List<List<TrendChartVO>> recordsList = null;
			switch(AnalysisTrendChartView.this.mType) {
			case 1:
				recordsList = AnalysisTrendChartView.this.mKtRecordsList;
				break;
			case 2:
				recordsList = AnalysisTrendChartView.this.mHbRecordsList;
				break;
			case 3:
				recordsList = AnalysisTrendChartView.this.mLactateRecordsList;
				break;
			case 4:
				recordsList = AnalysisTrendChartView.this.mUaRecordsList;
				break;
			case 5:
				recordsList = AnalysisTrendChartView.this.mCholRecordsList;
				break;
			default:
				recordsList = AnalysisTrendChartView.this.mRecordsList;
				break;
			}
			for(TrendChartVO trendChartVO : recordsList.get(AnalysisTrendChartView.this.mScaleDay)) {
				if(AnalysisTrendChartView.this.mType == 0) {
					switch (((BGRecordVO) trendChartVO.getVo()).getSlot()) {
						case General:
							AnalysisTrendChartView.this.mMeasurePointPaint.setColor(AnalysisTrendChartView.this.mGenTrendColor);
							break;
						case AC:
							AnalysisTrendChartView.this.mMeasurePointPaint.setColor(AnalysisTrendChartView.this.mAcTrendColor);
							break;
						case PC:
							AnalysisTrendChartView.this.mMeasurePointPaint.setColor(AnalysisTrendChartView.this.mPcTrendColor);
							break;
                        default:
                            break;
					}
				} else {
					AnalysisTrendChartView.this.mMeasurePointPaint.setColor(AnalysisTrendChartView.this.mGenTrendColor);
				}
				canvas.drawCircle(trendChartVO.getXPosition() - adjustX, 
						trendChartVO.getYPosition() - adjustY, AnalysisTrendChartView.this.mGenPointRadius, 
						AnalysisTrendChartView.this.mMeasurePointPaint);
			}
		}
	}
	
	/**
	 * Its bounds are the target band, so filling the whole canvas paints exactly the band; for
	 * non-glucose types it draws nothing.
	 */
	private class TargetRangeView extends View {
		
		public TargetRangeView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(AnalysisTrendChartView.this.mType == 0) {
				canvas.drawColor(AnalysisTrendChartView.this.mTargetRangeColor);
			}
		}
	}
	
	/**
	 * Draws the grid lines and the X date labels across the whole chart.
	 */
	private class GridLineView extends View {
		
		public GridLineView(Context context) {
			super(context);
		}
		
		/**
		 * Draw level line
		 */
		private void drawHorizontalLines(Canvas canvas) {
			// One solid line per mYLabels entry, spaced mYGridInterval down from the top line.
			// Every gap except the one below the last line is split into five by four inner lines.
			int len = AnalysisTrendChartView.this.mYLabels.length;
			float nextYAxis;
			float oneUnitInterval;
			for(int i=0; i<len; i++) {
				float yAxis = AnalysisTrendChartView.this.mTopYLineYAxis + i * AnalysisTrendChartView.this.mYGridInterval;
				// Solid grid
				canvas.drawLine(this.getLeft(), yAxis, this.getRight(), yAxis, AnalysisTrendChartView.this.mGridLinePaint);
				// Dotted grid
				if(i < AnalysisTrendChartView.this.mYLabels.length-1) {
					nextYAxis = AnalysisTrendChartView.this.mTopYLineYAxis + (i+1) * AnalysisTrendChartView.this.mYGridInterval;
					// 5 parts
					oneUnitInterval = (float) ((nextYAxis - yAxis)/5);
					for(int j=1; j<=4; j++) {
						float intervalYAxis = yAxis + j * oneUnitInterval;
						canvas.drawLine(this.getLeft(), intervalYAxis, this.getRight(), intervalYAxis, 
								AnalysisTrendChartView.this.mGridInnerLinePaint);
					}
				}
			}
		}
		
		/**
		 * Draw vertical grid
		 */
		private void drawVerticalLines(Canvas canvas) {
			// Solid lines sit at each labelled X from mFirstLabelXAxis, each followed by
			// innerIntervals - 1 inner lines. The loop tests the previous X, so it also draws one
			// grid beyond mLastLabelXAxis: with first 50, last 950 and grid 100, the last solid
			// line is at 1050.
			float xAxis = 0;
			int intervalIndex = 0;
			int innerIntervals = AnalysisTrendChartView.this.getInnerInterval();
			while(xAxis <= AnalysisTrendChartView.this.mLastLabelXAxis) {
				xAxis = AnalysisTrendChartView.this.mFirstLabelXAxis + 
						intervalIndex * AnalysisTrendChartView.this.mXGridInterval;
				//Solid grid
				canvas.drawLine(xAxis, AnalysisTrendChartView.this.mTopYLineYAxis, xAxis,
						AnalysisTrendChartView.this.mBottomYLineYAxis, AnalysisTrendChartView.this.mGridLinePaint);
				//Dotted grid
				float intervalXAxis;
				for(int j=1, len=innerIntervals-1; j<=len; j++) {
					intervalXAxis = xAxis + j * AnalysisTrendChartView.this.mUnitDayInterval;
					canvas.drawLine(intervalXAxis, AnalysisTrendChartView.this.mTopYLineYAxis, intervalXAxis,
							AnalysisTrendChartView.this.mBottomYLineYAxis, AnalysisTrendChartView.this.mGridInnerLinePaint);
				}
				// Exact float equality selects the first and last labelled X, where extra inner
				// lines continue left past this view's left edge or right past its right edge.
				if(xAxis == AnalysisTrendChartView.this.mFirstLabelXAxis) {
					int interLineIndex = 0;
					intervalXAxis = xAxis;
					while(intervalXAxis >= this.getLeft()) {
						interLineIndex++;
						intervalXAxis = xAxis - interLineIndex * AnalysisTrendChartView.this.mUnitDayInterval;
						canvas.drawLine(intervalXAxis, AnalysisTrendChartView.this.mTopYLineYAxis, intervalXAxis,
								AnalysisTrendChartView.this.mBottomYLineYAxis, AnalysisTrendChartView.this.mGridInnerLinePaint);
					}
				} else if(xAxis == AnalysisTrendChartView.this.mLastLabelXAxis) {
					int interLineIndex = 0;
					intervalXAxis = xAxis;
					while(intervalXAxis <= this.getRight()) {
						interLineIndex++;
						intervalXAxis = xAxis + interLineIndex * AnalysisTrendChartView.this.mUnitDayInterval;
						canvas.drawLine(intervalXAxis, AnalysisTrendChartView.this.mTopYLineYAxis, intervalXAxis,
								AnalysisTrendChartView.this.mBottomYLineYAxis, AnalysisTrendChartView.this.mGridInnerLinePaint);
					}
				}
				intervalIndex++;
			}
		}
		
		/**
		 * Draw x tag text
		 */
		private void drawXLabelText(Canvas canvas) {
			// Labels run leftwards from mLastLabelXAxis: the first shows mEndCalendar's date and
			// each next one is mIntervalDays earlier. Like the vertical lines, the loop draws one
			// label beyond mFirstLabelXAxis. The layout editor shows a fixed placeholder instead.
			float xAxis = AnalysisTrendChartView.this.mLastLabelXAxis;
			int intervalIndex = 0;
			String dateValue;
			Calendar cal = Calendar.getInstance();
			cal.setTime(AnalysisTrendChartView.this.mEndCalendar.getTime());
			while(xAxis >= AnalysisTrendChartView.this.mFirstLabelXAxis) {
				xAxis = AnalysisTrendChartView.this.mLastLabelXAxis - intervalIndex * AnalysisTrendChartView.this.mXGridInterval;
				if(!isInEditMode()) {
				    dateValue = DateUtils.getMonthDateString(this.getContext(),  cal.getTime());
				} else {
				    dateValue = "01/01";
				}
				canvas.drawText(dateValue, xAxis, AnalysisTrendChartView.this.mXLabelYAxis, AnalysisTrendChartView.this.mTextPaint);
				cal.add(Calendar.DAY_OF_MONTH, -AnalysisTrendChartView.this.mIntervalDays);
				intervalIndex++;
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Draw line
			this.drawHorizontalLines(canvas);
			this.drawVerticalLines(canvas);
			// Draw x tag text
			this.drawXLabelText(canvas);
		}
	}
}
