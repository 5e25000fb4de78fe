package com.velveria.tdlink.tesilife.view;

/**
 * One slice of PieChartView: its count, colour and label.
 */
public class PieDetailsItem {
	public double count;
	public int color;
	public String label;
}
