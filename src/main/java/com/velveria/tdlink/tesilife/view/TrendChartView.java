/*
 * Draws a horizontally scrollable blood glucose trend chart as a ViewGroup with six stacked child
 * views: a grid with date labels, a target-range band, one trend line each for the AC, PC and
 * General slots, and a layer of measurement dots. Construction reads the styled attributes, then
 * loads records (fixed demo records in the layout editor, otherwise BG-type records from
 * AnalysisService for a 100-day window), picks the Y axis labels and builds the paints. onMeasure
 * makes the view several screen pages wide. onSizeChanged then computes all pixel geometry, maps
 * dates and readings to coordinates, chooses a scroll position and lays out the children. The
 * children hold no data of their own; their onDraw methods read the outer view's point lists,
 * paints and geometry fields.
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

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkConst;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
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
 * ChartView of measure records
 */

public class TrendChartView extends ViewGroup {
	private static final String TAG = "TrendChartView";
	
	/**
	 * Subviews of this view
	 */
	private GridLineView mGridLineView;
	private TargetRangeView mTargetRangeView;
	private TrendLineView mAcTrendLineView;
	private TrendLineView mPcTrendLineView;
	private TrendLineView mGenTrendLineView;
	private TrendPointView mTrendPointView;
	
	/**
	 * Colors
	 */
	private int mTextColor;
	private int mGridLineColor;
	private int mAcTrendColor;
	private int mPcTrendColor;
	private int mGenTrendColor;
	private int mTargetRangeColor;
	
	/**
	 * Drawing related
	 */
	private float mTextSize;
	private float mTextPaddingBottom;
	private float mGridLineWidth;
	private float mGridInnerLineWidth;
	private float mAcTrendLineWidth;
	private float mPcTrendLineWidth;
	private float mGenTrendLineWidth;
	private float mTrendPointRadius;
	private float mTopYLineMarginTop;
	private float mBottomYLineMarginBottom;
	private int mGridInnerLineAlpha;
	/**
	 * Defaults to Seven in init. It selects the days between X labels, the number of inner grid
	 * lines per labelled interval and the total width from getSuggestedMinimumWidth.
	 */
	private TDLinkEnum.ScaleDay mScaleDay;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private AnalysisService mAnalysisService;
	/**
	 * Set as a side effect of getSuggestedMinimumWidth. One page holds seven labelled grid
	 * intervals, because onSizeChanged divides this width by 7.
	 */
	private int mWidthInOnePage;
	/**
	 * In normal mode these come from preferences as the first entry of the three lows and the
	 * third entry of the three highs. In edit mode they are fixed at 70 and 140.
	 */
	private int mTargetRangeHigh;
	private int mTargetRangeLow;
	/**
	 * mRecords holds every loaded record. mPositionedRecords holds only those that fell inside the
	 * view, with their pixel positions set.
	 */
	private List<TrendChartVO> mRecords;
	private List<TrendChartVO> mPositionedRecords;
	/**
	 * Labels from top to bottom; the first one is parsed as the value drawn at the top grid line,
	 * so every entry must be a number string.
	 */
	private String[] mYLabels;
	private float mYGridInterval;
	private float mXGridInterval;
	private float mFirstLabelXAxis;
	private float mLastLabelXAxis;
	private float mTopYLineYAxis;
	private float mBottomYLineYAxis;
	private float mXLabelYAxis;
	/**
	 * When this is set and equals a key of mChartDateXPosMap exactly, to the millisecond, the
	 * scroll target centres on it instead of on the latest record.
	 */
	private Date mCenterDate;
	/**
	 * Keys start at mEndCalendar's time and step back one day each; values are the X pixel of that
	 * day. The map is rebuilt on every size change.
	 */
	private Map<Date, Float> mChartDateXPosMap;
	private Calendar mDrawCalendar;
	private float mMaxMeasureValue;
	private float mMeasureValueInterval;
	/**
	 * Pixels per minute, per day and per inner grid step, all derived from mXGridInterval in
	 * setTimeUnitInterval.
	 */
	private float mMinuteInterval;
	private float mDayInterval;
	/**
	 * End is one day after the current date object, and start is 100 days before end; together
	 * they bound the database query.
	 */
	private Calendar mEndCalendar;
	private Calendar mStartCalendar;
	private float mUnitDayInterval;
	/**
	 * Number of days between two adjacent X labels: 1, 2 or 5 depending on mScaleDay.
	 */
	private int mIntervalDays;

	private List<PointF> mAcPoints;
	private List<PointF> mGenPoints;
	private List<PointF> mPcPoints;
	/**
	 * Every in-view point regardless of slot, in record order; used for the point layer's bounds.
	 */
	private List<PointF> mMeasurePoints;
	private List<Date> mRecordDates;
	private Paint mTextPaint;
	private Paint mGridLinePaint;
	private Paint mGridInnerLinePaint;
	private Paint mACLinePaint;
	private Paint mPcLinePaint;
	private Paint mGenLinePaint;
	/**
	 * X offset a scrolling container can scroll to, computed by findTheLeastRecordDateXAxis on
	 * each size change.
	 */
	private float mScrollToX;
	private Paint mMeasurePointPaint;

	/**
	 * Each constructor reads attributes before init because init builds the paints from those
	 * colours and widths. Outside edit mode init also opens the database and queries records here.
	 */
	public TrendChartView(Context context) {
		super(context);
		initAttrs(context, null);
		init();
	}

