/*
 * Holds one UA reading, which the constructor divides by ten before the base constructor classes
 * it against 3.0 and 20.0: a raw 65 is stored as 6.5 and marked Normal.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class UARecord extends AbstractRecordForBGExtra {

    public UARecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTaken,
                      double value, int codeNo, int ambientValue) {
        super(rawRxCmdList, measureTime, user, isTaken, value / 10.0, codeNo,
        PCLinkLibraryEnum.BloodGlucoseType.UA, ambientValue, 3.0, 20.0);
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Stores the value as given, without the division by ten that the constructor applies.
     */
    public void setValue(double value) {
        mValue = value;
    }
}
