package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * The class of a record for CHOL.
 */
public class CHOLRecord extends AbstractRecordForBGExtra {
    /**
     * Constructor of CHOL Record
     * @param rawRxCmdList raw data of this record
     * @param measureTime measure time of this record
     * @param user user of this record
     * @param isTaken true if this record is transmitted, false if not
     * @param value value of this record
     * @param codeNo the serial number of measurement value
     * @param ambientValue ambient value
     */
    public CHOLRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTaken,
                      double value, int codeNo, int ambientValue) {
        // The Normal range is 100 to 400 inclusive, and the type is always CHOL.
        super(rawRxCmdList, measureTime, user, isTaken, value, codeNo,
        PCLinkLibraryEnum.BloodGlucoseType.CHOL, ambientValue, 100, 400);
    }

    /**
     * Get the value of this record.
     * @return the value of this record
     */
    public int getValue() {
        // The double is truncated toward zero, so 150.7 reads as 150.
        return (int)mValue;
    }

    /**
     * Set the value of this record.
     * @param value the value of this record
     */
    public void setValue(int value) {
        // This does not update the value state set in the constructor.
        mValue = value;
    }
}
