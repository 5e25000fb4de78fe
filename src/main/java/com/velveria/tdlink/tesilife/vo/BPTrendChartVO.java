/*
 * Pairs one BPRecordVO with three x/y positions, one for each of the systolic, diastolic and pulse
 * values. Each position is set as a pair in one call and read back through separate getters. Until
 * a setter runs, its coordinates stay 0.
 */
package com.velveria.tdlink.tesilife.vo;

public class BPTrendChartVO {
	private BPRecordVO mBPRecordVO;
	
	private float mSysXPosition;
	private float mSysYPosition;
	
	private float mDiaXPosition;
	private float mDiaYPosition;
	
	private float mPulseXPosition;
	private float mPulseYPosition;
	
	public BPRecordVO getBPRecordVO() {
		return mBPRecordVO;
	}
	
	public float getSysXPosition() {
		return mSysXPosition;
	}

	public float getSysYPosition() {
		return mSysYPosition;
	}

	
	public float getDiaXPosition() {
		return mDiaXPosition;
	}

	public float getDiaYPosition() {
		return mDiaYPosition;
	}
	
	public float getPulseXPosition() {
		return mPulseXPosition;
	}

	public float getPulseYPosition() {
		return mPulseYPosition;
	}

	public void setBPRecordVO(BPRecordVO bpRecordVO) {
		mBPRecordVO = bpRecordVO;
	}

	public void setSysPosition(float xPosition, float yPosition){
		mSysXPosition = xPosition;
		mSysYPosition = yPosition;
	}
	
	public void setDiaPosition(float xPosition, float yPosition){
		mDiaXPosition = xPosition;
		mDiaYPosition = yPosition;
	}
	
	public void setPulsePosition(float xPosition, float yPosition){
		mPulseXPosition = xPosition;
		mPulseYPosition = yPosition;
	}
}
