package com.velveria.tdlink.tesilife.vo;

/**
 * Pairs one WeightRecordVO with the x/y point where it is drawn. Both coordinates are set together
 * and stay 0 until setPosition runs.
 */
public class WeightTrendChartVO {
	private WeightRecordVO mWeightRecordVO;
	private float mXPosition;
	private float mYPosition;
	
	public WeightRecordVO getWeightRecordVO() {
		return mWeightRecordVO;
	}
	public float getXPosition() {
		return mXPosition;
	}
	public float getYPosition() {
		return mYPosition;
	}
	public void setWeightRecordVO(WeightRecordVO weightRecordVO) {
		this.mWeightRecordVO = weightRecordVO;
	}
	
	public void setPosition(float xPosition, float yPosition){
		mXPosition = xPosition;
		mYPosition = yPosition;
	}
	
}
