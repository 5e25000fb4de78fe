/*
 * Pairs one TMRecordVO with the x/y point where it is drawn. Both coordinates are set together.
 */
package com.velveria.tdlink.tesilife.vo;

public class TMChartVO {
	private TMRecordVO mRecordVO;
	private float mXPosition;
	private float mYPosition;
	
	public TMRecordVO getRecordVO() {
		return mRecordVO;
	}
	public float getXPosition() {
		return mXPosition;
	}
	public float getYPosition() {
		return mYPosition;
	}
	public void setRecordVO(TMRecordVO recordVO) {
		this.mRecordVO = recordVO;
	}
	
	public void setPosition(float xPosition, float yPosition){
		mXPosition = xPosition;
		mYPosition = yPosition;
	}
}
