/*
 * Draws a six-month chart of two averaged series, blood glucose and HbA1c, as dots joined by lines
 * over a grid, with a shaded target band and month labels underneath. The group holds four child
 * views and places them by hand when its size changes, because onLayout does nothing. At that
 * point it also works out the pixels per unit for each series. Then updatePos turns the data lists
 * into points and paths, which TrendView draws. The glucose axis is picked from
 * TDLinkConst.TrendChartYAxis by the largest value. HbA1c uses a fixed 18-to-0 axis.
 */
package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkConst;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BgHba1cTrendChartView extends ViewGroup {
	private static final String TAG = BgHba1cTrendChartView.class.getSimpleName();
	
	private Context mContext;
	private TrendView mTrendView;
	private TargetRangeView mTargetRangeView;
	private GridLineView mGridLineView;
	private XLabelView mXLabelView;
	
	private int mWidthInOnePage;
	private int mTextColor;
	private float mTextSize;
	private int mGridLineColor;
	private float mGridLineWidth;
	private float mGridInnerLineWidth;
	private int mGridInnerLineAlpha;
	private int mBgColor;
	private float mBgLineWidth;
	private int mHba1cColor;
	private float mHba1cWidth;
	private float mPointRadius;
	private int mTargetRangeColor;
	
	private Paint mGridLinePaint;
	private Paint mGridInnerLinePaint;
	private Paint mBgLinePaint;
	private Paint mTextPaint;
	private Paint mHba1cLinePaint;
	
	private String[] mYLabels;
	private String[] mYLabels2;
	
	/**
	 * The window runs from five months before today at 00:00:00 to today at 23:59:59, which gives
	 * six monthly slots.
	 */
	private Calendar mEndCal;
	private Calendar mStartCal;
	
	private float mTopYAxis;
	private float mBottomYAxis;
	private float mLeftXAxis;
	private float mRightXAxis;
	private float mXInterval;
	/**
	 * Pixels per data unit: a value v is drawn v times this interval above the grid bottom.
	 */
	private float mBgYInterval;
	private float mHba1cYInterval;
	
	/**
	 * Index 0 is drawn in the rightmost slot and higher indexes move left. Only the first six
	 * entries are used, and a value of 0 leaves that slot without a point.
	 */
	private List<Integer> BG_ave;
	private List<Integer> HbA1c_ave;
	
	private List<PointF> mBgPoints;
	private Path mBgPath;
	
	private List<PointF> mHba1cPoints;
	private Path mHba1cPath;
	
	/**
	 * Pixel limits of the shaded band, in glucose units, taken from the saved AC, PC and general
	 * targets.
	 */
	private int mTargetRangeHigh;
	private int mTargetRangeLow;

	public BgHba1cTrendChartView(Context context) {
		super(context);
		
		initAttrs(context, null);
		
		init(context);
	}
	
	public BgHba1cTrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttrs(context, attrs);
		init(context);
	}
	
	public BgHba1cTrendChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initAttrs(context, attrs);
		init(context);
	}

	/**
	 * Children are positioned in setSubViewLayout from onSizeChanged instead, so nothing is done
	 * here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Layout must come first, because updatePos reads the grid child's right, bottom and
		// width, which stay 0 until it has been laid out.
		setSubViewLayout(w, h);
		
		updatePos();
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		
		// Each attribute falls back to the given default when the layout does not set it. The
		// TypedArray is recycled in finally even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartView, 0, 0);
		
		try {
			mTextColor = a.getColor(R.styleable.TrendChartView_x_label_text_color, Color.BLACK);
			mTextSize = a.getDimension(R.styleable.TrendChartView_x_label_text_size, 10f);
			mGridLineColor = a.getColor(R.styleable.TrendChartView_grid_line_color, Color.BLACK);
			mGridLineWidth = a.getDimension(R.styleable.TrendChartView_grid_line_width, 2f);
			mGridInnerLineWidth = a.getDimension(R.styleable.TrendChartView_grid_inner_line_width, 2f);
			mGridInnerLineAlpha = a.getInt(R.styleable.TrendChartView_grid_inner_line_alpha, 100);
			mBgColor = a.getColor(R.styleable.TrendChartView_bg_line_color, Color.BLACK);
			mBgLineWidth = a.getDimension(R.styleable.TrendChartView_bg_line_width, 2f);
			mHba1cColor = a.getColor(R.styleable.TrendChartView_hba1c_line_color, Color.BLACK);
			mHba1cWidth = a.getDimension(R.styleable.TrendChartView_hba1c_line_width, 2f);
			mPointRadius = a.getDimension(R.styleable.TrendChartView_point_radius, 2f);
			mTargetRangeColor = a.getColor(R.styleable.TrendChartView_target_range_color, Color.BLACK);
			
		} finally {
			a.recycle();
		}
	}
	
	/**
	 * Finds the largest glucose average and returns a copy of the first axis whose top label
	 * leaves at least 20 units of headroom. With no data, or with no axis tall enough, the first
	 * axis is returned.
	 */
	private String[] getYAxisList () {
		boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		String[] rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), TDLinkConst.TrendChartYAxis.get(0).length);
		int maxVO = 0;
		if(BG_ave != null && BG_ave.size() > 0){
			maxVO = BG_ave.get(0);
			for(int i = 1; i < BG_ave.size(); i++){
				int vo  = BG_ave.get(i);
				if(maxVO < vo)
					maxVO = vo;
			}
		}
	
		if (maxVO != 0) {
			// pick the first axis whose top leaves at least 20 above the highest value
			for (String[] temp : TDLinkConst.TrendChartYAxis) {
				// The top label must parse as an integer. For example, a maximum of 380 fits an
				// axis topped by 400 (380 <= 380), while a maximum of 390 moves on to the next
				// axis.
				if (maxVO <= (Integer.valueOf(temp[0]) - 20) ) {
					rtn_array = Arrays.copyOf(temp, temp.length);
					break;
				}
			}
		} else {
			rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), TDLinkConst.TrendChartYAxis.get(0).length);
		}
		return rtn_array;
	}
	
	/**
	 * It has ten labels with steps of 2, so its grid lines fall on the same rows as a ten-label
	 * glucose axis.
	 */
	private String[] getYAxisList2() {
		String[] rtn_array = new String[] { "18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0" };
		return rtn_array;
	}
	
	private void init(Context context) {
		mContext = context;
		
		BG_ave = new ArrayList<Integer>();
		HbA1c_ave = new ArrayList<Integer>();
		
		mBgPoints = new ArrayList<PointF>();
		mHba1cPoints = new ArrayList<PointF>();
		
		mEndCal = Calendar.getInstance();
		mEndCal.set(Calendar.HOUR_OF_DAY, 23);
		mEndCal.set(Calendar.MINUTE, 59);
		mEndCal.set(Calendar.SECOND, 59);
		
		mStartCal = Calendar.getInstance();
		mStartCal.setTime(mEndCal.getTime());
		mStartCal.add(Calendar.MONTH, -5);
		mStartCal.set(Calendar.HOUR_OF_DAY, 0);
	    mStartCal.set(Calendar.MINUTE, 0);
	    mStartCal.set(Calendar.SECOND, 0);
		
		// The layout preview gets a fixed 450-to-0 axis without reading preferences.
		if (isInEditMode()) {
			mYLabels = new String [] {
					"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
		} else {
			mYLabels = getYAxisList();
		}
		mYLabels2 = getYAxisList2();
		
		initPaints();
		initViews();
		
		setTargetRange();
	}
	
	private void initPaints() {
		initGridLinePaint();
		initGridInnerLinePaint();
		initXLabelTextPaint();
		initBgLinePaint();
		initHba1cLinePaint();
	}
	
	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		
		// The attribute defaults are 2, so this dp fallback applies only when a layout sets a
		// width of zero or less.
		if (mGridLineWidth > 0) {
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initGridInnerLinePaint() {
		mGridInnerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridInnerLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridInnerLinePaint.setColor(mGridLineColor);
		// Alpha is set after setColor because setColor also replaces the paint's alpha.
		mGridInnerLinePaint.setAlpha(mGridInnerLineAlpha);
		
		if (mGridInnerLineWidth > 0) {
			mGridInnerLinePaint.setStrokeWidth(mGridInnerLineWidth);
		} else {
			mGridInnerLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initXLabelTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	private void initBgLinePaint() {
		mBgLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBgLinePaint.setColor(mBgColor);
		
		if (mBgLineWidth > 0) {
			mBgLinePaint.setStrokeWidth(mBgLineWidth);
		} else {
			mBgLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initHba1cLinePaint() {
		mHba1cLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHba1cLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mHba1cLinePaint.setColor(mHba1cColor);
		
		if (mHba1cWidth > 0) {
			mHba1cLinePaint.setStrokeWidth(mHba1cWidth);
		} else {
			mHba1cLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	/**
	 * Children draw in the order they are added, so the target band covers the grid lines and the
	 * trend lines are drawn on top of both.
	 */
	private void initViews() {
		mXLabelView = new XLabelView(getContext());
		addView(mXLabelView);
		
		mGridLineView = new GridLineView(getContext());
		addView(mGridLineView);
		
		mTargetRangeView = new TargetRangeView(getContext());
		addView(mTargetRangeView);
		
		mTrendView = new TrendView(getContext());
		addView(mTrendView);
	}
	
	private void setTargetRange() {
		int targetRangeLows [] = new int [3];
		int targetRangeHighs [] = new int [3];
		int lowValue;
		int highValue;
		
		// 0: AC, 1: PC, 2: general
		for (int i = 0; i < 3; i++) {
			
			switch (i) {
			
				case 0:
					// The cast expects each preference to be stored as an Integer; any other
					// stored type throws ClassCastException.
					lowValue = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getContext(),
							"AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
					highValue = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getContext(),
							"AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH);
					break;
					
				case 1:
					lowValue = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getContext(),
							"PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
					highValue = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getContext(),
							"PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);
					break;
					
				case 2:
					lowValue = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getContext(),
							"GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
					highValue = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getContext(),
							"GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH);
					break;
					
				default:
					lowValue = 0;
					highValue = 0;
					break;
			}
			
			targetRangeLows[i] = lowValue;
			targetRangeHighs[i] = highValue;
		}
		
		// The band uses element 0 of the lows and element 2 of the highs after both arrays pass
		// through MathUtils.quick.
		MathUtils.quick(targetRangeLows);
		MathUtils.quick(targetRangeHighs);
		
		mTargetRangeLow = targetRangeLows[0];
		mTargetRangeHigh = targetRangeHighs[2];
	}
	
	private void setSubViewLayout(float width, float height) {
		if (width <= 0 || height <= 0) {
			return;
		}

		Rect bounds = new Rect();

		// The bottom label strip is 1.5 times the height of a sample "00/00" label.
		String measureText = "00/00";
		mTextPaint.getTextBounds(measureText, 0, measureText.length(), bounds);

		RectF textBounds = new RectF(
				0,
				height - (bounds.height() * 1.5f),
				width,
				height);
		// The grid is inset by half the point radius on the top, left and right, and by half the
		// radius above the label strip.
		mTopYAxis = (float)mPointRadius / 2;
		mBottomYAxis = height - textBounds.height() - (float)mPointRadius / 2;
		mLeftXAxis = (float)mPointRadius / 2;
		mRightXAxis = width - (float)mPointRadius / 2;

		RectF gridLineBounds = new RectF(mLeftXAxis, mTopYAxis, mRightXAxis, mBottomYAxis);

		mXInterval = gridLineBounds.width() / 6.0f;
		// Pixels per unit equal the grid height divided by the label span (top minus last). For
		// example, a 450 px grid with labels 450 to 0 gives 1 px per unit.
		mBgYInterval = gridLineBounds.height() / (Float.valueOf(mYLabels[0]) - Float.valueOf(mYLabels[mYLabels.length - 1]));
		mHba1cYInterval = gridLineBounds.height() / (Float.valueOf(mYLabels2[0]) - Float.valueOf(mYLabels2[mYLabels2.length - 1]));

		// Values are measured up from the grid bottom. For example, with bottom 500, interval 1,
		// low 70 and high 180, the band runs from y=320 to y=430. The larger y is named top, so
		// the RectF below stays ordered.
		float top = mBottomYAxis - (mTargetRangeLow * mBgYInterval);
		float bottom = mBottomYAxis - (mTargetRangeHigh * mBgYInterval);

		RectF targetRangeBounds = new RectF(0, bottom, width, top);
		// TrendView starts at the group's origin, so the grid child's parent coordinates used in
		// updatePos can be drawn directly in it.
		RectF trendBounds = new RectF(0, 0, width, textBounds.top);

		mXLabelView.layout((int) textBounds.left, (int) textBounds.top, (int) textBounds.right, (int) textBounds.bottom);
		mGridLineView.layout((int) gridLineBounds.left, (int) gridLineBounds.top, (int) gridLineBounds.right, (int) gridLineBounds.bottom);
		mTargetRangeView.layout((int) targetRangeBounds.left, (int) targetRangeBounds.top, (int) targetRangeBounds.right, (int) targetRangeBounds.bottom);
		mTrendView.layout((int) trendBounds.left, (int) trendBounds.top, (int) trendBounds.right, (int) trendBounds.bottom);
	}
	
	private void updatePos() {
		mBgPoints.clear();
		mHba1cPoints.clear();
		
		mBgPath = new Path();
		mHba1cPath = new Path();

		// Slot width in whole grid pixels. It matches mXInterval apart from the float-to-int
		// truncation in layout.
		float area_H =  mGridLineView.getWidth() / 6.0f;

		float xPos;
		float yPos;
		int value;
		
		if (BG_ave != null) {
			for (int i = 0; i < 6; i++) {
				if (i >= BG_ave.size()) {
					break;
				}
				value = BG_ave.get(i);
				
				// zero means no data for that month
				if (value == 0) {
					continue;
				}

				// Points sit at slot centres counted from the right. For example, with grid right
				// 605 and width 600, i=0 gives x=555 and i=1 gives x=455, under the labels for the
				// last two months.
				xPos = mGridLineView.getRight() - (area_H / 2) - (i * mXInterval);
				yPos = mGridLineView.getBottom() - (mBgYInterval * value);
				
				mBgPoints.add(new PointF(xPos, yPos));

				// The path starts at the first drawn point, and later points join it even across
				// skipped zero slots.
				if (mBgPoints.size() == 1) {
					mBgPath.moveTo(xPos, yPos);
				} else {
					mBgPath.lineTo(xPos, yPos);
				}
			}
		}
		
		if (HbA1c_ave != null) {
			for (int i = 0; i < 6; i++) {
				if (i >= HbA1c_ave.size()) {
					break;
				}
				value = HbA1c_ave.get(i);
				
				if (value == 0) {
					continue;
				}
	
				xPos = mGridLineView.getRight() - (area_H / 2) - (i * mXInterval);
				yPos = mGridLineView.getBottom() - (mHba1cYInterval * value);
				
				mHba1cPoints.add(new PointF(xPos, yPos));
	
				if (mHba1cPoints.size() == 1) {
					mHba1cPath.moveTo(xPos, yPos);
				} else {
					mHba1cPath.lineTo(xPos, yPos);
				}
			}
		}
		
	}
	/**
	 * Replaces both lists and, outside the layout preview, picks a new glucose axis. Points and
	 * paths are rebuilt only by updatePos, which runs from onSizeChanged.
	 */
	public void setData(List<Integer> BG_ave,  List<Integer> HbA1c_ave) {
		this.BG_ave = BG_ave;
		this.HbA1c_ave = HbA1c_ave;
		if (!isInEditMode()) {
			mYLabels = getYAxisList();
		}
	}
   
	/**
	 * Returns the same array the chart uses for its scale, not a copy.
	 */
	public String[] getBgYLabels() {
		return mYLabels;
	}

	private class GridLineView extends View {
		public GridLineView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			drawVerticalLines(canvas);
			drawHorizontalLines(canvas);
		}

		private void drawVerticalLines(Canvas canvas) {
			float x = 0;
			float y = 0;

			float area_H = getWidth() / 6.0f;
			// Faint lines every quarter of a slot, from x=0 up to the width.
			float area_h = area_H / 4;

			do {
				canvas.drawLine(x, 0, x, getHeight(), mGridInnerLinePaint);
				x += area_h;
			} while (x <= getWidth());

			// Solid lines through the six slot centres, matching the label and point positions.
			for (int i = 0; i < 6; i++) {
				x = (float)(area_H / 2) + (i * area_H);
				canvas.drawLine(x, y, x, getHeight(), mGridLinePaint);
			}
		}

		private void drawHorizontalLines(Canvas canvas) {
			float x = 0;
			float y = 0;

			// Rows follow the glucose label count: ten labels give nine intervals, each split into
			// four faint lines. The solid lines run from y=0 to the full height.
			float area_V = getHeight() / (float)(mYLabels.length - 1);
			float area_v = area_V / 4;

			y += area_v;
			do {
				canvas.drawLine(x, y, getWidth(), y, mGridInnerLinePaint);
				y += area_v;
			} while (y <= getHeight());

			for (int i = 0; i < mYLabels.length; i++) {
				y = i * area_V;
				canvas.drawLine(x, y, getWidth(), y, mGridLinePaint);
			}
		}
	}

	private class TargetRangeView extends View {
		public TargetRangeView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Fills the whole child, whose bounds setSubViewLayout set to the target band.
			canvas.drawColor(mTargetRangeColor);
		}
	}

	private class TrendView extends View {
		public TrendView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBgPoints != null && mBgPoints.size() > 0) {
				for (PointF p : mBgPoints) {
					// Dots use the fill-and-stroke line paint, so they are drawn solid.
					canvas.drawCircle(p.x, p.y, mPointRadius, mBgLinePaint);
				}

				// draw path
				Paint paint = new Paint(mBgLinePaint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(mBgPath, paint);
			}
			
			if (mHba1cPoints != null &&  mHba1cPoints.size() > 0) {
				for (PointF p : mHba1cPoints) {
					canvas.drawCircle(p.x, p.y, mPointRadius, mHba1cLinePaint);
				}
				Paint paint = new Paint(mHba1cLinePaint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(mHba1cPath, paint);
			}
		}
	}

	private class XLabelView extends View {
		public XLabelView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Rect bounds = new Rect();
			String measureText = "00/00";
			mTextPaint.getTextBounds(measureText, 0, measureText.length(), bounds);

			float area_H = getWidth() / 6.0f;

			String strText;
			Calendar cal = Calendar.getInstance();
			cal.setTime(mStartCal.getTime());
			for (int i = 0; i < 6; i++) {
				// Calendar.MONTH counts from 0, hence the +1. Each label shows the month and day
				// of one step from the start date.
				strText = String.format("%02d/%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
				float xPos = (float)(area_H / 2) + (i * area_H);
				// Using the text height as the baseline puts the top of the label near the top of
				// the strip.
				canvas.drawText(strText, xPos, bounds.height(), mTextPaint);
				cal.add(Calendar.MONTH, 1);
				
			}
		}
	}

}
