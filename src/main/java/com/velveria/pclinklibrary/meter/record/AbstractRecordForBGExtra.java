package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * The abstract class of a record for BG Extra.
 */
public class AbstractRecordForBGExtra extends AbstractRecord {
    /**
     * The value is held as a double and kept protected so each subclass can expose it in its own
     * type. CHOL and HCT truncate it to int when it is read.
     */
    protected double mValue;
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
     * ambient value
     */
    private int mAmbientValue;
    /**
     * Low value of this value
     */
    private double mLow;
    /**
     * High value of this value
     */
    private double mHigh;
    /**
     * value state of this value。
     */
    private PCLinkLibraryEnum.ValueState mValueState;

    /**
     * Constructor of the abstract class of a record for BG Extra.
     *
     * @param rawRxCmdList raw data
     * @param measureTime  measure time
     * @param user         user of this record
     * @param isTaken      a flag to note this record is transmitted or not
     * @param value        value
     * @param codeNo       the serial number of measurement value
     * @param type         type of the value
     * @param ambientValue ambient value
     * @param low          Low value of this value
     * @param high         High value of this value
     */
    public AbstractRecordForBGExtra(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user,
                                    boolean isTaken, double value, int codeNo,
                                    PCLinkLibraryEnum.BloodGlucoseType type, int ambientValue,
                                    double low, double high) {
        super(rawRxCmdList);
        mMeasureTime = measureTime;
        mUser = user;
        mTransmitted = isTaken;
        mValue = value;
        mCodeNo = codeNo;
        mType = type;
        mAmbientValue = ambientValue;
        mLow = low;
        mHigh = high;
        // mValueState is fixed here from the constructor arguments. setLow, setHigh and the
        // subclasses' setValue do not recompute it. 0xFFFF (65535) is tested first, so it reads as
        // Invalid rather than High.
        if (value == 0xFFFF) {
            mValueState = PCLinkLibraryEnum.ValueState.Invalid;
        } else if (value < low) {
            mValueState = PCLinkLibraryEnum.ValueState.Low;
        } else if (value > high) {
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
     * Get the measure time of this record.
     *
     * @return measure time
     */
    public Date getMeasureTime() {
        return mMeasureTime;
    }

    /**
     * Get the type of the BG P value.
     *
     * @return type of the BG P value
     */
    public PCLinkLibraryEnum.BloodGlucoseType getType() {
        return mType;
    }

    /**
     * Get the value type of the BG P value.
     *
     * @return value type of the BG P value
     */
    public PCLinkLibraryEnum.ValueState getValueState() {
        return mValueState;
    }

    /**
     * Get the user for this BG P record.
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
     * Get the Low value of the BG P value.
     *
     * @return Low value of the BG P value
     */
    public double getLow() {
        return mLow;
    }

    /**
     * Get the High value of the BG P value.
     *
     * @return High value of the BG P value
     */
    public double getHigh() {
        return mHigh;
    }

    /**
     * Set the value type of this value.
     * @param valueState value type of this value
     */
    public void setValueState(PCLinkLibraryEnum.ValueState valueState) {
        // This replaces the state computed in the constructor. Nothing here checks it against the
        // value or the bounds.
        mValueState = valueState;
    }

    public void setLow(double low) {
        mLow = low;
    }

    public void setHigh(double high) {
        mHigh = high;
    }
}
