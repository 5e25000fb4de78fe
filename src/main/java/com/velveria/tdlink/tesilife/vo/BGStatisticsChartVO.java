/*
 * Holds summary figures for a statistics chart: an average, the highest and lowest values, and
 * high, low, normal and total counts. Nothing here keeps the counts consistent with each other;
 * callers fill every field.
 */
package com.velveria.tdlink.tesilife.vo;

public class BGStatisticsChartVO {
	private double mAvg;
	/**
	 * Counts are doubles, so a share such as high / total needs no cast. With a total of 0, that
	 * division yields NaN or infinity rather than throwing.
	 */
	private double mHighCount;
	private double mLowCount;
	private double mNormalCount;
	private double mTotalCount;
	private double mHighest;
	private double mLowest;
	public double getAvg() {
		return mAvg;
	}
	public double getHighCount() {
		return mHighCount;
	}
	public double getLowCount() {
		return mLowCount;
	}
	public double getNormalCount() {
		return mNormalCount;
	}
	public double getTotalCount() {
		return mTotalCount;
	}
	public double getHighest() {
		return mHighest;
	}
	public double getLowest() {
		return mLowest;
	}
	public void setAvg(double avg) {
		this.mAvg = avg;
	}
	public void setHighCount(double highCount) {
		this.mHighCount = highCount;
	}
	public void setLowCount(double lowCount) {
		this.mLowCount = lowCount;
	}
	public void setNormalCount(double normalCount) {
		this.mNormalCount = normalCount;
	}
	public void setTotalCount(double totalCount) {
		this.mTotalCount = totalCount;
	}
	public void setHighest(double highest) {
		this.mHighest = highest;
	}
	public void setLowest(double lowest) {
		this.mLowest = lowest;
	}
	
	
}
