/*
 * Pairs any MedicalRecordVO subclass with one x/y point, so a single chart list can hold mixed
 * record types.
 */
package com.velveria.tdlink.tesilife.vo;

public class TrendChartVO {
	private MedicalRecordVO mVo;
	private float mXPosition;
	private float mYPosition;
	public MedicalRecordVO getVo() {
		return mVo;
	}
	public float getXPosition() {
		return mXPosition;
	}
	public float getYPosition() {
		return mYPosition;
	}
	public void setVo(MedicalRecordVO vo) {
		this.mVo = vo;
	}
	
	public void setPosition(float xPosition, float yPosition){
		mXPosition = xPosition;
		mYPosition = yPosition;
	}
	
}
