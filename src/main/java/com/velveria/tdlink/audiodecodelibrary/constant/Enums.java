package com.velveria.tdlink.audiodecodelibrary.constant;

/**
 * The audio meter library's enums. BloodGlucoseType has the constant names of the meter library's
 * PCLinkLibraryEnum.BloodGlucoseType, so the app converts between them by name.
 */
public final class Enums {

    private Enums() {
    }

    public enum BloodGlucoseType {
        General, AC, PC, QC, HEMATOCRIT, KETONE, HB, LACTATE, UA, CHOL, UNKNOWN
    }
}
