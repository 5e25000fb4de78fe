/*
 * Draws a column of y-axis labels for a trend chart, spaced evenly from a top baseline down to a
 * bottom baseline. The constructors read the text color, size and paddings from XML attributes,
 * then build default labels and the paint. onSizeChanged turns the view height into the first
 * baseline and the gap between labels, and onDraw writes each label right-aligned at one x.
 * setType picks how later setYLabels calls format labels, using unit settings read once at
 * construction, so setType has to come before setYLabels.
 */
package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkConst;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;

import java.util.Arrays;

public class TrendChartYAxisView extends View {

	/**
	 * Labels in drawing order, top first. This is always a private copy, so converting it in place
	 * never changes the caller's array or the shared constant.
	 */
	private String [] mYLabels;
	/**
	 * Sample strings for the label column width: onSizeChanged measures "999" when glucose is in
	 * mg/dL and "99.9" otherwise.
	 */
	private static final String SAMPLE_TEXT_MGDL = "999";
	private static final String SAMPLE_TEXT_MMOL = "99.9";

	private Paint mLabelTextPaint;
	
	private float mBottomLabelTextPaddingBottom;
	private float mTopLabelTextPaddingTop;
	private float mTextLeftPadding;
	
	private int mTextColor;
	private float mTextSize;
	
	/**
	 * Labels are drawn right-aligned, so this x is the right edge of every label.
	 */
	private float mYLabelLeftXAxis;
	private float mTopYLabelYAxis;
	private float mBottomYLabelYAxis;
	private float mYGridInterval;
	
	private int mType;
	
	/**
	 * The unit settings are assigned only in init, so a later change to the setting does not reach
	 * a view that already exists.
	 */
	private TDLinkEnum.GlucoseUnit mGlucoseUnit;
	private TDLinkEnum.GlucoseUnit mCholUnit;
	private TDLinkEnum.UaUnit mUaUnit;
	
	public TrendChartYAxisView(Context context) {
		super(context);
		// initAttrs has to run before init, because init applies mTextSize and mTextColor to the
		// paint.
		initAttrs(context, null);
		init();
	}

