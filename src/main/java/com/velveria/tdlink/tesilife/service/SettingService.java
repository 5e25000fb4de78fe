/*
 * Manages the data behind one SQLiteDatabase: settings rows, demo medical records, meter profiles
 * and tele-health URLs, each reached through a DAO built in the constructor. Demo generation reads
 * the DEMO_UPDATED_DATE and DEMO_CREATE_DATE timestamps from SharedPreferences. From them it works
 * out where to start in a 30-day cycle of demo table entries and how many days up to today to
 * fill. It then inserts six batches of records derived from the demo glucose values. Settings are
 * turned from a key-to-value map into typed Setting rows, read back into maps by stored or forced
 * type, and selected keys are copied into SharedPreferences. The instance is normally shared
 * through newInstance, and clearDemoData and createDemoData both store the Context they receive.
 */
package com.velveria.tdlink.tesilife.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.constant.DbConst;
import com.velveria.tdlink.tesilife.constant.TDLinkConst;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.dao.MeterProfileDao;
import com.velveria.tdlink.tesilife.dao.SettingDao;
import com.velveria.tdlink.tesilife.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.model.Setting;
import com.velveria.tdlink.tesilife.model.TeleHealthSystemUrl;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingService {

    /**
     * Holds the shared instance built by the first newInstance call.
     */
    private static SettingService sSettingService = null;

    private SettingDao mSettingDao;
    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
    private MedicalRecordDao mMedicalRecordDao;
    private MeterProfileDao mMeterProfileDao;
    /**
     * Set by clearDemoData and createDemoData from the Context they are given.
     */
    private Context mContext;

    /**
     * Synchronized lazy creation. Only the first call's database and demo flag are used; later
     * calls get the same instance and their arguments are ignored. The public constructor can
     * still build separate instances.
     */
    public static synchronized SettingService newInstance(SQLiteDatabase sqLiteDatabase, boolean demo) {
        if (sSettingService == null) {
            sSettingService = new SettingService(sqLiteDatabase, demo);
        }
        return sSettingService;
    }

    /**
     * All four DAOs share the one database handle, and only MeterProfileDao receives the demo
     * flag.
     */
    public SettingService(SQLiteDatabase sqLiteDatabase, boolean demo) {
        mSettingDao = new SettingDao(sqLiteDatabase);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(sqLiteDatabase);
        mMedicalRecordDao = new MedicalRecordDao(sqLiteDatabase);
        mMeterProfileDao = new MeterProfileDao(sqLiteDatabase, demo);
    }

    /**
     * Passes the same demo flag to both deletes: medical records first, then meter profiles.
     */
    public void clearDemoData(Context context, boolean demo) {
        mContext = context;
        mMedicalRecordDao.deleteAllRecord(demo);
        mMeterProfileDao.deleteAll(demo);
    }

    /**
     * Both values are computed before any insert, so one pass of insertBGDemoRecord uses a single
     * starting cycle day and day count. The flag from isCreatedDemo makes the insert skip high
     * glucose entries when a demo was made before.
     */
    public void createDemoData(Context context) {
        mContext = context;
        boolean isCreatedDemo = isCreatedDemo(context);
        int[] array = getInsertDemoStartPos(context);

        insertBGDemoRecord(array[0], array[1], isCreatedDemo);
    }

    /**
     * The stored value is converted with toString and Long.valueOf, so it must hold a parseable
     * long. A missing key returns the -1 default and counts as no demo yet.
     */
    private boolean isCreatedDemo(Context context) {
        long createDemoTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context,
                "DEMO_UPDATED_DATE", Long.valueOf(-1L)).toString());

        if (createDemoTime != -1) {
            return true;
        } else
            return false;
    }

    /**
     * Returns two values. Slot 0 is the demo-table day to start from, in 1..30. Slot 1 is how many
     * days, ending today, to generate. The reference time is the last demo update, or 30 days
     * before now if none is stored.
     */
    private int[] getInsertDemoStartPos(Context context) {
        int[] rtn_num = new int[2];

        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Calendar cal3 = Calendar.getInstance();

        long createDemoTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context,
                "DEMO_UPDATED_DATE", Long.valueOf(-1L)).toString());

        if (createDemoTime == -1) {
            cal.add(Calendar.DAY_OF_MONTH, -30);
        } else {
            cal.setTimeInMillis(createDemoTime);
        }

        createDemoTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context,
                "DEMO_CREATE_DATE", Long.valueOf(-1L)).toString());
        cal2.setTimeInMillis(createDemoTime);

        // Wraps the day difference into the 1..30 cycle: a difference of 1 gives 1, 30 gives 30
        // and 31 gives 1. A difference of 0 gives 0, because Java's remainder of -1 by 30 is -1.
        rtn_num[0] = ((int) DateUtils.calculateDifferenceDays(cal2.getTime(), cal.getTime()) - 1) % 30 + 1;
        // The count is one less than the day difference from the reference time to now. For
        // example, a difference of 30 yields 29 days.
        rtn_num[1] = (int) DateUtils.calculateDifferenceDays(cal.getTime(), cal3.getTime()) - 1;

        // Compares only the day of the month. If the count came out 0 but the reference day is
        // earlier than today's, one day is forced, so insertBGDemoRecord still generates today's
        // entries (numOfdays 0).
        if (rtn_num[1] == 0 && cal.get(Calendar.DATE) < cal3.get(Calendar.DATE)) {
            rtn_num[1] = 1;
        }
        return rtn_num;
    }

    /**
     * Passes null for measurement type, start date and end date, so the count is whatever the DAO
     * returns for those nulls plus the demo flag.
     */
    public int findMedicalRecordCount(boolean demo) {
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(
                null, null, null, demo);
    }

    /**
     * Makes six passes, one per measurement kind (x 0 to 5). Each pass collects its records in a
     * fresh list and inserts them at the end. For each day from the oldest (days-1 days ago) down
     * to today, it scans the demo tables for entries whose DEMO_BG_DAYS equals the current cycle
     * day. Every kind's value is derived from the same DEMO_BG_VALUES entry.
     */
    private void insertBGDemoRecord(int index, int days, boolean isCreatedDemo) {
        final int startIndex = index;
        for (int x = 0; x < 6; x++) {
            // Resets the cycle day at the start of each pass, so all six kinds cover the same demo
            // table days.
            index = startIndex;
            List<MedicalRecord> medicalRecords = new ArrayList<>();
            int len = TDLinkConst.DEMO_BG_DAYS.length;

            // If days is zero or negative the loop never runs and an empty list is passed to the
            // insert.
            for (int numOfdays = days - 1; numOfdays >= 0; numOfdays--) {
                for (int i = 0; i < len; i++) {
                    if (TDLinkConst.DEMO_BG_DAYS[i] == index) {
                        // Applies to all six kinds, so a skipped glucose entry also drops the
                        // ketone, lactate, acid, cholesterol, HB and HCT records derived from it.
                        if (isCreatedDemo && TDLinkConst.DEMO_BG_VALUES[i] > 200)
                            continue;

                        double value1;
                        double value2;
                        double value4;
                        double value5;
                        MedicalRecord medicalRecord = new MedicalRecord();
                        MedicalRecord hctRecord = null;
                        medicalRecord.setValueState(PCLinkLibraryEnum.ValueState.Normal);

                        // Starts from the date numOfdays before now, then replaces the time of day
                        // with the table time. The substrings at 0-2, 3-5 and 6-8 require
                        // two-digit fields with one separator each, for example "07:30:00". A
                        // non-numeric field throws NumberFormatException.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -numOfdays);
                        String time = TDLinkConst.DEMO_BG_TIMES[i];

                        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                        cal.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                        cal.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                        cal.set(Calendar.MILLISECOND, 0);

                        medicalRecord.setMeasureDateTime(cal.getTimeInMillis());

                        if (x == 0) {// Ketone
                            // For example, a glucose value of 120 and numOfdays 6 give 2 + 15 + 1
                            // = 18.0. The cap below applies only when the glucose value is under
                            // 130 and the result is above 90.
                            double demo_ketone = 2.0F + TDLinkConst.DEMO_BG_VALUES[i] / 8.0F + numOfdays / 6.0F;
                            if (TDLinkConst.DEMO_BG_VALUES[i] < 130 && demo_ketone > 90.0) {
                                demo_ketone = 80.0;
                            }
                            // Truncates, not rounds, to one decimal: 18.37 becomes 18.3. The
                            // lactate, acid and cholesterol branches use the same step.
                            demo_ketone = Math.floor(demo_ketone * 10.0) / 10.0;

                            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.KT.getValue());
                            medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.KETONE.getValue());

                            value1 = demo_ketone;
                            medicalRecord.setType1(0);
                            medicalRecord.setValue1(value1);
                        } else if (x == 1) {// Lactate
                            // For example, a glucose value of 150 and numOfdays 0 give 0.6 + 1.0 =
                            // 1.6.
                            double demo_lactate = 0.6F + TDLinkConst.DEMO_BG_VALUES[i] / 150.0F + numOfdays / 12.0F;
                            demo_lactate = Math.floor(demo_lactate * 10.0) / 10.0;

                            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.LACTATE.getValue());
                            medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.LACTATE.getValue());

                            value1 = demo_lactate;
                            medicalRecord.setType1(0);
                            medicalRecord.setValue1(value1);
                        } else if (x == 2) {// UA
                            // For example, a glucose value of 200 and numOfdays 0 give 2.5 + 2.0 =
                            // 4.5.
                            double demo_uricacid = 2.5F + TDLinkConst.DEMO_BG_VALUES[i] / 100.0F + numOfdays / 12.0F;
                            demo_uricacid = Math.floor(demo_uricacid * 10.0) / 10.0;

                            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.UA.getValue());
                            medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.UA.getValue());

                            value1 = demo_uricacid;
                            medicalRecord.setType1(0);
                            medicalRecord.setValue1(value1);
                        } else if (x == 3) {// Cholesterol
                            // For example, a glucose value of 100 and numOfdays 5 give 60 + 100 +
                            // 5 = 165.0.
                            double demo_cholesterol = 60.0F + TDLinkConst.DEMO_BG_VALUES[i] / 1.0F + numOfdays;
                            demo_cholesterol = Math.floor(demo_cholesterol * 10.0) / 10.0;

                            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.CHOL.getValue());
                            medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.CHOL.getValue());

                            value1 = demo_cholesterol;
                            medicalRecord.setType1(0);
                            medicalRecord.setValue1(value1);
                        } else if (x == 4) {// HB
                            // For example, a glucose value of 100 gives 30 + floor(12.5) = 42,
                            // then 42 × 0.34 = 14.28, truncated to 14.2.
                            double demo_hb = 30 + Math.floor(TDLinkConst.DEMO_BG_VALUES[i] / 8.0F);
                            demo_hb *= 0.34;
                            demo_hb = Math.floor(demo_hb * 10) / 10.0;

                            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HB.getValue());
                            medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.HB.getValue());

                            value1 = demo_hb;
                            medicalRecord.setType1(0);
                            medicalRecord.setValue1(value1);
                        } else {// BG & HCT
                            // Uses the same base as the HB pass: a glucose value of 100 gives a
                            // hematocrit of 42.
                            double demo_hct = 30 + Math.floor(TDLinkConst.DEMO_BG_VALUES[i] / 8.0F);
                            double demo_hb = demo_hct * 0.34;

                            // The glucose pass also creates a hematocrit record with the same
                            // timestamp. It sets its own status, demo and extension fields here
                            // because the shared block below only touches medicalRecord.
                            hctRecord = new MedicalRecord();
                            hctRecord.setValueState(PCLinkLibraryEnum.ValueState.Normal);
                            hctRecord.setMeasureDateTime(cal.getTimeInMillis());
                            hctRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue());
                            hctRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT.getValue());
                            hctRecord.setValue1(demo_hct);
                            hctRecord.setRecStatus(1);
                            hctRecord.setIsDemo(1);
                            hctRecord.setExtensionId(1);

                            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());
                            medicalRecord.setType2(0);
                            value1 = TDLinkConst.DEMO_BG_VALUES[i];
                            value2 = 0;
                            // value4 carries the meal-slot code from DEMO_BG_SLOTS for the same
                            // entry.
                            value4 = TDLinkConst.DEMO_BG_SLOTS[i].getValue();
                            value5 = 0;
                            medicalRecord.setType1(0);
                            medicalRecord.setValue1(value1);
                            medicalRecord.setValue2(value2);
                            medicalRecord.setValue4(value4);
                            medicalRecord.setValue5(value5);
                        }

                        // These fields are the same for every primary record, whatever the
                        // measurement kind.
                        medicalRecord.setMeterProfileId(0);
                        medicalRecord.setRecStatus(1);
                        medicalRecord.setIsDemo(1);
                        medicalRecord.setExtensionId(1);

                        // The hematocrit record is added before its glucose record, so the batch
                        // keeps the pair adjacent.
                        if (hctRecord != null)
                            medicalRecords.add(hctRecord);
                        medicalRecords.add(medicalRecord);
                    } else if (TDLinkConst.DEMO_BG_DAYS[i] > index) {
                        break;
                    }
                }
                // Advances the cycle day and wraps 30 back to 1: 29 becomes 30 (30 % 30 is 0,
                // replaced by 30), and 30 becomes 1.
                index = (index + 1) % 30;
                if (index == 0)
                    index = 30;
            }
            // One batch insert per kind, so six DAO calls are made even when some lists are empty.
            mMedicalRecordDao.insertMedicalRecords(medicalRecords);
        }
    }

    /**
     * Maps each Java value to a type code: Boolean becomes 0 with value 1 or 0, Integer becomes 0,
     * String becomes 1 and Float becomes 2. A value of any other type, or null, still adds a
     * Setting carrying only its name. All entries go to the DAO in one updateSetting call.
     */
    public void updateSettingConfig(Map<String, ?> updateSharedPreferenceMap) {
        List<Setting> settings = new ArrayList<>();
        for (String key : updateSharedPreferenceMap.keySet()) {
            Object object = updateSharedPreferenceMap.get(key);
            Setting setting = new Setting();
            setting.setConfName(key);

            if (object instanceof Boolean) {
                setting.setConfValueType(0);
                setting.setConfIntValue(((boolean) object) ? 1 : 0);
            } else if (object instanceof Integer) {
                setting.setConfValueType(0);
                setting.setConfIntValue((int) object);
            } else if (object instanceof String) {
                setting.setConfValueType(1);
                setting.setConfStrValue((String) object);
            } else if (object instanceof Float) {
                setting.setConfValueType(2);
                setting.setConfFtValue((Float) object);
            }
            settings.add(setting);
        }
        mSettingDao.updateSetting(settings);
    }

    /**
     * Copies three groups of settings from the table into SharedPreferences. Each group is read
     * with a forced type: the first as strings (1), the second as ints (0), the third as floats
     * (2). A key with no row in the table gives null from the map, and that null is what is passed
     * to setValueToSharedPreferences.
     */
    public void updateSettingConfigToPreference(Context context) {
        List<String> keys = new ArrayList<>();
        keys.add("GENDER_TYPE");
        keys.add("GLUCOSE_UNIT");
        keys.add("HBA1C_UNIT");
        keys.add("CHOL_UNIT");
        keys.add("UA_UNIT");
        keys.add("INIT_EMAIL");
        keys.add("INIT_PHONE");
        keys.add("INIT_FIRSTNAME");
        keys.add("INIT_LASTNAME");
        keys.add("SHEALTH_SW");
        keys.add("SHEALTH_AUTO_SW");
        keys.add("TIME_SYNC");
        keys.add("CLOCK1");
        keys.add("CLOCK2");
        keys.add("CLOCK3");
        keys.add("CLOCK4");

        Map<String, Object> tmpMap;

        // With a forced type, each row's string column is read even if the row was stored with
        // another type.
        tmpMap = findSettings(keys, 1);

        SharePreferencesUtils.setValueToSharedPreferences(context,
                "GENDER_TYPE", tmpMap.get("GENDER_TYPE"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "GLUCOSE_UNIT", tmpMap.get("GLUCOSE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "HBA1C_UNIT", tmpMap.get("HBA1C_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "CHOL_UNIT", tmpMap.get("CHOL_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "UA_UNIT", tmpMap.get("UA_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "INIT_EMAIL", tmpMap.get("INIT_EMAIL"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "INIT_PHONE", tmpMap.get("INIT_PHONE"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "INIT_FIRSTNAME", tmpMap.get("INIT_FIRSTNAME"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "INIT_LASTNAME", tmpMap.get("INIT_LASTNAME"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "SHEALTH_SW", tmpMap.get("SHEALTH_SW"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "SHEALTH_AUTO_SW", tmpMap.get("SHEALTH_AUTO_SW"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "TIME_SYNC", tmpMap.get("TIME_SYNC"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "CLOCK1", tmpMap.get("CLOCK1"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "CLOCK2", tmpMap.get("CLOCK2"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "CLOCK3", tmpMap.get("CLOCK3"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "CLOCK4", tmpMap.get("CLOCK4"));


        keys.clear();
        keys.add("HEIGHT");
        keys.add("AC_TARGET_LOW");
        keys.add("AC_TARGET_HIGH");
        keys.add("PC_TARGET_LOW");
        keys.add("PC_TARGET_HIGH");
        keys.add("GEN_TARGET_LOW");
        keys.add("GEN_TARGET_HIGH");

        tmpMap.clear();
        tmpMap = findSettings(keys, 0);

        SharePreferencesUtils.setValueToSharedPreferences(context,
                "HEIGHT", tmpMap.get("HEIGHT"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "AC_TARGET_LOW", tmpMap.get("AC_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "AC_TARGET_HIGH", tmpMap.get("AC_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "PC_TARGET_LOW", tmpMap.get("PC_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "PC_TARGET_HIGH", tmpMap.get("PC_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "GEN_TARGET_LOW", tmpMap.get("GEN_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "GEN_TARGET_HIGH", tmpMap.get("GEN_TARGET_HIGH"));

        keys.clear();
        keys.add("HBA1C_HIGH");
        keys.add("KT_HIGH");
        keys.add("HB_LOW");
        keys.add("HB_HIGH");
        keys.add("LACTATE_HIGH");
        keys.add("UA_HIGH");
        keys.add("CHOL_HIGH");

        tmpMap.clear();
        tmpMap = findSettings(keys, 2);

        SharePreferencesUtils.setValueToSharedPreferences(context,
                "HBA1C_HIGH", tmpMap.get("HBA1C_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "KT_HIGH", tmpMap.get("KT_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "HB_LOW", tmpMap.get("HB_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "HB_HIGH", tmpMap.get("HB_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "LACTATE_HIGH", tmpMap.get("LACTATE_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "UA_HIGH", tmpMap.get("UA_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context,
                "CHOL_HIGH", tmpMap.get("CHOL_HIGH"));
    }

    /**
     * Reads every setting using its own stored type. Type codes outside 0-3 leave a plain Object
     * as the value. If two rows share a name, the later row's value replaces the earlier one.
     */
    public Map<String, Object> findAllSettingAndUserProfileConfig() {
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();

        for (Setting setting : settings) {
            Object o = new Object();

            switch (setting.getConfValueType()) {
                case 0: // TYPE_INT
                    o = setting.getConfIntValue();
                    break;
                case 1: // TYPE_STRING
                    o = setting.getConfStrValue();
                    break;
                case 2: // TYPE_FLOAT
                    o = setting.getConfFtValue();
                    break;
                case 3: // TYPE_BYTE
                    o = setting.getConfByteValue();
                    break;
            }

            sharedPreferencesMap.put(setting.getConfName(), o);
        }

        return sharedPreferencesMap;
    }

    /**
     * Returns only rows whose name is in keys. Requested keys with no row are simply absent from
     * the map. The full settings table is read on each call, and each row is checked against the
     * list by a linear contains.
     */
    public Map<String, Object> findSettings(List<String> keys, int config_type) {
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();

        for (Setting setting : settings) {
            if (keys.contains(setting.getConfName())) {
                // -1 means each setting is read with its own stored type
                int valueType = config_type;
                if (valueType == -1) {
                    valueType = setting.getConfValueType();
                }
                Object o = new Object();

                switch (valueType) {
                    case 0: // TYPE_INT
                        o = setting.getConfIntValue();
                        break;
                    case 1: // TYPE_STRING
                        o = setting.getConfStrValue();
                        break;
                    case 2: // TYPE_FLOAT
                        o = setting.getConfFtValue();
                        break;
                    case 3: // TYPE_BYTE
                        o = setting.getConfByteValue();
                        break;
                }

                sharedPreferencesMap.put(setting.getConfName(), o);
            }
        }

        return sharedPreferencesMap;
    }

    /**
     * Keeps only entries whose site name matches the last entry of DbConst.TELE_HEALTH_SITE_NAMES,
     * ignoring case. All others are removed in place through the iterator, so the DAO's list must
     * support removal.
     */
    public List<TeleHealthSystemUrl> findForaCareTeleHealthServiceList(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        List<TeleHealthSystemUrl> teleHealthSystemUrls = mTeleHealthSystemURLDao.findTeleHealthInfo();

        for (Iterator<TeleHealthSystemUrl> iterator = teleHealthSystemUrls.iterator(); iterator.hasNext(); ) {
            TeleHealthSystemUrl teleHealthSystemUrl = iterator.next();

            // Lowercasing with Locale.US on both sides keeps the comparison independent of the
            // device's language rules. A null site name throws NullPointerException here.
            String siteName = teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US);
            String compareName = DbConst.TELE_HEALTH_SITE_NAMES[DbConst.TELE_HEALTH_SITE_NAMES.length - 1].toLowerCase(Locale.US);
            if (!compareName.equals(siteName)) {
                iterator.remove();
            }
        }

        return teleHealthSystemUrls;
    }

}
