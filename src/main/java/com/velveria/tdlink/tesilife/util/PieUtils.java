/*
 * Renders a pie chart offscreen by configuring a PieChartView in code and drawing it onto a new
 * transparent bitmap, which the caller receives.
 */
package com.velveria.tdlink.tesilife.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velveria.tdlink.tesilife.view.PieChartView;
import com.velveria.tdlink.tesilife.view.PieDetailsItem;

import java.util.List;

public class PieUtils {
	
	public static Bitmap drawPie(Context context,int Size,List<PieDetailsItem> PIE,double strValue,boolean drawPercent,boolean drawShadow) {
		
		int BgColor = context.getResources().getColor(android.R.color.transparent);
		
		// A shadow adds 12 px to the bitmap and layout size, while the chart geometry stays at
		// Size. For example, Size 200 with a shadow gives a 212 x 212 bitmap holding a 200 px pie.
		int deviation= drawShadow? 12 : 0;
		
		Bitmap  mBackgroundImage = Bitmap.createBitmap(Size+deviation,Size+deviation, Bitmap.Config.ARGB_8888);

		
		PieChartView pieChartView = new PieChartView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Size+deviation, Size+deviation);
		pieChartView.setLayoutParams(params);
		pieChartView.setGeometry(Size, Size, 0, 0,0, 0);
		pieChartView.setSkinParams(BgColor);
		pieChartView.setData(PIE,strValue);
		pieChartView.setDrawPercentText(drawPercent);
		pieChartView.setDrawShadow(drawShadow);
		pieChartView.invalidate();
		
		// The view is never attached to a window, so drawing straight onto the bitmap's canvas is
		// what fills the image.
		pieChartView.draw(new Canvas(mBackgroundImage));

		return mBackgroundImage;
		
	}
	
}
