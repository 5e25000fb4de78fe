package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * <p>The serial number of a meter, sixteen hex digits.
 */
public class SerialNumberRecord extends AbstractRecord {
    /**
     * serial number of the meter
     */
    private String mSerialNumber;

    /**
     * Constructor of SerialNumberRecord.
     *
     * @param rawRxCmdList raw data
     * @param serialNumber serial number of the meter
     */
    public SerialNumberRecord(List<int[]> rawRxCmdList, String serialNumber) {
        super(rawRxCmdList);
        mSerialNumber = serialNumber;
    }

    /**
     * Get the serial number of the meter.
     *
     * @return serial number
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }
}
