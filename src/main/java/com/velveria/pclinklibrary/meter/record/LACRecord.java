/*
 * Holds one lactate reading as a double; the base constructor classes it against a low of 0.3 and
 * a high of 23.0, so 0.2 becomes Low and 25.0 High.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class LACRecord extends AbstractRecordForBGExtra {
    public LACRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTaken,
                      double value, int codeNo, int ambientValue) {
        super(rawRxCmdList, measureTime, user, isTaken, value, codeNo,
        PCLinkLibraryEnum.BloodGlucoseType.LACTATE, ambientValue, 0.3f, 23.0);
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Sets only the value; the value state from the constructor stays as it was.
     */
    public void setValue(double value) {
        mValue = value;
    }
}
