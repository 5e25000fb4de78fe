/*
 * Stores one reading of systolic, diastolic and pulse values, an IHB state, an average flag, a
 * morning marker and four integer lists, on top of the shared MedicalRecordVO fields.
 */
package com.velveria.tdlink.tesilife.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.IHB;

import java.util.List;

public class BPRecordVO extends MedicalRecordVO{
	private double mDiastolic;
	private double mPulse;
	private double mSystolic;
	private IHB mIHB;
	private boolean mIsAvg;
	/**
	 * The list setters keep the caller's reference, so later changes to that list show through the
	 * getters.
	 */
	private List<Integer> mTrendData;
	private List<Integer> mPointWave;
	private List<Integer> mPointDC;
	private List<Integer> mPointAD;
	private int mIsMorning;
	
	public double getDiastolic() {
		return mDiastolic;
	}
	public double getPulse() {
		return mPulse;
	}
	public double getSystolic() {
		return mSystolic;
	}
	public IHB getIHB() {
		return mIHB;
	}
	public boolean getAvg() {
		return mIsAvg;
	}
	public List<Integer> getTrendData() {
		return mTrendData;
	}
	public List<Integer> getPointWave() {
		return mPointWave;
	}
	public List<Integer> getPointDC() {
		return mPointDC;
	}
	public List<Integer> getPointAD() {
		return mPointAD;
	}
	public int getIsMorning() {
		return mIsMorning;
	}
	public void setDiastolic(double diastolic) {
		this.mDiastolic = diastolic;
	}
	public void setPulse(double pulse) {
		this.mPulse = pulse;
	}
	public void setSystolic(double systolic) {
		this.mSystolic = systolic;
	}
	/**
	 * Maps a numeric code to an IHB constant by comparing it exactly with each constant's
	 * getValue(). A code equal to IHB.IHB.getValue() becomes IHB.IHB, and any code matching none
	 * of the four becomes IHB.Normal.
	 */
	public void setIHB(double ihb) {
		IHB rtnIHB = IHB.Normal;
		
		if(ihb == IHB.IHB.getValue()){
			rtnIHB = IHB.IHB;
		}else if(ihb == IHB.Tachycardia_or_Bradycardia.getValue()){
			rtnIHB = IHB.Tachycardia_or_Bradycardia;
		}else if(ihb == IHB.Varied_Heart_Rate.getValue()){
			rtnIHB = IHB.Varied_Heart_Rate;
		}else if(ihb == IHB.Atrail_Fibrillation.getValue()){
			rtnIHB = IHB.Atrail_Fibrillation;
		}
		
		this.mIHB = rtnIHB;
	}
	public void setAvg(boolean isAvg) {
		this.mIsAvg = isAvg;
	}
	public void setTrendData(List<Integer> trendData) {
		this.mTrendData = trendData;
	}
	public void setPointWave(List<Integer> pointWave) {
		this.mPointWave = pointWave;
	}
	public void setPointDC(List<Integer> pointDC) {
		this.mPointDC = pointDC;
	}
	public void setPointAD(List<Integer> pointAD) {
		this.mPointAD = pointAD;
	}
	public void setIsMorning(int isMorning) {
		mIsMorning = isMorning;
	}

	
}
