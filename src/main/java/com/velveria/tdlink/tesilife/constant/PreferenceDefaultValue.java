package com.velveria.tdlink.tesilife.constant;

/**
 * Defaults for the shared preferences. The type of each constant picks the getter that
 * SharePreferencesUtils uses, so targets and dates are ints and thresholds and factors floats.
 * Glucose targets are in mg/dL.
 */
public class PreferenceDefaultValue {

    public static final int AC_TARGET_LOW = 70;
    public static final int AC_TARGET_HIGH = 130;
    public static final int PC_TARGET_LOW = 70;
    public static final int PC_TARGET_HIGH = 180;
    public static final int GEN_TARGET_LOW = 70;
    public static final int GEN_TARGET_HIGH = 180;

    /** HbA1c in %. */
    public static final float HBA1C_HIGH = 7.0f;
    /** Ketone in mmol/L. */
    public static final float KT_HIGH = 0.6f;
    /** Haemoglobin in g/dL. */
    public static final float HB_LOW = 12.0f;
    public static final float HB_HIGH = 17.5f;
    /** Lactate in mmol/L. */
    public static final float LACTATE_HIGH = 2.2f;
    /** Uric acid in mg/dL. */
    public static final float UA_HIGH = 7.0f;
    /** Cholesterol in mg/dL. */
    public static final float CHOL_HIGH = 200.0f;

    /** A year of 0 or less means no birthday was saved. */
    public static final int BIRTHDAY_YEAR = 0;
    public static final int BIRTHDAY_MONTH = 0;
    public static final int BIRTHDAY_DAY = 0;

    /** Insulin correction factor (mg/dL per unit) and carbohydrate factor (g per unit). */
    public static final float CORR_FACTOR = 50.0f;
    public static final float CAR_FACTOR = 10.0f;

    /** Hours from a meal to the after-meal reading. */
    public static final float EAT_TIME = 2.0f;

    /** Where the FAQ content comes from (PreferenceKey.FAQ_HOST, FAQ_SITE_HOST). */
    public static final String FAQ_HOST = "http://www.faq-host.example";
    public static final String FAQ_SITE_HOST = "http://www.faqsite.example";
}
