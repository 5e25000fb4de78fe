/*
 * Holds summary figures for a chart: the average systolic, diastolic and pulse values, plus high,
 * low, normal and total counts stored as doubles. The setters store values only and do not check
 * that the counts add up to the total.
 */
package com.velveria.tdlink.tesilife.vo;

public class BPStatisticsChartVO {
	private double mAvgSystolic;
	private double mAvgDiastolic;
	private double mAvgPulse;
	private double mHighCount;
	private double mLowCount;
	private double mNormalCount;
	private double mTotalCount;
	public double getAvgSystolic() {
		return mAvgSystolic;
	}
	public double getAvgDiastolic() {
		return mAvgDiastolic;
	}
	public double getAvgPulse() {
		return mAvgPulse;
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
	public void setAvgSystolic(double avg) {
		this.mAvgSystolic = avg;
	}
	public void setAvgDiastolic(double avg) {
		this.mAvgDiastolic = avg;
	}
	public void setAvgPulse(double avg) {
		this.mAvgPulse = avg;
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
	

}
