package com.velveria.tdlink.tesilife.vo;

/**
 * Adds a weight and a BMI, stored as separate fields. BMI is not computed from the weight here.
 */
public class WeightRecordVO extends MedicalRecordVO {
	private double mWeight;
	private double mBMI;
	
	public double getBMI() {
		return mBMI;
	}
	public double getWeight() {
		return mWeight;
	}
	public void setBMI(double bmi) {
		this.mBMI = bmi;
	}
	public void setWeight(double weight) {
		this.mWeight = weight;
	}
	
}
