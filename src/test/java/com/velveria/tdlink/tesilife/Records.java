/*
 * Builds meter records for tests and writes them into the app's database through ImportService,
 * the same path a meter import takes. Every factory method passes the shared RAW list, the current
 * user and zeros for the other numeric fields, so records differ only in their time, their value
 * and, for glucose, their slot; at builds those times. importRecords saves a batch with a fixed
 * daily clock and no meter profile. meterReadings first stores a meter profile, then saves
 * readings stamped back from now. importRecords, meterReadings and clear all work on the
 * connection that db looks up from DbHelper.
 */
package com.velveria.tdlink.tesilife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.tdlink.tesilife.model.MeterProfile;
import com.velveria.tdlink.tesilife.service.ImportService;
import com.velveria.tdlink.tesilife.service.TeleHealthService;
import com.velveria.tdlink.tesilife.util.DbHelper;

/**
 * Meter records for tests, saved as a meter import saves them (ImportService). The app's database
 * is one static connection that outlives a test, so tests that import empty it before and after.
 */
public class Records {

    /**
     * One static list handed to every record constructor as its raw data; nothing in this class
     * adds to it, so all records here share one instance.
     */
    private static final List<int[]> RAW = new ArrayList<int[]>();

    /**
     * Moves back whole days from now, then sets the hour and zeroes minutes to milliseconds, so
     * at(2, 7) is 07:00:00.000 two days ago in local time. Calendar is lenient by default, so an
     * hour outside 0-23 rolls into a neighbouring day rather than failing.
     */
    public static Date at(int daysAgo, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** A glucose reading; a list [glucose, hct] imports the Hct first, so it pairs with the glucose. */
    public static BloodGlucoseRecord glucose(Date time, int value, BloodGlucoseType slot) {
        // The slot argument is the reading's meal slot; the type after it is fixed at General, and
        // the trailing numbers are zero.
        return new BloodGlucoseRecord(RAW, time, User.CurrentUser, false, value, 0, slot, BloodGlucoseType.General, 0);
    }

    public static HCTRecord hct(Date time, int value) {
        return new HCTRecord(RAW, time, User.CurrentUser, false, value, 0, 0);
    }

    public static KTRecord ketone(Date time, double value) {
        return new KTRecord(RAW, time, User.CurrentUser, false, value, 0, 0);
    }

    public static HBRecord haemoglobin(Date time, double value) {
        return new HBRecord(RAW, time, User.CurrentUser, false, value, 0, 0);
    }

    public static LACRecord lactate(Date time, double value) {
        return new LACRecord(RAW, time, User.CurrentUser, false, value, 0, 0);
    }

    /** The meter's raw uric-acid value: tenths of mg/dL. */
    public static UARecord uricAcid(Date time, double raw) {
        // The value is passed on unchanged, so by the rule above a raw 65 means 6.5 mg/dL.
        return new UARecord(RAW, time, User.CurrentUser, false, raw, 0, 0);
    }

    public static CHOLRecord cholesterol(Date time, double value) {
        return new CHOLRecord(RAW, time, User.CurrentUser, false, value, 0, 0);
    }

    /**
     * Saves all records in one import with no meter profile and a fixed day clock (wake 07:00,
     * breakfast 08:00, lunch 12:00, dinner 18:00, sleep 23:00) instead of the app's settings. The
     * varargs array is copied into a new ArrayList, so the list passed on is growable and separate
     * from the caller's array.
     */
    public static void importRecords(AbstractRecord... records) {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> clock = new HashMap<String, String>();
        clock.put("GET_UP_TIME", "07:00");
        clock.put("BREAKFAST_TIME", "08:00");
        clock.put("LUNCH_TIME", "12:00");
        clock.put("DINNER_TIME", "18:00");
        clock.put("SLEEP_TIME", "23:00");
        new ImportService(db(), false, context).importMedicalRecords(context,
                new ArrayList<AbstractRecord>(Arrays.asList(records)), null, clock, false, 1);
    }

    /** Glucose readings of one meter, an hour apart back from now, stored with its meter profile. */
    public static void meterReadings(String meterId, int... values) {
        Context context = RuntimeEnvironment.getApplication();
        ImportService importService = new ImportService(db(), false, context);
        // The profile is keyed by "MAC-" plus the id, and the same key looks it up again, so the
        // readings below are imported against this meter.
        importService.insertMeterProfile("MAC-" + meterId, "4277", meterId);
        MeterProfile meter = importService.findImportMeterProfile("MAC-" + meterId);
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        for (int i = 0; i < values.length; i++) {
            Calendar cal = Calendar.getInstance();
            // Reading i is i + 1 hours back, so the values 120 and 95 become AC readings from one
            // hour and two hours ago.
            cal.add(Calendar.HOUR_OF_DAY, -i - 1);
            records.add(glucose(cal.getTime(), values[i], BloodGlucoseType.AC));
        }
        // Unlike importRecords, the day clock here comes from TeleHealthService.getTimeMap, which
        // reads the app's own settings.
        importService.importMedicalRecords(context, records, meter, TeleHealthService.getTimeMap(context), false, 1);
    }

    /** Empties the record and note tables. */
    public static void clear() {
        // Only these two tables are emptied; meter profiles and all other tables keep their rows.
        db().delete("medical_record", null, null);
        db().delete("medical_record_note", null, null);
    }

    /**
     * Looked up on each call rather than held in a field, so it always uses the connection
     * DbHelper returns for the application.
     */
    private static SQLiteDatabase db() {
        return DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
    }
}
