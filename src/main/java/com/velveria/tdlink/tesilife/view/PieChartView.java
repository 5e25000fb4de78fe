package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.velveria.tdlink.tesilife.R;

import java.util.List;

/**
 * Pie chart with one slice per PieDetailsItem (sweep = count / total of the full circle),
 * starting at twelve o'clock and going clockwise, optionally with percentage labels and a drop
 * shadow. PieUtils draws it straight into a bitmap without attaching it, so it draws inside the
 * geometry passed to setGeometry, not inside its own width and height.
 */
public class PieChartView extends View {
	/** The shadow sits this far right of and below the pie; PieUtils adds it to the bitmap. */
	private static final int SHADOW_OFFSET = 12;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	private int mWidth;
	private int mHeight;
	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;
	private int mBgColor = Color.TRANSPARENT;
	private List<PieDetailsItem> mItems;
	private double mTotal;
	private boolean mDrawPercentText;
	private boolean mDrawShadow;

	public PieChartView(Context context) {
		super(context);
	}

	public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop,
			int gapBottom) {
		mWidth = width;
		mHeight = height;
		mGapLeft = gapLeft;
		mGapRight = gapRight;
		mGapTop = gapTop;
		mGapBottom = gapBottom;
	}

	public void setSkinParams(int bgColor) {
		mBgColor = bgColor;
	}

	public void setData(List<PieDetailsItem> items, double total) {
		mItems = items;
		mTotal = total;
	}

	public void setDrawPercentText(boolean drawPercentText) {
		mDrawPercentText = drawPercentText;
	}

	public void setDrawShadow(boolean drawShadow) {
		mDrawShadow = drawShadow;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBgColor);
		if (mItems == null || mTotal <= 0) {
			return;
		}
		mOval.set(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);

		mPaint.setStyle(Paint.Style.FILL);
		if (mDrawShadow) {
			mPaint.setColor(0x55000000);
			mOval.offset(SHADOW_OFFSET, SHADOW_OFFSET);
			canvas.drawOval(mOval, mPaint);
			mOval.offset(-SHADOW_OFFSET, -SHADOW_OFFSET);
		}

		float start = -90f;
		for (PieDetailsItem item : mItems) {
			float sweep = (float) (item.count / mTotal * 360d);
			mPaint.setColor(item.color);
			canvas.drawArc(mOval, start, sweep, true, mPaint);
			start += sweep;
		}

		if (mDrawPercentText) {
			float radius = Math.min(mOval.width(), mOval.height()) / 2f;
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(getResources().getDimension(R.dimen.PieChartView_paint_text_size));
			mPaint.setTextAlign(Paint.Align.CENTER);
			start = -90f;
			for (PieDetailsItem item : mItems) {
				float sweep = (float) (item.count / mTotal * 360d);
				if (item.count > 0) {
					double middle = Math.toRadians(start + sweep / 2f);
					float x = mOval.centerX() + (float) (Math.cos(middle) * radius * 0.6);
					float y = mOval.centerY() + (float) (Math.sin(middle) * radius * 0.6)
							- (mPaint.ascent() + mPaint.descent()) / 2f;
					canvas.drawText(Math.round(item.count / mTotal * 100) + "%", x, y, mPaint);
				}
				start += sweep;
			}
		}
	}
}
