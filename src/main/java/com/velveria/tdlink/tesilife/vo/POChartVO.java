/*
 * Pairs one PORecordVO with the x/y point where it is drawn. Both coordinates are set together.
 */
package com.velveria.tdlink.tesilife.vo;

public class POChartVO {
	private PORecordVO mRecordVO;
	private float mXPosition;
	private float mYPosition;
	
	public PORecordVO getRecordVO() {
		return mRecordVO;
	}
	public float getXPosition() {
		return mXPosition;
	}
	public float getYPosition() {
		return mYPosition;
	}
	public void setRecordVO(PORecordVO recordVO) {
		this.mRecordVO = recordVO;
	}
	
	public void setPosition(float xPosition, float yPosition){
		mXPosition = xPosition;
		mYPosition = yPosition;
	}
	
}
