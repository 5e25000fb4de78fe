/*
 * Holds one HB reading as a double; the base constructor classes it against a low of 6.8 and a
 * high of 24.0, so 5.0 becomes Low, 30.0 High and 0xFFFF Invalid.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class HBRecord extends AbstractRecordForBGExtra {

    public HBRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTaken,
                      double value, int codeNo, int ambientValue) {
        super(rawRxCmdList, measureTime, user, isTaken, value, codeNo,
        PCLinkLibraryEnum.BloodGlucoseType.HB, ambientValue, 6.8f, 24.0);
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Replaces only the stored value; the value state set in the constructor is not recomputed.
     */
    public void setValue(double value) {
        mValue = value;
    }
}
