package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * <p>The model of a meter: its project code, four hex digits such as "4240".
 */
public class DeviceModelRecord extends AbstractRecord {
    /**
     * project code of the meter
     */
    private String mProjectCode;

    /**
     * Constructor of DeviceModelRecord.
     *
     * @param rawRxCmdList raw data
     * @param projectCode  project code of the meter
     */
    public DeviceModelRecord(List<int[]> rawRxCmdList, String projectCode) {
        super(rawRxCmdList);
        mProjectCode = projectCode;
    }

    /**
     * Get the project code of the meter.
     *
     * @return project code
     */
    public String getProjectCode() {
        return mProjectCode;
    }
}
