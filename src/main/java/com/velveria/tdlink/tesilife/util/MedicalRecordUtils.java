/*
 * Static helpers for glucose-meter readings: unit conversion, display formatting, lookup of unit
 * and range settings, and choosing a reading's meal slot. Readings are kept in mg/dL, and the
 * converters truncate or round before MathUtils.convertValueToString applies a pattern. The unit
 * getters read SharePreferencesUtils, and their enum results pick the branch in the get*Value
 * formatters. calGlucoseTimeRange turns the wall-clock time of a reading and a map of "HH:mm"
 * daily routine times into a pair of slot codes, using private window tests that all share the
 * minute-of-day scale from DateUtils.calculateTimeInMillis. getRange returns the stored target
 * limits for a measurement type.
 */
package com.velveria.tdlink.tesilife.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MedicalRecordUtils {

    /**
     * Divides by 18, then floors at one decimal, so it truncates rather than rounds: 100 mg/dL
     * gives 5.555…, then 55.55, floored to 55, returned as 5.5.
     */
    public static double convertMgdlToMmol(double mgdlValue){
        double mmoL = mgdlValue / 18f;
        return Math.floor(mmoL * 10f) / 10f;
    }

    /**
     * Inverse of convertMgdlToMmol with the same one-decimal floor: 5.5 mmol/L gives 99.0. A round
     * trip can lose up to 0.1 because both directions truncate.
     */
    public static double convertMmolToMgdl(double mmolValue){
        double mgdl = mmolValue * 18f;
        return Math.floor(mgdl * 10f) / 10f;
    }

    /**
     * Ketone uses a divisor of 30 instead of 18 and keeps the one-decimal floor, so 45 mg/dL gives
     * 1.5.
     */
    public static double convertKetoneMgdlToMmol(double mgdlValue){
        double mmoL = mgdlValue / 30f;
        return Math.floor(mmoL * 10f) / 10f;
    }

    /**
     * The float literals 2.15f and 10.929f widen to double with float rounding. The result is
     * floored at one decimal, so 7.0 gives (4.85 × 10.929 ≈ 53.006) and then 53.0.
     */
    public static double convertHba1c(double value){
        return Math.floor((value - 2.15f) * 10.929f * 10f) / 10f;
    }

    /**
     * Reverse of convertHba1c with no flooring: 53 gives about 6.9995, so callers that show it
     * must format it themselves.
     */
    public static double convertHba1cToPo(double value){
        return (value / 10.929f) + 2.15f;
    }

    /**
     * Divides by 7.5 and floors at one decimal: 120 mmHg gives 16.0, and 121 gives 16.13…, shown
     * as 16.1.
     */
    public static double convertMmhgToKpa(double mmhgValue){
        double kpa = mmhgValue / 7.5f;
        return Math.floor(kpa * 10f) / 10f;
    }

    /**
     * Floors at two decimals instead of one, so this result keeps one more digit than the other
     * converters before getUaValue formats it with "#0.0".
     */
    public static double convertMgdlToµmol(double mgdlValue){
        double UAMGDL_UMOL = 59.48;
        return Math.floor(mgdlValue * UAMGDL_UMOL * 100f) / 100f;
    }

    /**
     * Floors to a whole number with no decimal, so 16.1 kPa (120.75) gives 120.0.
     */
    public static double convertKpaToMmhg(double kpaValue){
        double mmhg = kpaValue * 7.5f;
        return Math.floor(mmhg);
    }

    /**
     * Height is read in centimetres under "HEIGHT" with a default of 170. BMI is weight / (m²),
     * rounded half-up to one decimal: 70 with the default height gives 70 / 2.89 ≈ 24.22, then
     * 242.2, rounded to 242, returned as 24.2.
     */
    public static double calculateBmi(Context context, float weight){
        int height = (int)SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", 170);

        double bmi = 0;
        // A zero or negative stored height skips the division and returns 0 instead of Infinity or
        // NaN.
        if (height > 0) {
            bmi = Math.round((weight / Math.pow((height / 100.0), 2)) * 10.0) / 10.0;
        }
        return bmi;
    }

    /**
     * Maps a numeric type code to the library enum. Any code not listed here, such as 3, falls
     * through and keeps the BG default, so this never returns null.
     */
    public static PCLinkLibraryEnum.MeasurementType getMType(int mType) {
        PCLinkLibraryEnum.MeasurementType type = PCLinkLibraryEnum.MeasurementType.BG; //default is BG
        switch (mType) {
            case 1:
                type = PCLinkLibraryEnum.MeasurementType.BG;
                break;
            case 2:
                type = PCLinkLibraryEnum.MeasurementType.BP;
                break;
            case 7:
                type = PCLinkLibraryEnum.MeasurementType.SpO2;
                break;
            case 8:
                type = PCLinkLibraryEnum.MeasurementType.BodyWeight;
                break;
            case 60:
                type = PCLinkLibraryEnum.MeasurementType.Ear;
                break;
            case 61:
                type = PCLinkLibraryEnum.MeasurementType.ForHead;
                break;
            case 90:
                type = PCLinkLibraryEnum.MeasurementType.HEMATOCRIT;
                break;
            case 91:
                type = PCLinkLibraryEnum.MeasurementType.HB;
                break;
            case 92:
                type = PCLinkLibraryEnum.MeasurementType.KT;
                break;
            case 93:
                type = PCLinkLibraryEnum.MeasurementType.LACTATE;
                break;
            case 94:
                type = PCLinkLibraryEnum.MeasurementType.UA;
                break;
            case 95:
                type = PCLinkLibraryEnum.MeasurementType.CHOL;
                break;
        }
        return type;
    }

    /**
     * Unlike getMType there is no fallback. Codes not listed, such as 4, 5 or 10, return null, and
     * a null passed on to calGlucoseTimeRange or getRange throws NullPointerException at their
     * enum switch.
     */
    public static PCLinkLibraryEnum.BloodGlucoseType getBloodGlucoseType(int slotValue) {
        PCLinkLibraryEnum.BloodGlucoseType bloodGlucoseType = null;
        switch (slotValue) {
            case 99:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.UNKNOWN;
                break;
            case 0:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.General;
                break;
            case 1:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
            case 6:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT;
                break;
            case 7:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.KETONE;
                break;
            case 8:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.HB;
                break;
            case 9:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.LACTATE;
                break;
            case 11:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.UA;
                break;
            case 12:
                bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.CHOL;
                break;
        }
        return bloodGlucoseType;
    }

    /**
     * Uses exact float equality: 0.5 gives HalfHour and 1.0 gives OneHour. Every other value,
     * including 2.0, 1.5 or 0, gives TwoHours, so the initial OneHour is always overwritten.
     */
    public static TDLinkEnum.EatTime getEatTime(float value) {
        TDLinkEnum.EatTime time = TDLinkEnum.EatTime.OneHour;
        if (value == 0.5f) {
            time = TDLinkEnum.EatTime.HalfHour;
        } else if (value == 1.0f) {
            time = TDLinkEnum.EatTime.OneHour;
        } else {
            time = TDLinkEnum.EatTime.TwoHours;
        }
        return time;
    }

    /**
     * String.valueOf makes the check independent of whether the preference holds a String or a
     * number: a stored Integer 0 also matches "0". Any other stored value selects mmol/L.
     */
    public static TDLinkEnum.GlucoseUnit getGlucoseUnitSetting(Context context) {
        TDLinkEnum.GlucoseUnit glucoseUnit;
        if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "GLUCOSE_UNIT", "0")).equals("0")) {
            glucoseUnit = TDLinkEnum.GlucoseUnit.mgdL;
        } else {
            glucoseUnit = TDLinkEnum.GlucoseUnit.mmolL;
        }

        return glucoseUnit;
    }

    public static TDLinkEnum.Hba1cUnit getHba1cUnitSetting(Context context) {
        TDLinkEnum.Hba1cUnit unit;
        // Same "0" test as the glucose setting. A missing preference defaults to percent.
        if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "HBA1C_UNIT", "0")).equals("0")) {
            unit = TDLinkEnum.Hba1cUnit.percent;
        } else {
            unit = TDLinkEnum.Hba1cUnit.mmolL;
        }
        return unit;
    }

    /**
     * Cholesterol reuses the GlucoseUnit enum and the same "0" means mg/dL rule under its own key.
     */
    public static TDLinkEnum.GlucoseUnit getCholUnitSetting(Context context) {
        TDLinkEnum.GlucoseUnit unit;
        if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "CHOL_UNIT", "0")).equals("0")) {
            unit = TDLinkEnum.GlucoseUnit.mgdL;
        } else {
            unit = TDLinkEnum.GlucoseUnit.mmolL;
        }
        return unit;
    }

    public static TDLinkEnum.UaUnit getUaUnitSetting(Context context) {
        TDLinkEnum.UaUnit unit;
        // The default here is "1", so with no stored preference uric acid shows in µmol/L. Only an
        // explicit "0" selects mg/dL.
        if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "UA_UNIT", "1")).equals("0")) {
            unit = TDLinkEnum.UaUnit.mgdL;
        } else {
            unit = TDLinkEnum.UaUnit.µmolL;
        }
        return unit;
    }

    /**
     * recordValue must be in mg/dL. The mg/dL branch prints whole numbers with "###", and the
     * mmol/L branch converts first, so 100 gives "100" or "5.5".
     */
    public static String getGlucoseValue(double recordValue, TDLinkEnum.GlucoseUnit glucoseUnit, Resources res) {
        String recordText = "";
        switch (glucoseUnit) {
            case mgdL:
                recordText = MathUtils.convertValueToString(recordValue, "###");
                break;
            case mmolL:
                recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertMgdlToMmol(recordValue), "#0.0");
                break;
        }
        return recordText;
    }

    public static String getUaValue(double recordValue, TDLinkEnum.UaUnit uaUnit, Resources res) {
        String recordText = "";
        switch (uaUnit) {
            case mgdL:
                // Uric acid in mg/dL keeps one decimal, unlike glucose.
                recordText = MathUtils.convertValueToString(recordValue, "#0.0");
                break;
            case µmolL:
                recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertMgdlToµmol(recordValue), "#0.0");
                break;
        }
        return recordText;
    }

    public static String getKetoneValue(double recordValue, Resources res) {
        // Ketone is always shown in mmol/L, so no unit setting is consulted.
        return MathUtils.convertValueToString(MedicalRecordUtils.convertKetoneMgdlToMmol(recordValue), "#0.0");
    }

    /**
     * Here mgdL stands for the percent display and mmolL for the converted display: 7.0 gives
     * "7.0" or, through convertHba1c, "53.0".
     */
    public static String getHba1cValue(double value, TDLinkEnum.GlucoseUnit glucoseUnit, Resources res) {
        String recordText = "";
        switch (glucoseUnit) {
            case mgdL:
                recordText = MathUtils.convertValueToString(value, "#0.0");
                break;
            case mmolL:
                recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertHba1c(value), "#0.0");
                break;
        }
        return recordText;
    }

    public static String getHba1cValue(double value, TDLinkEnum.Hba1cUnit unit, Resources res) {
        // Translates the HbA1c unit into the GlucoseUnit values the overload above expects:
        // percent maps to mgdL and anything else maps to mmolL.
        return MedicalRecordUtils.getHba1cValue(value,
                (unit == TDLinkEnum.Hba1cUnit.percent) ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL,
                res);
    }

    /**
     * Expects "H:mm" or "HH:mm". "07:30" is split into 7 and 30 and put on the same minute-of-day
     * scale as the measurement time in calGlucoseTimeRange. A null string, a missing colon or a
     * non-numeric part throws instead of returning.
     */
    private static long getSetUpTime(String biologicalClockTime) {
        String[] timeArray = biologicalClockTime.split(":");
        long timeInMillis = DateUtils.calculateTimeInMillis(Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]));
        return timeInMillis;
    }

    /**
     * Unlike getSetUpTime, this gives an absolute timestamp on the current date. Seconds are
     * zeroed but milliseconds keep the value from the moment of the call.
     */
    public static long getSetUpTime2(String biologicalClockTime) {
        String[] timeArray = biologicalClockTime.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * All window tests use a half-open range (start, end]. Here it runs from breakfast plus the
     * eat-time offset to one hour before lunch. With breakfast 07:30, lunch 12:00 and a two-hour
     * eat time, 09:30 is excluded, 10:00 is included and 11:00 is the last time included.
     */
    private static boolean isAfterBreakfast(long measureTimeInMillis, long breakfastTimeInMillis, long lunchTimeInMillis, TDLinkEnum.EatTime eatTime) {
        boolean isAfterBreakfast = false;
        long startInMillis = (long)(breakfastTimeInMillis + 1000 * 60 * 60 * eatTime.getValue());
        long endInMillis = lunchTimeInMillis - (1000 * 60 * 60);
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isAfterBreakfast = true;
        }
        return isAfterBreakfast;
    }

    /**
     * Same shape as isAfterBreakfast, ending one hour before sleep. That end is where
     * isBeforeSleep's window begins, so the two meet without overlap.
     */
    private static boolean isAfterDinner(long measureTimeInMillis, long dinnerTimeInMillis, long sleepTimeInMillis, TDLinkEnum.EatTime eatTime) {
        boolean isAfterDinner = false;
        long startInMillis = (long)(dinnerTimeInMillis + 1000 * 60 * 60 * eatTime.getValue());
        long endInMillis = sleepTimeInMillis - (1000 * 60 * 60);
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isAfterDinner = true;
        }
        return isAfterDinner;
    }

    /**
     * Runs from lunch plus the eat time to one hour before dinner, picking up exactly where
     * isBeforeLunch ends.
     */
    private static boolean isAfterLunch(long measureTimeInMillis, long lunchTimeInMillis, long dinnerTimeInMillis, TDLinkEnum.EatTime eatTime) {
        boolean isAfterLunch = false;
        long startInMillis = (long)(lunchTimeInMillis + 1000 * 60 * 60 * eatTime.getValue());
        long endInMillis = dinnerTimeInMillis - (1000 * 60 * 60);
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isAfterLunch = true;
        }
        return isAfterLunch;
    }

    /**
     * Public, unlike its siblings. The window starts at get-up time and runs past breakfast by the
     * eat time, ending exactly where isAfterBreakfast starts. With get-up 06:30, breakfast 07:30
     * and a one-hour eat time, 08:00 falls inside and 08:31 does not.
     */
    public static boolean isBeforeBreakfast(long measureTimeInMillis, long getUpTimeInMillis, long breakfastTimeInMillis, TDLinkEnum.EatTime eatTime) {
        boolean isBeforeBreakfast = false;
        long startInMillis = getUpTimeInMillis;
        long endInMillis = (long)(breakfastTimeInMillis + 1000 * 60 * 60 * eatTime.getValue());
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isBeforeBreakfast = true;
        }
        return isBeforeBreakfast;
    }

    /**
     * Opens one hour before dinner and closes at dinner plus the eat time, so a reading shortly
     * after dinner still counts as before dinner.
     */
    private static boolean isBeforeDinner(long measureTimeInMillis, long dinnerTimeInMillis, TDLinkEnum.EatTime eatTime) {
        boolean isBeforeDinner = false;
        long startInMillis = dinnerTimeInMillis - (1000 * 60 * 60);
        long endInMillis = (long)(dinnerTimeInMillis + 1000 * 60 * 60 * eatTime.getValue());
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isBeforeDinner = true;
        }
        return isBeforeDinner;
    }

    /**
     * Opens one hour before lunch, at the end of isAfterBreakfast's window, and closes at lunch
     * plus the eat time.
     */
    private static boolean isBeforeLunch(long measureTimeInMillis, long lunchTimeInMillis, TDLinkEnum.EatTime eatTime) {
        boolean isBeforeLunch = false;
        long startInMillis = lunchTimeInMillis - (1000 * 60 * 60);
        long endInMillis = (long)(lunchTimeInMillis + 1000 * 60 * 60 * eatTime.getValue());
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isBeforeLunch = true;
        }
        return isBeforeLunch;
    }

    /**
     * Covers only the last hour before sleep time, with sleep time itself included.
     */
    private static boolean isBeforeSleep(long measureTimeInMillis, long sleepTimeInMillis) {
        boolean isBeforeSleep = false;
        long startInMillis = sleepTimeInMillis - (1000 * 60 * 60);
        long endInMillis = sleepTimeInMillis;
        if (measureTimeInMillis > startInMillis && measureTimeInMillis <= endInMillis) {
            isBeforeSleep = true;
        }
        return isBeforeSleep;
    }

    /**
     * Two ranges count as morning: up to and including get-up time (above zero), or from one
     * minute after sleep time onward. The minute just after sleep is in neither range and ends up
     * in calGlucoseTimeRange's final fallback, which gives the same result.
     */
    private static boolean isMorning(long measureTimeInMillis, long getUpTimeInMillis, long sleepTimeInMillis) {
        boolean isMorning = false;
        if ((measureTimeInMillis > 0 && measureTimeInMillis <= getUpTimeInMillis) || measureTimeInMillis >= (sleepTimeInMillis + (1000 * 60))) {
            isMorning = true;
        }
        return isMorning;
    }

    /**
     * 根據量測的時間與生理時鐘來計算血糖範圍與量測時機
     */
    public static int[] calGlucoseTimeRange(PCLinkLibraryEnum.BloodGlucoseType meterRecordSlot, long medicalRecordTimeInMillis, Map<String, String> biologicalClockTimeMap, TDLinkEnum.EatTime eatTime) {
        // Result is {GlucoseTimeSlot value, MeasureSlot value}. QC readings are not placed on the
        // clock and get {-1, -1}.
        int[] slots = null;
        if (meterRecordSlot == PCLinkLibraryEnum.BloodGlucoseType.QC) {
            slots = new int[]{-1, -1};
        } else {
            // Only hour and minute of the reading, in the device's default time zone, are kept, so
            // it compares on the same scale as the routine times regardless of date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(medicalRecordTimeInMillis);
            long measureTimeInMillis = DateUtils.calculateTimeInMillis(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

            // The map must contain all five keys with "HH:mm" values. A missing key passes null to
            // getSetUpTime and throws.
            long getUpTimeInMillis = MedicalRecordUtils.getSetUpTime(biologicalClockTimeMap.get("GET_UP_TIME"));
            long breakfastTimeInMillis = MedicalRecordUtils.getSetUpTime(biologicalClockTimeMap.get("BREAKFAST_TIME"));
            long lunchTimeInMillis = MedicalRecordUtils.getSetUpTime(biologicalClockTimeMap.get("LUNCH_TIME"));
            long dinnerTimeInMillis = MedicalRecordUtils.getSetUpTime(biologicalClockTimeMap.get("DINNER_TIME"));
            long sleepTimeInMillis = MedicalRecordUtils.getSetUpTime(biologicalClockTimeMap.get("SLEEP_TIME"));

            // The windows are tried in daily order and the first match wins, since each later test
            // also requires slots == null. For a type other than General, AC or PC, such as
            // KETONE, the array is still allocated and left at {0, 0}, which stops all later
            // tests.
            if (MedicalRecordUtils.isMorning(measureTimeInMillis, getUpTimeInMillis, sleepTimeInMillis)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AM.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.Midnight.getValue();
                        break;
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
                        break;
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
                        break;
                }
            }

            // From here on, the window picks the meal, while an explicit AC or PC flag from the
            // meter overrides the before/after part. Only General takes both from the clock.
            if (slots == null && MedicalRecordUtils.isBeforeBreakfast(measureTimeInMillis, getUpTimeInMillis, breakfastTimeInMillis, eatTime)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
                        break;
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
                        break;
                }
            }

            // Example: General at 10:00 with get-up 06:30, breakfast 07:30, lunch 12:00 and a
            // two-hour eat time fails the morning and before-breakfast tests and lands here as
            // {PC, AfterBreakfast}. An AC reading at the same time stays {AC, BeforeBreakfast}.
            if (slots == null && MedicalRecordUtils.isAfterBreakfast(measureTimeInMillis, breakfastTimeInMillis, lunchTimeInMillis, eatTime)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
                        break;
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
                        break;
                }
            }

            if (slots == null && MedicalRecordUtils.isBeforeLunch(measureTimeInMillis, lunchTimeInMillis, eatTime)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        // The MeasureSlot constants for lunch are spelled BeforeLaunch and
                        // AfterLaunch in TDLinkEnum.
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeLaunch.getValue();
                        break;
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterLaunch.getValue();
                        break;
                }
            }

            if (slots == null && MedicalRecordUtils.isAfterLunch(measureTimeInMillis, lunchTimeInMillis, dinnerTimeInMillis, eatTime)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterLaunch.getValue();
                        break;
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeLaunch.getValue();
                        break;
                }
            }

            if (slots == null && MedicalRecordUtils.isBeforeDinner(measureTimeInMillis, dinnerTimeInMillis, eatTime)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
                        break;
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
                        break;
                }
            }

            if (slots == null && MedicalRecordUtils.isAfterDinner(measureTimeInMillis, dinnerTimeInMillis, sleepTimeInMillis, eatTime)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
                        break;
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
                        break;
                }
            }

            // Only General gets the PM/BedTime pair. Meter-flagged AC or PC readings in the last
            // hour before sleep are filed under dinner.
            if (slots == null && MedicalRecordUtils.isBeforeSleep(measureTimeInMillis, sleepTimeInMillis)) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PM.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BedTime.getValue();
                        break;
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
                        break;
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
                        break;
                }
            }

            // Reached when no window matched, such as the minute after sleep time or routine times
            // that are out of order. It repeats the morning mapping.
            if (slots == null) {
                slots = new int[2];
                switch (meterRecordSlot) {
                    case General:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AM.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.Midnight.getValue();
                        break;
                    case AC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
                        break;
                    case PC:
                        slots[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
                        slots[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
                        break;
                }
            }
        }

        return slots;
    }

    /**
     * Returns stored limits in the order low then high. HB yields two entries, while KT, LACTATE,
     * UA and CHOL yield only a high limit at index 0, so callers must branch on type before
     * indexing.
     */
    public static List<Object> getRange(Context activity, PCLinkLibraryEnum.MeasurementType type, PCLinkLibraryEnum.BloodGlucoseType slotType) {
        List<Object> values = new ArrayList<>();
        String lowKey = "";
        String highKey = "";
        // integer defaults are used for blood glucose, float defaults for the other types
        int lowDefault = 0;
        int highDefault = 0;
        float lowFloatDefault = 0;
        float highFloatDefault = 0;
        switch (type) {
            case HB:
                lowKey = "HB_LOW";
                highKey = "HB_HIGH";
                lowFloatDefault = PreferenceDefaultValue.HB_LOW;
                highFloatDefault = PreferenceDefaultValue.HB_HIGH;
                break;
            case KT:
                highKey = "KT_HIGH";
                highFloatDefault = PreferenceDefaultValue.KT_HIGH;
                break;
            case LACTATE:
                highKey = "LACTATE_HIGH";
                highFloatDefault = PreferenceDefaultValue.LACTATE_HIGH;
                break;
            case UA:
                highKey = "UA_HIGH";
                highFloatDefault = PreferenceDefaultValue.UA_HIGH;
                break;
            case CHOL:
                highKey = "CHOL_HIGH";
                highFloatDefault = PreferenceDefaultValue.CHOL_HIGH;
                break;
            // Every type not listed above, BG and also BP, SpO2 and others, reads the glucose
            // target keys chosen by slotType. Anything but AC or PC, including General and
            // UNKNOWN, uses the GEN keys. A null slotType throws here.
            default:
                switch (slotType) {
                    case AC:
                        lowKey = "AC_TARGET_LOW";
                        highKey = "AC_TARGET_HIGH";
                        lowDefault = PreferenceDefaultValue.AC_TARGET_LOW;
                        highDefault = PreferenceDefaultValue.AC_TARGET_HIGH;
                        break;
                    case PC:
                        lowKey = "PC_TARGET_LOW";
                        highKey = "PC_TARGET_HIGH";
                        lowDefault = PreferenceDefaultValue.PC_TARGET_LOW;
                        highDefault = PreferenceDefaultValue.PC_TARGET_HIGH;
                        break;
                    default:
                        lowKey = "GEN_TARGET_LOW";
                        highKey = "GEN_TARGET_HIGH";
                        lowDefault = PreferenceDefaultValue.GEN_TARGET_LOW;
                        highDefault = PreferenceDefaultValue.GEN_TARGET_HIGH;
                        break;
                }
                break;
        }

        // An empty key means the type has no such limit, so nothing is added and the list is
        // shorter rather than padded.
        if (!TextUtils.isEmpty(lowKey)) {
            // Only BG reads with an Integer default. Other types routed to the glucose keys read
            // them with a Float default, which is 0 because only the integer defaults were set in
            // the default branch.
            if (type == PCLinkLibraryEnum.MeasurementType.BG) {
                values.add(SharePreferencesUtils.getValueFromSharedPreferences(activity, lowKey, Integer.valueOf(lowDefault)));
            } else {
                values.add(SharePreferencesUtils.getValueFromSharedPreferences(activity, lowKey, Float.valueOf(lowFloatDefault)));
            }
        }

        if (!TextUtils.isEmpty(highKey)) {
            if (type == PCLinkLibraryEnum.MeasurementType.BG) {
                values.add(SharePreferencesUtils.getValueFromSharedPreferences(activity, highKey, Integer.valueOf(highDefault)));
            } else {
                values.add(SharePreferencesUtils.getValueFromSharedPreferences(activity, highKey, Float.valueOf(highFloatDefault)));
            }
        }

        return values;
    }
}