	public TrendChartYAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public TrendChartYAxisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}
	
	private void init(){
		if(isInEditMode()){
			mYLabels = new String[] {"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
		}else{
			// Starts from the last label set in TDLinkConst.TrendChartYAxis. It is copied so that
			// the mmol/L rewrite below writes only into this view's array.
			mYLabels = Arrays.copyOf(
					TDLinkConst.TrendChartYAxis.get(TDLinkConst.TrendChartYAxis.size()-1)
					, TDLinkConst.TrendChartYAxis.get(TDLinkConst.TrendChartYAxis.size()-1).length);
		}
		
		if(!isInEditMode()){
			mGlucoseUnit = MedicalRecordUtils.getGlucoseUnitSetting(getContext());
			mCholUnit = MedicalRecordUtils.getCholUnitSetting(getContext());
			mUaUnit = MedicalRecordUtils.getUaUnitSetting(getContext());
		}else{
			mGlucoseUnit = TDLinkEnum.GlucoseUnit.mgdL;
			mCholUnit = TDLinkEnum.GlucoseUnit.mgdL;
			mUaUnit = TDLinkEnum.UaUnit.mgdL;
		}
		
        // In mmol/L, each default label is parsed, converted and rewritten with "#0.0", which
        // gives at least one integer digit and exactly one decimal.
        if(mGlucoseUnit.equals(TDLinkEnum.GlucoseUnit.mmolL)){
			
			for (int i = 0, len = mYLabels.length; i < len; i++) {
				double value = Double.parseDouble(mYLabels[i]);
				mYLabels[i] = MathUtils.convertValueToString(
						MedicalRecordUtils.convertMgdlToMmol(value)
						, "#0.0");
			}
			
		}
		
		mLabelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// A text size of 0 or less from the attributes falls back to 10sp.
		if(mTextSize > 0){
			mLabelTextPaint.setTextSize(mTextSize);	
		}else{
			mLabelTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(
					getContext()
					, 10f
					, 2));
		}
		
		mLabelTextPaint.setColor(mTextColor);
		
		// Type 0 is the format setYLabels uses until setType is called.
		mType = 0;
	}
	
	/**
	 * Only stores the type; labels already shown are not reformatted.
	 */
	public void setType(int type){
		if(mType != type){
			mType = type;
		}
	}
	
	/**
	 * Copies the labels, then reformats each one by mType. Type 0 converts to mmol/L only when the
	 * glucose setting is mmol/L. Type 5 does the same using mCholUnit and otherwise shows whole
	 * numbers. Type 4 converts to µmol/L when mUaUnit is µmol/L. Type 1 and any other type give
	 * one decimal.
	 */
	public void setYLabels(String [] yLabels){
		mYLabels = Arrays.copyOf(yLabels, yLabels.length);
		
		for (int i = 0, len = mYLabels.length; i < len; i++) {	
			
			double value = MathUtils.coverStandDoubleFormat(mYLabels[i]);
			String str = "";
			
			if(mType == 0){
				if(!mGlucoseUnit.equals(TDLinkEnum.GlucoseUnit.mmolL)){
					// For type 0 in mg/dL the loop exits at the first label, so the whole array
					// keeps the caller's strings as given.
					break;
				}else{
					str = MathUtils.convertValueToString(
							MedicalRecordUtils.convertMgdlToMmol(value)
							, "#0.0");
				}
				
			}else if(mType == 1){
				str = MathUtils.convertValueToString(value, "#0.0");
				
			}else if(mType == 5){
				if(!mCholUnit.equals(TDLinkEnum.GlucoseUnit.mmolL)){
					// "###" formats the value with no decimals.
					str = MathUtils.convertValueToString(value, "###");
				}else{
					str = MathUtils.convertValueToString(
							MedicalRecordUtils.convertMgdlToMmol(value)
							, "#0.0");
				}
				
			}else if(mType == 4){
				if(!mUaUnit.equals(TDLinkEnum.UaUnit.µmolL)){
					str = MathUtils.convertValueToString(value, "#0.0");
				}else{
					str = MathUtils.convertValueToString(
							MedicalRecordUtils.convertMgdlToµmol(value)
							, "#0.0");
				}
				
			}else{
				str = MathUtils.convertValueToString(value, "#0.0");	
			}
			
			mYLabels[i] = str;
			
		}
		// Labels set after layout are drawn again.
		invalidate();
	}

	/**
	 * getDimension treats the defaults 14, 2 and 5 as pixels. recycle sits in finally, so the
	 * TypedArray is released even when a read throws.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(
	            attrs, R.styleable.TrendChartYAxisView, 0, 0);

	    try {
	    	mTextColor = a.getColor(R.styleable.TrendChartYAxisView_text_color, Color.BLACK);
	    	mTextSize = a.getDimension(R.styleable.TrendChartYAxisView_text_size, 14);
	    	mTextLeftPadding = a.getDimension(R.styleable.TrendChartYAxisView_text_left_padding, 2);
	    	mTopLabelTextPaddingTop = a.getDimension(R.styleable.TrendChartYAxisView_top_label_text_bottom_margin, 5);
	    	mBottomLabelTextPaddingBottom = a.getDimension(R.styleable.TrendChartYAxisView_bottom_label_text_bottom_margin, 5);
	    	
	    } finally {
	        a.recycle();
	    }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Y labels
		if (isInEditMode()) {
			// Outline the label area in the layout editor
			canvas.drawLine(0, mTopYLabelYAxis, getWidth(), mTopYLabelYAxis, mLabelTextPaint);
			canvas.drawLine(0, mBottomYLabelYAxis, getWidth(), mBottomYLabelYAxis, mLabelTextPaint);
			canvas.drawLine(0, 0, 0, getHeight(), mLabelTextPaint);
			canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), mLabelTextPaint);
		}
		
		// Label i sits at the top baseline plus i gaps. For example, with a top of 25 and a gap of
		// 27.8, the fourth label (i = 3) lands at 108.4.
		int count = 0;
		for (String yLabel : mYLabels) {
			float y = mTopYLabelYAxis + count * mYGridInterval;
			mLabelTextPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(yLabel, mYLabelLeftXAxis, y, mLabelTextPaint);
			count++;
		}
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int height = h;
		
		// Example: top padding 5, text height 20, bottom padding 5 and h = 300 give baselines at
		// 25 and 275. With ten labels the gap is 250 / 9 ≈ 27.8. The gap uses the label count at
		// this moment, and setYLabels only invalidates, so a later array of a different length
		// keeps this spacing.
		float labelTextHeight = GuiUtils.calTextHeight(mLabelTextPaint);
		float yLabelTextWidth = GuiUtils.calTextWidth(
				mGlucoseUnit.equals(TDLinkEnum.GlucoseUnit.mgdL) ? SAMPLE_TEXT_MGDL : SAMPLE_TEXT_MMOL
				, mLabelTextPaint);
		
		mYLabelLeftXAxis = mTextLeftPadding + yLabelTextWidth;
		mTopYLabelYAxis = mTopLabelTextPaddingTop + labelTextHeight;
		mBottomYLabelYAxis = height - labelTextHeight - mBottomLabelTextPaddingBottom;
		mYGridInterval = (mBottomYLabelYAxis - mTopYLabelYAxis) / (mYLabels.length - 1f);
	}
	
}
