package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * <p>A record read from a weight scale.
 */
public class WeightScaleRecord extends AbstractRecord {

    public WeightScaleRecord(List<int[]> rawRxCmdList) {
        super(rawRxCmdList);
    }
}
