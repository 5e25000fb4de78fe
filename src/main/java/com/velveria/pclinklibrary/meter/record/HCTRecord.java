/*
 * Holds one hematocrit reading; with both bounds passed as 0, the base constructor marks 0 Normal,
 * 0xFFFF Invalid, any negative value Low and any other positive value, such as 42, High.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class HCTRecord extends AbstractRecordForBGExtra {
    public HCTRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTaken,
                      double value, int codeNo, int ambientValue) {
        super(rawRxCmdList, measureTime, user, isTaken, value, codeNo,
        PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT, ambientValue, 0, 0);
    }

    /**
     * The cast truncates toward zero, so 41.9 reads back as 41.
     */
    public int getValue() {
        return (int)mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }
}
