/*
 * Static tables with no behaviour of their own. Entry i of DEMO_BG_DAYS, DEMO_BG_VALUES,
 * DEMO_BG_TIMES and DEMO_BG_SLOTS together make one demo reading. TrendChartYAxis is filled once
 * by the static initializer, in the order its presets are added. Each glucose preset and each of
 * the five axis arrays below falls from its top label to 0 in nine equal steps, so the label at
 * index k is top minus k times top / 9.
 */
package com.velveria.tdlink.tesilife.constant;

import java.util.ArrayList;
import java.util.List;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;

/**
 * App constants: the demo glucose readings (four parallel arrays over a 30-day cycle, sorted by
 * day, values in mg/dL) and the trend charts' y-axis presets (ten labels, top first).
 */
public class TDLinkConst {

    /**
     * Three readings a day for 30 days gives 90 entries; entry i belongs to day i / 3 + 1, so
     * index 25 is day 9. Changing the length of any one of the four arrays breaks its pairing with
     * the other three.
     */
    public static final int[] DEMO_BG_DAYS = {
            1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5,
            6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10,
            11, 11, 11, 12, 12, 12, 13, 13, 13, 14, 14, 14, 15, 15, 15,
            16, 16, 16, 17, 17, 17, 18, 18, 18, 19, 19, 19, 20, 20, 20,
            21, 21, 21, 22, 22, 22, 23, 23, 23, 24, 24, 24, 25, 25, 25,
            26, 26, 26, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30
    };

    /**
     * Values run from 62 to 245, so they pass the top of the 180 preset and fit under the 270 one.
     * Index 25 holds 245, which is the day-9 reading at 13:00 in the PC slot.
     */
    public static final int[] DEMO_BG_VALUES = {
            113, 135, 148, 155, 122, 107, 140, 128, 144, 146, 123, 162, 99, 120, 109,
            127, 169, 106, 102, 127, 168, 126, 123, 170, 87, 245, 178, 152, 190, 105,
            62, 190, 148, 78, 144, 103, 143, 133, 135, 125, 134, 167, 87, 189, 137,
            143, 203, 121, 85, 190, 171, 153, 245, 145, 84, 186, 189, 80, 188, 105,
            151, 142, 161, 62, 184, 152, 171, 156, 157, 146, 174, 144, 110, 147, 121,
            161, 215, 129, 82, 245, 136, 139, 179, 141, 165, 173, 134, 149, 125, 113
    };

    /**
     * Times cycle through 07:30, 13:00 and 19:30 by index % 3, in step with the slot cycle below.
     */
    public static final String[] DEMO_BG_TIMES = {
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00",
            "07:30:00", "13:00:00", "19:30:00", "07:30:00", "13:00:00", "19:30:00"
    };

    /**
     * Slots cycle through AC, PC and General by index % 3, so every 07:30 reading is AC, every
     * 13:00 reading PC and every 19:30 reading General.
     */
    public static final BloodGlucoseType[] DEMO_BG_SLOTS = {
            BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC,
            BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
            BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General,
            BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC,
            BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
            BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General,
            BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC,
            BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
            BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General,
            BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC,
            BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
            BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General,
            BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC,
            BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
            BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General,
            BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC,
            BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
            BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General
    };

    /** Glucose axes in ascending order of their top label; a chart takes the first that fits. */
    public static final List<String[]> TrendChartYAxis = new ArrayList<String[]>();

    static {
        // Step 20. The add order fixes each preset's index in the list, so a new preset must go in
        // its ascending place for the first-fit choice to keep working.
        TrendChartYAxis.add(new String[] { "180", "160", "140", "120", "100", "80", "60", "40", "20", "0" });
        // Step 30, from 270 / 9.
        TrendChartYAxis.add(new String[] { "270", "240", "210", "180", "150", "120", "90", "60", "30", "0" });
        // Step 40.
        TrendChartYAxis.add(new String[] { "360", "320", "280", "240", "200", "160", "120", "80", "40", "0" });
        // Step 50.
        TrendChartYAxis.add(new String[] { "450", "400", "350", "300", "250", "200", "150", "100", "50", "0" });
        // Step 70, the largest preset; a value above 630 exceeds every preset.
        TrendChartYAxis.add(new String[] { "630", "560", "490", "420", "350", "280", "210", "140", "70", "0" });
    }

    /**
     * Step 3, from 27 down to 0.
     */
    public static final String[] HbYAxis = { "27", "24", "21", "18", "15", "12", "9", "6", "3", "0" };
    /**
     * Step 1.0, and the only axis whose labels carry one decimal place.
     */
    public static final String[] KtYAxis = { "9.0", "8.0", "7.0", "6.0", "5.0", "4.0", "3.0", "2.0", "1.0", "0.0" };
    /**
     * Same labels as UaYAxis, but a separate array, so editing one leaves the other unchanged.
     */
    public static final String[] LactateYAxis = { "18", "16", "14", "12", "10", "8", "6", "4", "2", "0" };
    public static final String[] UaYAxis = { "18", "16", "14", "12", "10", "8", "6", "4", "2", "0" };
    /**
     * Same labels as the 450 glucose preset, but a separate array.
     */
    public static final String[] CholYAxis = { "450", "400", "350", "300", "250", "200", "150", "100", "50", "0" };
}
