/*
 * Holds one ketone reading as a double; the base constructor classes it against a low of 0.1 and a
 * high of 8.0, so 0.05 becomes Low and 9.2 High.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class KTRecord extends AbstractRecordForBGExtra {

    public KTRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTaken,
                      double value, int codeNo, int ambientValue) {
        super(rawRxCmdList, measureTime, user, isTaken, value, codeNo,
        PCLinkLibraryEnum.BloodGlucoseType.KETONE, ambientValue, 0.1f, 8.0);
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