	public TrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public TrendChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}

	/**
	 * Returns the live map, which is cleared and refilled on each size change.
	 */
	public Map<Date, Float> getChartDateXAxisMap() {
		return mChartDateXPosMap;
	}

	public List<TrendChartVO> getRecords() {
		return mRecords;
	}

	public TDLinkEnum.ScaleDay getScaleDay() {
		return mScaleDay;
	}

	public float getScrollToX() {
		return mScrollToX;
	}
	
	public int getWidthInOnePage() {
		return mWidthInOnePage;
	}
	
	/**
	 * Ask the parent view to resize this view
	 */
	public void requestNewTrendChartLayout() {
		int w = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int h = getHeight();
		this.setLayoutParams(new FrameLayout.LayoutParams(w, h));
	}

	/**
	 * Scans every glucose record, with no date range, for the highest value and returns a copy of
	 * the first Y label list in TDLinkConst.TrendChartYAxis whose top label is at least 20 above
	 * it. For example, a list topped by "300" fits a maximum of 280 but not 281. With no records,
	 * or if no list fits, the first list is kept.
	 */
	private String[] getYAxisList() {
		//Find measure date range
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		List<MedicalRecordVO> vos = mAnalysisService.findGlucoseMedicalRecords(null, null, isDemo);
		MedicalRecordVO maxVO = null;
		double maxVoValue = 0;
		String[] rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), TDLinkConst.TrendChartYAxis.get(0).length);
		
		if(vos != null && vos.size() > 0) {
			maxVO = vos.get(0);
			// Records are read as BGRecordVO through getGlucose, or otherwise cast to
			// ExtraBGRecordVO and read through getValue; any other subtype would throw
			// ClassCastException at the cast.
			if(maxVO instanceof BGRecordVO) {
				maxVoValue = ((BGRecordVO)maxVO).getGlucose();
			} else if(maxVO instanceof ExtraBGRecordVO) {
				maxVoValue = ((ExtraBGRecordVO)maxVO).getValue();
			}
			for(int i = 1; i < vos.size(); i++) {
				MedicalRecordVO vo = vos.get(i);
				double voValue;
				if(vo instanceof BGRecordVO) {
					voValue = ((BGRecordVO)vo).getGlucose();
					((BGRecordVO)vo).getMeasurementType();
					maxVoValue = maxVO instanceof BGRecordVO ? ((BGRecordVO)maxVO).getGlucose() : ((ExtraBGRecordVO)maxVO).getValue();
				} else {
					voValue = ((ExtraBGRecordVO)vo).getValue();
					((ExtraBGRecordVO)vo).getMeasurementType();
					maxVoValue = maxVO instanceof BGRecordVO ? ((BGRecordVO)maxVO).getGlucose() : ((ExtraBGRecordVO)maxVO).getValue();
				}
				if(maxVoValue < voValue) {
					maxVO = vo;
					maxVoValue = voValue;
				}
			}
		} 
		if(maxVO != null) {
			for(String[] list : TDLinkConst.TrendChartYAxis) {
				if(maxVoValue <= Integer.valueOf(list[0]) - 20) {
					rtn_array = Arrays.copyOf(list, list.length);
					break;
				}
			}
		} else {
			rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), TDLinkConst.TrendChartYAxis.get(0).length);
		}
		return rtn_array;
	}

	public String[] getYLabels() {
		return mYLabels;
	}

	public void setCenterDate(Date centerDate) {
		this.mCenterDate = centerDate;
	}

	/**
	 * Only the label interval days change here. Widths and pixel intervals are recomputed in
	 * onSizeChanged, so a new layout pass, for example through requestNewTrendChartLayout, is
	 * needed before the new scale shows.
	 */
	public void setScaleDay(TDLinkEnum.ScaleDay scaleDay) {
		this.mScaleDay = scaleDay;
		setXLabelIntervaleDays();
	}

	/**
	 * Called at the start of setMeasureData so that repeated size changes do not accumulate stale
	 * points.
	 */
	private void clearPoints() {
		mAcPoints.clear();
		mPcPoints.clear();
		mGenPoints.clear();
		mMeasurePoints.clear();
		mRecordDates.clear();
		mPositionedRecords.clear();
	}

	/**
	 * interval / 2 is integer division on an even count, so interval / 2 * mUnitDayInterval equals
	 * half a grid interval. For Seven with a grid interval of 60 px the offset is 30 + 30 * 60 =
	 * 1830 px, and the result is the X that lies 30 days before the last label, measured from this
	 * view's left edge.
	 */
	public int getMinimizedDatePos() {
		int interval = getInnerInterval();
		int x = (int) ((interval / 2 * mUnitDayInterval) + mDayInterval * 30);
		return getWidth() - x;
	}

	/**
	 * Used only in the layout editor. Each demo entry is placed 31 - DEMO_BG_DAYS[i] days before
	 * now, and the DEMO_BG_* arrays are read in parallel, so they must be at least as long as
	 * DEMO_BG_DAYS.
	 */
	private void createDemoRecords() {
		mTargetRangeLow = 70;
		mTargetRangeHigh = 140;

		mRecords = new ArrayList<TrendChartVO>();
		int len = TDLinkConst.DEMO_BG_DAYS.length;

		for (int i = 0; i < len; i++) {
			BGRecordVO bgRecordVO = new BGRecordVO();
			Calendar calendar = Calendar.getInstance();
			int days = 31 - TDLinkConst.DEMO_BG_DAYS[i];
			calendar.add(Calendar.DAY_OF_MONTH, -days);

			String time = TDLinkConst.DEMO_BG_TIMES[i];
			// The time string is cut at fixed positions as HH:mm:ss, so "08:30:15" gives hour 8,
			// minute 30 and second 15.
			calendar.set(Calendar.HOUR_OF_DAY,
					Integer.valueOf(time.substring(0, 2)));
			calendar.set(Calendar.MINUTE,
					Integer.valueOf(time.substring(3, 5)));
			calendar.set(Calendar.SECOND,
					Integer.valueOf(time.substring(6, 8)));
			calendar.set(Calendar.MILLISECOND, 0);

			bgRecordVO.setMeasureDate(calendar.getTime());
			bgRecordVO.setGlucose(TDLinkConst.DEMO_BG_VALUES[i]);
			bgRecordVO.setSlot(TDLinkConst.DEMO_BG_SLOTS[i]);

			TrendChartVO trendChartVO = new TrendChartVO();
			trendChartVO.setVo(bgRecordVO);
			mRecords.add(trendChartVO);
		}
	}

	/**
	 * Joins consecutive points in list order with straight segments, so n points give n - 1
	 * segments and zero or one point draws nothing. Points are stored in the parent's coordinates,
	 * and subtracting the child's left and top puts them at the same place inside the child's
	 * canvas. The order is the record order, not sorted by X.
	 */
	private void drawTrendLinePath(Canvas canvas, int adjustX, int adjustY,
			List<PointF> points, BloodGlucoseType bloodGlucoseType) {
		
		int finalPointIndex = points.size() - 2;
		int pointSize = points.size();
		for (int i = 0; i < pointSize; i++) {
			PointF pointF = points.get(i);
			if(pointSize < 2 || i > finalPointIndex) {
				continue;
			}
			
			float startX = pointF.x - adjustX;
			float startY = pointF.y - adjustY;
			PointF endPointF = points.get(i + 1);
			float stopX = endPointF.x - adjustX;
			float stopY = endPointF.y - adjustY;

			switch (bloodGlucoseType) {
			case General:
				canvas.drawLine(startX, startY, stopX, stopY, mGenLinePaint);
				break;
			case AC:
				canvas.drawLine(startX, startY, stopX, stopY, mACLinePaint);
				break;
			case PC:
				canvas.drawLine(startX, startY, stopX, stopY, mPcLinePaint);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * To find the least record date on x-asix position
	 */
	private void findTheLeastRecordDateXAxis() {
		boolean needFindLeastRecordDateXAxis = true;
		if (mCenterDate != null) {
			Float chartDateXAxis = mChartDateXPosMap.get(mCenterDate);
			if (chartDateXAxis != null) {
				needFindLeastRecordDateXAxis = false;
				mScrollToX = chartDateXAxis
						- Math.round(mXGridInterval * 3.5f);
			}
		}
		if (needFindLeastRecordDateXAxis) {
			Collections.sort(mRecordDates, new Comparator<Date>() {

				@Override
				public int compare(Date date1, Date date2) {
					return date1.compareTo(date2);
				}

			});

			if(mRecordDates.size() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mRecordDates.get(mRecordDates.size() - 1));
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				Date scrollToDate = DateUtils.getDayBeginToDateObj(calendar.getTime());
				// The lookup hits only when the map key for that day carries exactly the time that
				// getDayBeginToDateObj returns, because Date equality compares milliseconds.
				Float chartDateXAxis = mChartDateXPosMap.get(scrollToDate);
				if (chartDateXAxis != null) {
					mScrollToX = chartDateXAxis
							- Math.round(6.5 * mXGridInterval);
				} else {
					mScrollToX = getWidth();
				}
			} else {
				mScrollToX = getWidth();
			}
		}
	}

	/**
	 * Needs mAnalysisService from setInstance and both calendars from init. Only records whose
	 * measurement type is BG are wrapped for the chart; other types in the window are dropped.
	 */
	private List<TrendChartVO> findTrendChartDataSource() {
		//Switch to demo mode or normal mode
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		List<MedicalRecordVO> vos = mAnalysisService.findGlucoseMedicalRecords(mStartCalendar.getTime(), mEndCalendar.getTime(), isDemo);
		MeasurementType voType;
		List<TrendChartVO> trendChartRecords = new ArrayList<TrendChartVO>();
		
		for(MedicalRecordVO vo : vos) {
			if(vo instanceof BGRecordVO) {
				voType = ((BGRecordVO)vo).getMeasurementType();
			} else {
				voType = ((ExtraBGRecordVO)vo).getMeasurementType();
			}
			if(voType == MeasurementType.BG) {
				TrendChartVO trendChartVO = new TrendChartVO();
				trendChartVO.setVo(vo);
				trendChartRecords.add(trendChartVO);
			}
		}
		return trendChartRecords;
	}

	/**
	 * Number of inner divisions per labelled grid interval: 4, 8 or 16. Any other ScaleDay gives
	 * 0.
	 */
	private int getInnerInterval() {
		int innerIntervals = 0;
		switch (mScaleDay) {
		case Seven:
			innerIntervals = 4;
			break;
		case Foruteen:
			innerIntervals = 8;
			break;
		case Thirdty:
			innerIntervals = 16;
			break;
		default:
			break;
		}
		return innerIntervals;
	}

	/**
	 * Compute the actual size of trend line views and trend point views
	 * 
	 * @param measurePoints Measurement points
	 * @param defaultWidth Default width
	 * @param defaultHeight Default height
	 * @return boundary
	 */
	private RectF getTrendLineAndPointViewBounds(List<PointF> measurePoints, float defaultWidth, float defaultHeight) {
		// Sorting a copy keeps the caller's list in record order, which drawTrendLinePath relies
		// on for joining segments.
		List<PointF> points = new ArrayList<PointF>(measurePoints);
		RectF mBounds;

		if (points.size() > 0) {
			Collections.sort(points, new Comparator<PointF>() {
				@Override
				public int compare(PointF point1, PointF point2) {
					return Float.compare(point1.x, point2.x);
				}
			});
			float left = points.get(0).x;
			float right = points.get(points.size() - 1).x;

			Collections.sort(points, new Comparator<PointF>() {
				@Override
				public int compare(PointF point1, PointF point2) {
					return Float.compare(point1.y, point2.y);
				}
			});
			float top = points.get(0).y;
			float bottom = points.get(points.size() - 1).y;

			// The extremes are padded by 10 px, but in any dimension whose span is below the
			// default the full 0 to default range is used. For example, points spanning X 100 to
			// 150 with a default width of 1000 give left 0 and right 1000.
			float width = right - left;
			float height = bottom - top;

			float tmp_left = left - 10;
			float tmp_right = right + 10;
			float tmp_top = top - 10;
			float tmp_bottom = bottom + 10;

			if (width < defaultWidth) {
				tmp_left = 0;
				tmp_right = defaultWidth;
			}
			if (height < defaultHeight) {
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
	 * Draws the background grid and the date labels entirely from the outer view's geometry
	 * fields; it is laid out to fill the chart.
	 */
	private class GridLineView extends View {
		public GridLineView(Context context) {
			super(context);
		}

		/**
		 * One major line is drawn per Y label, with four fainter lines splitting each gap into
		 * fifths. Ten labels give 10 major and 36 inner lines.
		 */
		private void drawHorizontalLines(Canvas canvas) {
			int len = mYLabels.length;
			for (int i = 0; i < len; i++) {
				float yAxis = mTopYLineYAxis + i
						* mYGridInterval;

				canvas.drawLine(getLeft(), yAxis, getRight(), yAxis,
						mGridLinePaint);
				if (i < mYLabels.length - 1) {
					float nextYAxis = mTopYLineYAxis + (i + 1)
							* mYGridInterval;
					float oneUnitInterval = (nextYAxis - yAxis) / 5f;
					for (int j = 1; j <= 4; j++) {
						float intervalYAxis = yAxis + j * oneUnitInterval;
						canvas.drawLine(getLeft(), intervalYAxis, getRight(),
								intervalYAxis, mGridInnerLinePaint);
					}
				}
			}
		}

		/**
		 * Labelled lines are drawn every mXGridInterval from the first label, each followed by
		 * innerIntervals - 1 faint lines. The bound is tested before xAxis advances, so one line
		 * past the last label is drawn too: first 50, last 250 and step 100 draw 50, 150, 250 and
		 * 350.
		 */
		private void drawVerticalLines(Canvas canvas) {
			float xAxis = 0;
			int intervalIndex = 0;
			int innerIntervals = getInnerInterval();

			while (xAxis <= mLastLabelXAxis) {
				xAxis = mFirstLabelXAxis + intervalIndex
						* mXGridInterval;
				canvas.drawLine(xAxis, mTopYLineYAxis, xAxis,
						mBottomYLineYAxis, mGridLinePaint);

				// inner vertical lines
				int len = innerIntervals - 1;
				float intervalXAxis;
				for (int j = 1; j <= len; j++) {
					intervalXAxis = xAxis + j * mUnitDayInterval;
					canvas.drawLine(intervalXAxis, mTopYLineYAxis,
							intervalXAxis, mBottomYLineYAxis, mGridInnerLinePaint);
				}

				// At the first label the faint lines continue leftward, and at the last label
				// rightward, until they pass the view's edge, so the margins are also gridded.
				if (xAxis == mFirstLabelXAxis) {
					int interLineIndex = 0;
					intervalXAxis = xAxis;
					while (intervalXAxis >= getLeft()) {
						interLineIndex++;
						intervalXAxis = xAxis - interLineIndex
								* mUnitDayInterval;
						canvas.drawLine(intervalXAxis, mTopYLineYAxis,
								intervalXAxis, mBottomYLineYAxis,
								mGridInnerLinePaint);
					}
				} else if (xAxis == mLastLabelXAxis) {
					int interLineIndex = 0;
					float intervalXAxis1 = xAxis;
					while (intervalXAxis1 <= getRight()) {
						interLineIndex++;
						intervalXAxis1 = xAxis + interLineIndex
								* mUnitDayInterval;
						canvas.drawLine(intervalXAxis1, mTopYLineYAxis,
								intervalXAxis1, mBottomYLineYAxis,
								mGridInnerLinePaint);
					}
				}
				intervalIndex++;
			}
		}

		/**
		 * Labels run right to left from the last label, starting at mEndCalendar and stepping back
		 * mIntervalDays per grid interval. This matches mChartDateXPosMap, where a day costs
		 * mXGridInterval / mIntervalDays pixels. The editor shows a fixed placeholder because it
		 * cannot format dates from app context.
		 */
		private void drawXLabelText(Canvas canvas) {
			float xAxis = mLastLabelXAxis;
			int intervalIndex = 0;
			mDrawCalendar.setTime(mEndCalendar.getTime());
			while (xAxis >= mFirstLabelXAxis) {
				xAxis = mLastLabelXAxis - intervalIndex
						* mXGridInterval;
				
				String dateValue = "01/01";
				if(!isInEditMode()) {
					dateValue = DateUtils.getMonthDateString(getContext(), mDrawCalendar.getTime());
				}
				canvas.drawText(dateValue, xAxis, mXLabelYAxis,
						mTextPaint);
				mDrawCalendar.add(Calendar.DAY_OF_MONTH, -mIntervalDays);
				intervalIndex++;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawHorizontalLines(canvas);
			drawVerticalLines(canvas);
			drawXLabelText(canvas);
		}
	}

	/**
	 * Fills its whole bounds; setTrendChartSubViewLayout sizes it to the band between the target
	 * low and high values, so the fill shows as a horizontal stripe.
	 */
	private class TargetRangeView extends View {
		public TargetRangeView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawColor(mTargetRangeColor);
		}
	}

	/**
	 * One instance per slot type; the type picks which point list and paint it draws.
	 */
	private class TrendLineView extends View {
		private BloodGlucoseType mBloodGlucoseType;

		public TrendLineView(Context context,
				BloodGlucoseType bloodGlucoseType) {
			super(context);
			mBloodGlucoseType = bloodGlucoseType;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int adjustX = getLeft();
			int adjustY = getTop();
			
			switch (mBloodGlucoseType) {
			case General:
				drawTrendLinePath(canvas, adjustX, adjustY, mGenPoints,mBloodGlucoseType);
				break;
			case AC:
				drawTrendLinePath(canvas, adjustX, adjustY, mAcPoints, mBloodGlucoseType);
				break;
			case PC:
				drawTrendLinePath(canvas, adjustX, adjustY, mPcPoints, mBloodGlucoseType);
				break;
			default:
				break;
			}
		}
	}

	private class TrendPointView extends View {
		public TrendPointView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int adjustX = getLeft();
			int adjustY = getTop();

			// The paint is shared, so a record without a General, AC or PC slot keeps the colour
			// of the previous point.
			for (TrendChartVO trendChartVO : mPositionedRecords) {
				// Records that are not BGRecordVO skip the switch as well, so they also keep the
				// previous colour, or the new Paint's default black if they come first.
				if (trendChartVO.getVo() instanceof BGRecordVO) {
					switch (((BGRecordVO)trendChartVO.getVo()).getSlot()) {
					case General:
						mMeasurePointPaint.setColor(mGenTrendColor);
						break;
					case AC:
						mMeasurePointPaint.setColor(mAcTrendColor);
						break;
					case PC:
						mMeasurePointPaint.setColor(mPcTrendColor);
						break;
					default:
						break;
					}
				}
				canvas.drawCircle(trendChartVO.getXPosition() - adjustX,
						trendChartVO.getYPosition() - adjustY,
						mTrendPointRadius, mMeasurePointPaint);
			}
		}
	}

	/**
	 * The view's bounds are inset by the point radius so that no accepted dot is clipped. A point
	 * outside is dropped from every list, so the trend lines simply skip it. With radius 2 and
	 * left 0, X must be at least 2.
	 */
	private boolean pointInChartView(float x, float y) {
		boolean inChartView = true;
		if (x < getLeft() + mTrendPointRadius
				|| x > getRight() - mTrendPointRadius
				|| y < getTop() + mTrendPointRadius
				|| y > getBottom() - mTrendPointRadius) {
			inChartView = false;
		}
		return inChartView;
	}

	/**
	 * Walks back one day at a time from mEndCalendar. As in drawVerticalLines, the bound is tested
	 * before xAxis is recomputed, so one day left of the first label is also mapped.
	 */
	private void setChartDateXAsisMap() {
		if (mChartDateXPosMap == null) {
			mChartDateXPosMap = new HashMap<Date, Float>();
		} else {
			mChartDateXPosMap.clear();
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mEndCalendar.getTime());
		float xAxis = mLastLabelXAxis;
		float days = 0;
		while (xAxis >= mFirstLabelXAxis) {
			xAxis = mLastLabelXAxis - mDayInterval * days;
			mChartDateXPosMap.put(calendar.getTime(), xAxis);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			days++;
		}
	}

	/**
	 * Reads the demo flag from preferences and opens the database; it runs from the constructor,
	 * so the view reaches storage as soon as it is created outside the editor.
	 */
	private void setInstance() {
		//Switch to demo mode or normal mode
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
	}

	private float getAppendOffset(float addedXPoint) {
		float newPos = (int) addedXPoint;
		if (mMeasurePoints != null && mMeasurePoints.size() > 0) {
			if (addedXPoint >= mMeasurePoints.get(mMeasurePoints.size() - 1).x
					- mTrendPointRadius * 2) {
				newPos = mMeasurePoints.get(mMeasurePoints.size() - 1).x
						- mTrendPointRadius * 2;
			}
		}
		return newPos;
	}

	/**
	 * The attribute default is 2 px, so the 2.5 dp fallback applies only when the attribute is
	 * given as zero or less. The same holds for the other line paints.
	 */
	private void initACLinePaint() {
		mACLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mACLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mACLinePaint.setColor(mAcTrendColor);
		if (mAcTrendLineWidth > 0) {
			mACLinePaint.setStrokeWidth(mAcTrendLineWidth);
		} else {
			mACLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Attributes are read by raw position in R.styleable.TrendChartView, so these indexes must
	 * follow that declaration's order; position 2 is not read. Dimensions arrive in pixels. The
	 * TypedArray is recycled even if a read throws.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TrendChartView, 0, 0);

		try {
			mTextColor = a.getColor(0, Color.BLACK);

			mTextSize = a.getDimension(1, 10f);

			mGridLineColor = a.getColor(3, Color.BLACK);

			mGridLineWidth = a.getDimension(4, 2.0f);

			mGridInnerLineWidth = a.getDimension(5, 2.0f);

			mGridInnerLineAlpha = a.getInt(6, 100);

			mAcTrendColor = a.getColor(7, Color.BLACK);

			mAcTrendLineWidth = a.getDimension(8, 2f);

			mPcTrendColor = a.getColor(9, Color.BLACK);

			mPcTrendLineWidth = a.getDimension(10, 2f);

			mGenTrendColor = a.getColor(11, Color.BLACK);

			mGenTrendLineWidth = a.getDimension(12, 2f);

			mTrendPointRadius = a.getDimension(13, 2f);

			mTargetRangeColor = a.getColor(14, Color.BLACK);

			mTopYLineMarginTop = a.getDimension(15, 10f);

			mBottomYLineMarginBottom = a.getDimension(16, 10f);

			mTextPaddingBottom = a.getDimension(17, 4f);

		} finally {
			a.recycle();
		}
	}

	private void initGenLinePaint() {
		mGenLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGenLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGenLinePaint.setColor(mGenTrendColor);
		if (mGenTrendLineWidth > 0) {
			mGenLinePaint.setStrokeWidth(mGenTrendLineWidth);
		} else {
			mGenLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initGridInnerLinePaint() {
		mGridInnerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridInnerLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridInnerLinePaint.setColor(mGridLineColor);
		// This alpha replaces the alpha of the grid colour, so inner lines share the grid colour
		// at a fixed opacity from 0 to 255, 100 by default.
		mGridInnerLinePaint.setAlpha(mGridInnerLineAlpha);

		if (mGridInnerLineWidth > 0) {
			mGridInnerLinePaint.setStrokeWidth(mGridInnerLineWidth);
		} else {
			mGridInnerLinePaint.setStrokeWidth(GuiUtils
					.convertTypeValueToPixel(getContext(), 0.2f,
							TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		if (mGridLineWidth > 0) {
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initMeasurePointPaint() {
		mMeasurePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMeasurePointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	private void initPCLinePaint() {
		mPcLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPcLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPcLinePaint.setColor(mPcTrendColor);
		if (mPcTrendLineWidth > 0) {
			mPcLinePaint.setStrokeWidth(mPcTrendLineWidth);
		} else {
			mPcLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(
					getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Children draw in the order they are added, so the grid is at the back, the target band
	 * covers it, the AC, PC and General lines come next and the dots are drawn on top.
	 */
	private void initTrendChartViews() {
		// Add grid line view
		mGridLineView = new GridLineView(getContext());
		addView(mGridLineView);

		// Add target range view
		mTargetRangeView = new TargetRangeView(getContext());
		addView(mTargetRangeView);

		// Add ac trend line view
		mAcTrendLineView = new TrendLineView(getContext(),
				BloodGlucoseType.AC);
		addView(mAcTrendLineView);

		// Add pc trend line view
		mPcTrendLineView = new TrendLineView(getContext(),
				BloodGlucoseType.PC);
		addView(mPcTrendLineView);

		// Add general trend line view
		mGenTrendLineView = new TrendLineView(getContext(),
				BloodGlucoseType.General);
		addView(mGenTrendLineView);

		// Add trend point view
		mTrendPointView = new TrendPointView(getContext());
		addView(mTrendPointView);
	}

	/**
	 * The order matters: the calendars must exist before setMeasureRecords queries the window, and
	 * mYLabels must be set before its first entry becomes mMaxMeasureValue.
	 */
	private void init() {
		mAcPoints = new ArrayList<PointF>();
		mGenPoints = new ArrayList<PointF>();
		mPcPoints = new ArrayList<PointF>();
		mMeasurePoints = new ArrayList<PointF>();
		mRecordDates = new ArrayList<Date>();
		mPositionedRecords = new ArrayList<TrendChartVO>();
		mScaleDay = TDLinkEnum.ScaleDay.Seven;
		mDrawCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();
		// Ending the window one day after the current date keeps today's readings before
		// mEndCalendar, so they plot left of the last label.
		mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
		mEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
		mStartCalendar = Calendar.getInstance();
		mStartCalendar.setTime(mEndCalendar.getTime());
		mStartCalendar.add(Calendar.DAY_OF_MONTH, -100);
		setXLabelIntervaleDays();
		setMeasureRecords();
		if(isInEditMode()) {
			mYLabels = new String[] { "450", "400", "350", "300", "250", "200",
					"150", "100", "50", "0" };
		} else {
			mYLabels = getYAxisList();
		}
		
		// Readings above this value are clamped to it in setMeasureData, so they sit on the top
		// grid line.
		mMaxMeasureValue = Float.parseFloat(mYLabels[0]);
		initXLabelTextPaint();
		initGridLinePaint();
		initGridInnerLinePaint();
		initACLinePaint();
		initPCLinePaint();
		initGenLinePaint();
		initMeasurePointPaint();
		initTrendChartViews();
	}

	private void initXLabelTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// The attribute default is 10 px, so the 10 sp fallback is used only for a size of zero or
		// less.
		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(
					getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	/**
	 * Converts each record to pixel coordinates and sorts in-view points into the per-slot lists.
	 * X is the last label's X shifted by the minutes between the reading and mEndCalendar, to the
	 * left for earlier readings. For Seven with a 60 px grid interval, a reading 1440 minutes
	 * before end lands 60 px left of the last label. Y drops linearly from the bottom line: with
	 * bottom 420 px, top 20 px and maximum 400, a value of 120 sits at 300 px.
	 */
	private void setMeasureData() {
		clearPoints();
		for (TrendChartVO trendChartVO : mRecords) {
			
			double voValue;
			MedicalRecordVO vo = trendChartVO.getVo();
			if(vo instanceof BGRecordVO) {
				voValue = ((BGRecordVO)vo).getGlucose();
			} else {
				voValue = ((ExtraBGRecordVO)vo).getValue();
			}
			Date measureDate = vo.getMeasureDate();
			// The compareTo branch below chooses the direction, and minutes is multiplied exactly
			// as returned.
			long minutes = DateUtils.calculateDefferenceInMinutes(vo.getMeasureDate().getTime(), mEndCalendar.getTimeInMillis());
			float measureValue = voValue >= mMaxMeasureValue? mMaxMeasureValue : (float)voValue;
			
			float x;
			int compareTo = measureDate.compareTo(mEndCalendar.getTime());
			if (compareTo == 0) {
				x = mLastLabelXAxis;
			} else if (compareTo > 0) {
				x = mLastLabelXAxis + mMinuteInterval * minutes;
			} else {
				x = mLastLabelXAxis - mMinuteInterval
						* minutes;
			}
			float y = mBottomYLineYAxis - mMeasureValueInterval
					* measureValue;

			//When adding data point to related point, it has to check the point is inside
			//of the window
			if (pointInChartView(x, y)) {
				// Only BGRecordVO records feed a trend line; other records still get a dot and
				// count toward the scroll target.
				if (vo instanceof BGRecordVO) {
					switch (((BGRecordVO)vo).getSlot()) {
					case General:
						mGenPoints.add(new PointF(x, y));
						break;
					case AC:
						mAcPoints.add(new PointF(x, y));
						break;
					case PC:
						mPcPoints.add(new PointF(x, y));
						break;
					default:
						break;
					}
				}

				mMeasurePoints.add(new PointF(x, y));
				trendChartVO.setPosition(x, y);
				mPositionedRecords.add(trendChartVO);
				mRecordDates.add(measureDate);
			}
		}
	}

	/**
	 * The editor gets demo records without touching preferences or the database. Otherwise the
	 * service must be created before the data source is queried.
	 */
	private void setMeasureRecords() {
		if(isInEditMode()) {
			createDemoRecords();
		} else {
			setInstance();
			setTargetRange();
			mRecords = findTrendChartDataSource();
		}
	}

	/**
	 * Reads the AC, PC and General low/high pairs from preferences, with defaults from
	 * PreferenceDefaultValue. The stored values must be Integers, because of the casts. After
	 * MathUtils.quick runs in place on each array, the first low and the third high become the
	 * band's limits.
	 */
	private void setTargetRange() {
		int[] targetRangeLows = new int[3];
		int[] targetRangeHighs = new int[3];

		int valueLow;
		int valueHigh;
		String preferenceKeyLow;
		String preferenceKeyHigh;
		Object defaultValueLow;
		Object defaultValueHigh;

		for (int i = 0; i < 3; i++) {
			valueLow = 0;
			valueHigh = 0;

			switch (i) {
			case 0:
				preferenceKeyLow = "AC_TARGET_LOW";
				preferenceKeyHigh = "AC_TARGET_HIGH";
				defaultValueLow = PreferenceDefaultValue.AC_TARGET_LOW;
				defaultValueHigh = PreferenceDefaultValue.AC_TARGET_HIGH;

				valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(getContext(),
								preferenceKeyLow, defaultValueLow);
				valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(getContext(),
								preferenceKeyHigh, defaultValueHigh);
				break;
			case 1:
				preferenceKeyLow = "PC_TARGET_LOW";
				preferenceKeyHigh = "PC_TARGET_HIGH";
				defaultValueLow = PreferenceDefaultValue.PC_TARGET_LOW;
				defaultValueHigh = PreferenceDefaultValue.PC_TARGET_HIGH;

				valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(getContext(),
								preferenceKeyLow, defaultValueLow);
				valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(getContext(),
								preferenceKeyHigh, defaultValueHigh);
				break;
			case 2:
				preferenceKeyLow = "GEN_TARGET_LOW";
				preferenceKeyHigh = "GEN_TARGET_HIGH";
				defaultValueLow = PreferenceDefaultValue.GEN_TARGET_LOW;
				defaultValueHigh = PreferenceDefaultValue.GEN_TARGET_HIGH;

				valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(getContext(),
								preferenceKeyLow, defaultValueLow);
				valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(getContext(),
								preferenceKeyHigh, defaultValueHigh);
				break;
			}

			targetRangeLows[i] = valueLow;
			targetRangeHighs[i] = valueHigh;
		}

		MathUtils.quick(targetRangeLows);
		MathUtils.quick(targetRangeHighs);

		mTargetRangeLow = targetRangeLows[0];
		mTargetRangeHigh = targetRangeHighs[2];
	}

	/**
	 * For Seven with a 60 px grid interval, inner steps are 60 / 4 = 15 px, a day is 60 / 1 = 60
	 * px and a minute is 60 / 1440 px. For Thirdty they are 3.75 px, 12 px and 12 / 1440 px.
	 */
	private void setTimeUnitInterval() {
		mUnitDayInterval = mXGridInterval / getInnerInterval();
		mDayInterval = mXGridInterval / mIntervalDays;
		mMinuteInterval = mDayInterval / (24 * 60);
	}

	private void setTrendChartSubViewLayout(float width, float height) {
		RectF gridLineBounds = new RectF(0, 0, width, height);
		// Higher values have smaller Y, so the high limit is the band's top. With the bottom at
		// 420 px, 1 px per unit and a range of 70 to 140, the band spans Y 280 to 350.
		float targetRangeLowYAxis = mBottomYLineYAxis
				- mTargetRangeLow * mMeasureValueInterval;
		float targetRangeHighYAxis = mBottomYLineYAxis
				- mTargetRangeHigh * mMeasureValueInterval;
		RectF targetRangeBounds = new RectF(0, targetRangeHighYAxis, width,
				targetRangeLowYAxis);

		// Line and dot layers are sized from their own points, but they never shrink below the
		// full chart size.
		RectF acTrendLineBounds = getTrendLineAndPointViewBounds(mAcPoints,
				width, height);
		RectF pcTrendLineBounds = getTrendLineAndPointViewBounds(mPcPoints,
				width, height);
		RectF genTrendLineBounds = getTrendLineAndPointViewBounds(mGenPoints,
				width, height);
		RectF mTrendPointBounds = getTrendLineAndPointViewBounds(mMeasurePoints,
				width, height);

		mGridLineView.layout((int) gridLineBounds.left,
				(int) gridLineBounds.top, (int) gridLineBounds.right,
				(int) gridLineBounds.bottom);
		mTargetRangeView.layout((int) targetRangeBounds.left,
				(int) targetRangeBounds.top, (int) targetRangeBounds.right,
				(int) targetRangeBounds.bottom);
		mAcTrendLineView.layout((int) acTrendLineBounds.left,
				(int) acTrendLineBounds.top, (int) acTrendLineBounds.right,
				(int) acTrendLineBounds.bottom);
		mPcTrendLineView.layout((int) pcTrendLineBounds.left,
				(int) pcTrendLineBounds.top, (int) pcTrendLineBounds.right,
				(int) pcTrendLineBounds.bottom);
		mGenTrendLineView.layout((int) genTrendLineBounds.left,
				(int) genTrendLineBounds.top, (int) genTrendLineBounds.right,
				(int) genTrendLineBounds.bottom);
		mTrendPointView.layout((int) mTrendPointBounds.left,
				(int) mTrendPointBounds.top, (int) mTrendPointBounds.right,
				(int) mTrendPointBounds.bottom);
	}

	private void setXLabelIntervaleDays() {
		switch (mScaleDay) {
		case Seven:
			mIntervalDays = 1;
			break;
		case Foruteen:
			mIntervalDays = 2;
			break;
		case Thirdty:
			mIntervalDays = 5;
			break;
		default:
			mIntervalDays = 1;
			break;
		}
	}

	/**
	 * Sets mWidthInOnePage as a side effect, which onSizeChanged later relies on; onMeasure calls
	 * this before any size change. Outside the editor the pages cover 13 * 7 * 1 = 91 days for
	 * Seven, 6 * 7 * 2 = 84 for Foruteen and 3 * 7 * 5 = 105 for Thirdty. The page width is the
	 * screen width less 51 dp.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		int width = 0;
		if(isInEditMode()) {
			mWidthInOnePage = 403;
		} else {
			Map<String, Integer> screenResolutionMap = GuiUtils
					.getScreenResolution(getContext());
			int marginLeftAndRight = Math.round(GuiUtils
					.convertTypeValueToPixel(getContext(), 51,
							TypedValue.COMPLEX_UNIT_DIP));
			mWidthInOnePage = screenResolutionMap
					.get("SCREEN_WIDTH") - marginLeftAndRight;
		}
		
		switch (mScaleDay) {
		case Seven:
			if(isInEditMode()) {
				width = mWidthInOnePage * 4;
			} else {
				width = mWidthInOnePage * 13;
			}
			break;
		case Foruteen:
			if(isInEditMode()) {
				width = mWidthInOnePage * 2;
			} else {
				width = mWidthInOnePage * 6;
			}
			break;
		case Thirdty:
			if(isInEditMode()) {
				width = mWidthInOnePage;
			} else {
				width = mWidthInOnePage * 3;
			}
			break;
		default:
			break;
		}
		return width;
	}

	/**
	 * Children are positioned only in onSizeChanged, so a layout pass without a size change leaves
	 * them where they were.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * The width never falls below the multi-page chart width plus padding; the height is taken
	 * from the spec whatever its mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getPaddingLeft() + getPaddingRight()
				+ getSuggestedMinimumWidth();
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	/**
	 * These steps depend on each other in order: the pixel intervals need the grid spacing, the
	 * date map and points need the intervals, the scroll target needs the map and the record dates
	 * collected by setMeasureData, and the child bounds need the points.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float xpad = getPaddingLeft() + getPaddingRight();
		float ypad = getPaddingTop() + getPaddingBottom();
		float width = w - xpad;
		float height = h - ypad;

		float textHeight = GuiUtils.calTextHeight(mTextPaint);
		// Half a text height is left above the top line, and one and a half text heights below the
		// bottom line leave room for the X labels.
		mTopYLineYAxis = getTop() + mTopYLineMarginTop + textHeight * 0.5f;
		mBottomYLineYAxis = getBottom() - mBottomYLineMarginBottom - textHeight
				- textHeight * 0.5f;
		// n Y labels give n - 1 gaps; ten labels over 400 px give 44.4 px per gap.
		mYGridInterval = (mBottomYLineYAxis - mTopYLineYAxis)
				/ (mYLabels.length - 1f);
		mMeasureValueInterval = Math.abs(mTopYLineYAxis - mBottomYLineYAxis)
				/ mMaxMeasureValue;
		mXGridInterval = mWidthInOnePage / 7f;
		mFirstLabelXAxis = getLeft() + mXGridInterval * 0.5f;
		mLastLabelXAxis = getRight() - mXGridInterval * 0.5f;
		mXLabelYAxis = getBottom() - mTextPaddingBottom;
		setTimeUnitInterval();
		setChartDateXAsisMap();
		setMeasureData();
		findTheLeastRecordDateXAxis();
		setTrendChartSubViewLayout(width, height);
	}
	
}
