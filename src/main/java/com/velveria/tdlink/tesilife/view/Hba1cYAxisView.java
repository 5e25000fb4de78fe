/*
 * Draws a fixed column of ten HbA1c axis labels, from 18.0 down to 0.0, right-aligned and spaced
 * evenly down the view's height. The constructors that receive an AttributeSet first read text
 * color, size and paddings from styled attributes, and then init() builds the labels and the
 * paint. When the stored unit setting is mmolL, init() rewrites each label for that unit.
 * onSizeChanged turns the text metrics and the new height into an x position, the first and last
 * baselines and a spacing, and onDraw uses those fields, so layout must run before drawing.
 */
package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;

/**
 * 趨勢圖 - HbA1c y Axis View
 */
public class Hba1cYAxisView extends View {

    /**
     * Labels are right-aligned to an x worked out from this sample's width, so every label shares
     * one right edge whatever its own width.
     */
    private static final String SAMPLE_TEXT = "99.9";
    private float mTextSize;
    private float mTextLeftPadding;
    private int mTextColor;
    private float mTopLabelTextPaddingTop;
    private float mBottomLabelTextPaddingBottom;
    private float mYLabelLeftXAxis;
    private float mTopYLabelYAxis;
    private float mBottomYLabelYAxis;
    // Y labels
    private Paint mLabelTextPaint;
    private String[] mYLabels;
    private float mYGridInterval;

    public Hba1cYAxisView(Context context) {
        super(context);
        // No attributes here, so the text color takes the attribute default, the other fields keep
        // their zero defaults and init() falls back to the 10sp text size.
        mTextColor = Color.BLACK;
        init();
    }

    public Hba1cYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public Hba1cYAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    private void init() {
        // Ten labels, top to bottom, 2.0 apart; their count sets the number of gaps used for
        // spacing in onSizeChanged.
        mYLabels = new String[] { "18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0" };
        
        /*
         * HbA1C UNIT
         */
        TDLinkEnum.Hba1cUnit unit = MedicalRecordUtils.getHba1cUnitSetting(getContext());
        // Only for mmolL are labels rewritten: each percent string is parsed and replaced in place
        // by the string getHba1cValue returns for that unit.
        if (unit == TDLinkEnum.Hba1cUnit.mmolL) {
            for (int i = 0; i < mYLabels.length; i++) {
                double value = Double.parseDouble(mYLabels[i]);
                mYLabels[i] = MedicalRecordUtils.getHba1cValue(value, unit, getResources());
            }
        }
        
        // label paint
        mLabelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A positive size can only come from initAttrs, whose default is 14 pixels; otherwise 10sp
        // is converted to pixels.
        if (mTextSize > 0) {
            mLabelTextPaint.setTextSize(mTextSize);
        } else {
            // 預設10sp
            mLabelTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
        }
        mLabelTextPaint.setColor(mTextColor);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TrendChartYAxisView, 0, 0);
        try {
            // Attributes are read by index, so these indexes must follow the declared order of the
            // TrendChartYAxisView styleable; the fallback numbers are used as pixels.
            mTextColor = a.getColor(0,
                    Color.BLACK);
            mTextSize = a.getDimension(1, 14f);
            mTextLeftPadding = a.getDimension(2,
                    2f);
            mTopLabelTextPaddingTop = a.getDimension(
                    3, 5f);
            mBottomLabelTextPaddingBottom = a.getDimension(
                    4, 5f);

        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // y labels
        float textHeight = GuiUtils.calTextHeight(mLabelTextPaint);
        // 以SAMPLE_TEXT為基準計算y軸座標
        float textWidth = GuiUtils.calTextWidth(SAMPLE_TEXT, mLabelTextPaint);
        // Right edge for all labels, e.g. padding 2 plus a sample width of 30 gives x = 32.
        mYLabelLeftXAxis = mTextLeftPadding + textWidth;        
        mTopYLabelYAxis = mTopLabelTextPaddingTop + textHeight;
        // The first baseline sits one text height below the top padding so its glyphs fit; the
        // last sits one text height plus padding above the bottom.
        mBottomYLabelYAxis = h - textHeight - mBottomLabelTextPaddingBottom;
        // The span is split into nine gaps: with h = 200, text height 10 and both paddings 5, top
        // is 15, bottom 185 and the spacing 170 / 9 ≈ 18.9.
        mYGridInterval = (mBottomYLabelYAxis - mTopYLabelYAxis) / (mYLabels.length - 1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i = 0;
        for (String labelText : mYLabels){
            // Baseline of label i; i = 9 lands exactly on mBottomYLabelYAxis.
            float yAxis = mTopYLabelYAxis + i * mYGridInterval;
            mLabelTextPaint.setTextAlign(Align.RIGHT);
            canvas.drawText(labelText, mYLabelLeftXAxis, yAxis, mLabelTextPaint);
            i++;
        }
    }

}
