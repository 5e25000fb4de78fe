package com.velveria.pclinklibrary.meter.record;

import java.util.Arrays;
import java.util.List;

/**
 * <p>Abstract class of a record.
 */
public abstract class AbstractRecord {
    /**
     * the sequence of hex raw data
     */
    private List<int[]> mRawRxCmdList;

    /**
     * Constructor of AbstractRecord.
     * @param rawRxCmdList an list of rawRxCmd
     */
    public AbstractRecord(List<int[]> rawRxCmdList) {
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // up here and through getRawRxCmdList.
        mRawRxCmdList = rawRxCmdList;
    }

    /**
     * Convert the list of raw data to a string
     *
     * @return the string of raw data
     */
    public final String convertrawRxCmdListToString() {
        StringBuilder rawRxSb = new StringBuilder();
        for (int i = 0; i < mRawRxCmdList.size(); i++) {
            int[] rawRxCmd = mRawRxCmdList.get(i);
            // Commas go only between commands, so {1,2} and {3} give "1,2,3". An empty list gives
            // "".
            if (i != (mRawRxCmdList.size() - 1)) {
                rawRxSb.append(convertRawRxCmdToFormatString(rawRxCmd));
                rawRxSb.append(",");
            } else {
                rawRxSb.append(convertRawRxCmdToFormatString(rawRxCmd));
            }
        }
        return rawRxSb.toString();
    }

    /**
     * Get the list of raw data.
     *
     * @return the list of raw data
     */
    public final List<int[]> getRawRxCmdList() {
        return mRawRxCmdList;
    }

    /**
     * Convert rawRxCmdList to a string,
     * skipping the first two values of a command if its first value is 81.
     *
     * @return the string of data
     */
    public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035() {
        // The list must hold at least one command, because the final substring cuts off the
        // trailing comma.
        StringBuilder sbRxCmdList = new StringBuilder("");
        for (int[] rawRxCmd : mRawRxCmdList) {
            int idx = 0;
            // Only the first value is checked. Every value from idx to the end is emitted, so no
            // tail is removed here.
            if (rawRxCmd[0] == 81) {
                idx = 2;
            }
            sbRxCmdList.append(convertBytesToStr(rawRxCmd, idx));
            sbRxCmdList.append(",");
        }
        return sbRxCmdList.substring(0, sbRxCmdList.length() - 1);
    }

    /**
     * Trim off the velveria bus header and tail from rawRxCmdList and convert it to a string.
     *
     * @return the string of data
     */
    public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
        StringBuilder sbRxCmdList = new StringBuilder("");
        for (int[] rawRxCmd : mRawRxCmdList) {
            if (rawRxCmd.length == 8) {  // eight-value commands drop the first two and last two values
                // For {a,b,c,d,e,f,g,h} this emits c,d,e,f. Values are appended as stored, without
                // the 0xFF mask that the 1035 variant applies.
                for (int i = 2; i < rawRxCmd.length - 2; i++) {
                    sbRxCmdList.append(rawRxCmd[i]).append(",");
                }
            } else {
                for (int i = 0; i < rawRxCmd.length; i++) {
                    sbRxCmdList.append(rawRxCmd[i]).append(",");
                }
            }
        }
        // The list must be non-empty, because the substring cuts off the trailing comma.
        return sbRxCmdList.substring(0, sbRxCmdList.length() - 1);
    }

    /**
     * Converts bytes to string.
     * @param data the bytes of data
     * @param startIdx the first index to convert
     * @return the string
     */
    private String convertBytesToStr(int[] data, int startIdx) {
        StringBuilder r = new StringBuilder();
        for (int i = startIdx; i < data.length; i++) {
            // Only the low 8 bits are kept, so -1 becomes 255 and 0x1A3 becomes 163.
            int value = data[i] & 0xFF;
            r.append(String.valueOf(value));
            r.append(",");
        }
        // At least one value is required from startIdx onward, or there is no trailing comma to
        // delete.
        r.deleteCharAt(r.length() - 1);
        return r.toString();
    }

    /**
     * Convert a raw data to a formatted string.
     *
     * @param rawRxCmd raw data
     * @return a formatted string
     */
    public String convertRawRxCmdToFormatString(int[] rawRxCmd) {
        // Arrays.toString gives "[1, 2, 3]", which becomes "1,2,3" here. A null array gives
        // "null".
        return Arrays.toString(rawRxCmd).replace("[", "").replace("]", "").replaceAll(" ",
                "");
    }
}
