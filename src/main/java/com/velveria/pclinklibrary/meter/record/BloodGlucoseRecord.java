package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * <p>Classes of Blood glucose record, which contains detailed information of a blood glucose record.
 */
public class BloodGlucoseRecord extends AbstractRecord {
    /**
     * This is a whole-number reading. getValue returns the same number as a double.
     */
    private int mGlucoseValue;
    /**
     * measure time
     */
    private Date mMeasureTime;
    /**
     * user of this record
     */
    private PCLinkLibraryEnum.User mUser;
    /**
     * a flag to note this record is transmitted or not
     */
    private boolean mTransmitted;
    /**
     * the serial number of measurement value
     */
    private int mCodeNo;
    /**
     * Type of the blood glucose
     */
    private PCLinkLibraryEnum.BloodGlucoseType mType;
    /**
     * Type 2 of the blood glucose
     */
    private PCLinkLibraryEnum.BloodGlucoseType mType2;
    /**
     * ambient value
     */
    private int mAmbientValue;
    /**
     * Low value of the BG P value
     */
    private double mLow;
    /**
     * High value of the BG P value
     */
    private double mHigh;
    /**
     * value state of BG P value。
     */
    private PCLinkLibraryEnum.ValueState mValueState;

    /**
     * Constructor of a blood glucose record
     *
     * @param rawRxCmdList raw data
     * @param measureTime  measure time
     * @param user         user of this record
     * @param isTransmitted     a flag to note this record is transmitted or not
     * @param glucoseValue blood glucose value
     * @param codeNo       the serial number of measurement value
     * @param type         type of the BG P value
     * @param type2        type2 of the BG P value
     * @param ambientValue ambient value
     */
    public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user,
                              boolean isTransmitted, int glucoseValue, int codeNo,
                              PCLinkLibraryEnum.BloodGlucoseType type,
                              PCLinkLibraryEnum.BloodGlucoseType type2, int ambientValue) {
        super(rawRxCmdList);
        mMeasureTime = measureTime;
        mUser = user;
        mTransmitted = isTransmitted;
        mGlucoseValue = glucoseValue;
        mCodeNo = codeNo;
        mType = type;
        mType2 = type2;
        mAmbientValue = ambientValue;
        // The bounds are 20 and 600 for every record. setLow and setHigh can change them later,
        // but the state below is not recomputed.
        mLow = 20.0;
        mHigh = 600.0;
        // 0xFFFF (65535) is tested first, so it is Invalid rather than High. Otherwise 19 is Low,
        // 20 and 600 are Normal, and 601 is High.
        if (mGlucoseValue == 0xFFFF) {
            mValueState = PCLinkLibraryEnum.ValueState.Invalid;
        } else if (mGlucoseValue < mLow) {
            mValueState = PCLinkLibraryEnum.ValueState.Low;
        } else if (mGlucoseValue > mHigh) {
            mValueState = PCLinkLibraryEnum.ValueState.High;
        } else {
            mValueState = PCLinkLibraryEnum.ValueState.Normal;
        }
    }

    /**
     * Get the ambient value of this record.
     *
     * @return the ambient value
     */
    public int getAmbientValue() {
        return mAmbientValue;
    }

    /**
     * Get the serial number of measurement value.
     *
     * @return the serial number of measurement value
     */
    public int getCodeNo() {
        return mCodeNo;
    }


    /**
     * Get the value of the blood glucose P value.
     *
     * @return value of the blood glucose P value
     */
    public int getGlucoseValue() {
        return mGlucoseValue;
    }

    /**
     * Get the value of the blood glucose P value.
     *
     * @return value of the blood glucose P value
     */
    public double getValue() {
        // This returns the same reading as getGlucoseValue, widened to double, so callers can read
        // it the same way as the BG Extra records.
        return mGlucoseValue;
    }

    /**
     * Get the measure time of this record.
     *
     * @return measure time
     */
    public Date getMeasureTime() {
        return mMeasureTime;
    }

    /**
     * Get the type of the blood glucose P value.
     *
     * @return type of the blood glucose P value
     */
    public PCLinkLibraryEnum.BloodGlucoseType getType() {
        return mType;
    }

    /**
     * Get the type2 of the blood glucose P value.
     *
     * @return type of the blood glucose P value
     */
    public PCLinkLibraryEnum.BloodGlucoseType getType2() {
        return mType2;
    }

    /**
     * Get the value type of the blood glucose P value.
     *
     * @return value type of the blood glucose P value
     */
    public PCLinkLibraryEnum.ValueState getValueState() {
        return mValueState;
    }

    /**
     * Get the user for this blood glucose P record.
     *
     * @return user
     */
    public PCLinkLibraryEnum.User getUser() {
        return mUser;
    }

    /**
     * Check this record is transmitted or not.
     *
     * @return true if this record is transmitted; false if not.
     */
    public boolean isTransmitted() {
        return mTransmitted;
    }

    /**
     * Get the Low value of the blood glucose P value.
     *
     * @return Low value of the blood glucose P value
     */
    public double getLow() {
        return mLow;
    }

    /**
     * Get the High value of the blood glucose P value.
     *
     * @return High value of the blood glucose P value
     */
    public double getHigh() {
        return mHigh;
    }

    /**
     * Set the value of the blood glucose P value.
     *
     * @param value value of the blood glucose P value
     */
    public void setValue(int value) {
        // Only the reading changes. mValueState keeps the state computed in the constructor, so
        // call setValueState if the range result has to follow.
        mGlucoseValue = value;
    }

    /**
     * Set the value state of this value.
     * @param valueState value type of this value
     */
    public void setValueState(PCLinkLibraryEnum.ValueState valueState) {
        mValueState = valueState;
    }

    public void setLow(double low) {
        mLow = low;
    }

    public void setHigh(double high) {
        mHigh = high;
    }
}
