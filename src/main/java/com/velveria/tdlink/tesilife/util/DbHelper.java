/*
 * Opens the app's SQLite file through one process-wide helper and, the first time the file is
 * made, builds the schema and fills in starting rows. getDbHelper hands out the single instance,
 * and openDb gives the writable database that callers pass on to the DAOs. onCreate runs every
 * CREATE TABLE first and only then the three seed steps, because each seed writes into tables made
 * just before it. The seed steps give SettingDao and HealthMessageDao the database passed into
 * onCreate and do not call openDb, which would re-enter the helper while it is still opening.
 */
package com.velveria.tdlink.tesilife.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.DbConst;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.dao.HealthMessageDao;
import com.velveria.tdlink.tesilife.dao.SettingDao;
import com.velveria.tdlink.tesilife.db.schema.Hba1cTable;
import com.velveria.tdlink.tesilife.db.schema.HealthMessageTable;
import com.velveria.tdlink.tesilife.db.schema.MedicalRecordNoteTable;
import com.velveria.tdlink.tesilife.db.schema.MedicalRecordTable;
import com.velveria.tdlink.tesilife.db.schema.MeterProfileTable;
import com.velveria.tdlink.tesilife.db.schema.SettingTable;
import com.velveria.tdlink.tesilife.db.schema.TeleHealthSystemUrlTable;
import com.velveria.tdlink.tesilife.model.HealthMessage;
import com.velveria.tdlink.tesilife.model.Setting;

/**
 * The app's database: one shared, never closed, writable SQLite database. Creating it makes every
 * table of db/schema and seeds the setting and tele_health_system_url rows, which the DAOs only
 * read and update.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * onCreate runs only when no database file of this name exists yet, so while the version stays
     * 1, changing the table statements below reaches new installs only.
     */
    private static final String DB_NAME = "tdlink.db";
    private static final int DB_VERSION = 1;
    /**
     * Prefix shared by every CREATE TABLE below; its trailing comma and space let each table's own
     * column list be appended straight after it.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * The single helper, created lazily under the class lock in getDbHelper.
     */
    private static DbHelper sDbHelper;

    /**
     * Used to read string resources and the locale when the tips are seeded.
     */
    private final Context mContext;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so two threads asking at the same moment cannot build two helpers over one
     * file; the application context is stored rather than the caller's, so a passed Activity is
     * not held for the life of the process.
     */
    public static synchronized DbHelper getDbHelper(Context context) {
        if (sDbHelper == null) {
            sDbHelper = new DbHelper(context.getApplicationContext());
        }
        return sDbHelper;
    }

    /**
     * getWritableDatabase opens the file on the first call, running onCreate if the file is new,
     * and later calls return the same open database.
     */
    public SQLiteDatabase openDb() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Measurement rows; rec_status, rec_status2 and isdemo start at 0 whenever an insert
        // leaves them out.
        db.execSQL("CREATE TABLE " + MedicalRecordTable.TABLE_NAME + " (" + ID
                + "gid TEXT, data_sys_id TEXT, pid TEXT, type1 INTEGER, type2 INTEGER, m_type INTEGER, "
                + "m_datetime INTEGER, rec_status INTEGER DEFAULT 0, rec_status2 INTEGER DEFAULT 0, "
                + "measure_slot INTEGER, extension_id INTEGER, value_1 REAL, value_2 REAL, value_3 REAL, "
                + "value_4 REAL, value_5 REAL, value_6 REAL, value_7 REAL, value_8 REAL, "
                + "meter_profile_id INTEGER, raw_data TEXT, content TEXT, isdemo INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + MedicalRecordNoteTable.TABLE_NAME + " (" + ID
                + "medical_record_id INTEGER, category INTEGER, content TEXT, isdemo INTEGER DEFAULT 0)");
        // One column set is created twice, under the regular and the demo table name, so both
        // tables can be read with the same column names.
        for (String table : new String[] { MeterProfileTable.TABLE_NAME, MeterProfileTable.DEMO_TABLE_NAME }) {
            db.execSQL("CREATE TABLE " + table + " (" + ID
                    + "device_mac TEXT, device_id TEXT, device_type TEXT, last_import BLOB)");
        }
        // Each setting keeps its value in one typed column, chosen by conf_value_type, which
        // seedSettings sets for every row.
        db.execSQL("CREATE TABLE " + SettingTable.TABLE_NAME + " (" + ID
                + "conf_name TEXT, conf_int_value INTEGER, conf_str_value TEXT, conf_ft_value REAL, "
                + "conf_byte_value BLOB, conf_value_type INTEGER)");
        // encryption defaults to 0, and the seed below leaves encryption_key null.
        db.execSQL("CREATE TABLE " + TeleHealthSystemUrlTable.TABLE_NAME + " (" + ID
                + "site_name TEXT, url TEXT, encryption INTEGER DEFAULT 0, encryption_key BLOB)");
        db.execSQL("CREATE TABLE " + Hba1cTable.TABLE_NAME + " (" + ID
                + "m_datetime INTEGER, value REAL, isdemo INTEGER DEFAULT 0)");
        // viewed and shown default to 0, so every seeded tip starts unviewed and hidden.
        db.execSQL("CREATE TABLE " + HealthMessageTable.TABLE_NAME + " (" + ID
                + "m_datetime INTEGER, value TEXT, sender INTEGER, res_id INTEGER, logic INTEGER, "
                + "url TEXT, viewed INTEGER DEFAULT 0, shown INTEGER DEFAULT 0)");
        // Seeding follows every CREATE TABLE; SQLiteOpenHelper runs onCreate inside one
        // transaction, so a failure here also rolls back the tables and onCreate runs again on the
        // next open.
        seedSettings(db);
        seedTeleHealthSites(db);
        seedHealthTips(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** One row a setting key, with the value type that SettingService reads it with. */
    private void seedSettings(SQLiteDatabase db) {
        // All rows are collected first and written with a single insertSettingRecords call at the
        // end: 17 text, 10 integer and 9 float settings, 36 in all.
        List<Setting> settings = new ArrayList<Setting>();
        // Value type 1 is text, so every entry here goes to conf_str_value, including
        // numeric-looking ones such as UA_UNIT "1" and the CLOCK values "00:00".
        String[][] strings = { { "GENDER_TYPE", "0" }, { "GLUCOSE_UNIT", "0" }, { "HBA1C_UNIT", "0" },
                { "CHOL_UNIT", "0" }, { "UA_UNIT", "1" }, { "WEIGHT_UNIT", "0" }, { "INIT_EMAIL", "" },
                { "INIT_PHONE", "" }, { "INIT_FIRSTNAME", "" }, { "INIT_LASTNAME", "" },
                { "SHEALTH_SW", "0" }, { "SHEALTH_AUTO_SW", "0" }, { "TIME_SYNC", "1" },
                { "CLOCK1", "00:00" }, { "CLOCK2", "00:00" }, { "CLOCK3", "00:00" }, { "CLOCK4", "00:00" } };
        for (String[] entry : strings) {
            Setting setting = newSetting(entry[0], 1);
            setting.setConfStrValue(entry[1]);
            settings.add(setting);
        }
        // Value type 0 is integer; each second element must box to Integer, as 170 does, or the
        // cast below throws ClassCastException while the database is being created.
        Object[][] ints = { { "HEIGHT", 170 },
                { "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW }, { "AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH },
                { "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW }, { "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH },
                { "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW }, { "GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH },
                { "BIRTHDAY_YEAR", PreferenceDefaultValue.BIRTHDAY_YEAR }, { "BIRTHDAY_MONTH", PreferenceDefaultValue.BIRTHDAY_MONTH },
                { "BIRTHDAY_DAY", PreferenceDefaultValue.BIRTHDAY_DAY } };
        for (Object[] entry : ints) {
            Setting setting = newSetting((String) entry[0], 0);
            setting.setConfIntValue((Integer) entry[1]);
            settings.add(setting);
        }
        // Value type 2 is float; each constant must box to Float, since a double here would make
        // the cast below throw ClassCastException.
        Object[][] floats = { { "HBA1C_HIGH", PreferenceDefaultValue.HBA1C_HIGH }, { "KT_HIGH", PreferenceDefaultValue.KT_HIGH },
                { "HB_LOW", PreferenceDefaultValue.HB_LOW }, { "HB_HIGH", PreferenceDefaultValue.HB_HIGH },
                { "LACTATE_HIGH", PreferenceDefaultValue.LACTATE_HIGH }, { "UA_HIGH", PreferenceDefaultValue.UA_HIGH },
                { "CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH }, { "CORR_FACTOR", PreferenceDefaultValue.CORR_FACTOR },
                { "CAR_FACTOR", PreferenceDefaultValue.CAR_FACTOR } };
        for (Object[] entry : floats) {
            Setting setting = newSetting((String) entry[0], 2);
            setting.setConfFtValue((Float) entry[1]);
            settings.add(setting);
        }
        new SettingDao(db).insertSettingRecords(settings);
    }

    /**
     * Sets only the name and the type; the caller fills the one value column that matches the
     * type.
     */
    private static Setting newSetting(String name, int valueType) {
        Setting setting = new Setting();
        setting.setConfName(name);
        setting.setConfValueType(valueType);
        return setting;
    }

    /**
     * Names and urls are paired by index, so TELE_HEALTH_URLS needs at least as many entries as
     * TELE_HEALTH_SITE_NAMES, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private void seedTeleHealthSites(SQLiteDatabase db) {
        for (int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++) {
            ContentValues row = new ContentValues();
            row.put(TeleHealthSystemUrlTable.SITE_NAME, DbConst.TELE_HEALTH_SITE_NAMES[i]);
            row.put(TeleHealthSystemUrlTable.URL, DbConst.TELE_HEALTH_URLS[i]);
            row.put(TeleHealthSystemUrlTable.ENCRYPTION, 0);
            db.insert(TeleHealthSystemUrlTable.TABLE_NAME, null, row);
        }
    }

    /**
     * The low-glucose follow-up tips NotifyUtils.matchLogic5..8 pick from: one row a logic number,
     * with its text, picture and knowledge page (downloaded FAQ content). They stay hidden (shown 0)
     * with no time (-1) until a rule shows them on the Partner tab.
     */
    private void seedHealthTips(SQLiteDatabase db) {
        // The four arrays are read in step by index i, so an entry added to one must go into all
        // of them at the same position.
        int[] logics = { 5, 6, 7, 8 };
        int[] texts = { R.string.health_tip_5, R.string.health_tip_6, R.string.health_tip_7, R.string.health_tip_8 };
        String[] pages = { "p001", "p002", "p003", "p004" };
        // Folder name for the pages: any locale whose country is Taiwan's gives Locale.TAIWAN's
        // full form, zh_TW, and any other gives only its language, e.g. fr_CA gives fr.
        Locale locale = mContext.getResources().getConfiguration().locale;
        String lang = locale.getCountry().equals(Locale.TAIWAN.getCountry()) ? Locale.TAIWAN.toString()
                : locale.getLanguage();
        List<HealthMessage> tips = new ArrayList<HealthMessage>();
        for (int i = 0; i < logics.length; i++) {
            HealthMessage tip = new HealthMessage();
            tip.setLogic(logics[i]);
            tip.setValue(mContext.getString(texts[i]));
            tip.setResId(R.drawable.message_talk1);
            // The url is fixed when the database is created, e.g.
            // .../.ifora_hm/fr/knowledge/p001.html for logic 5 on a fr_CA device, and is not
            // rebuilt if the locale later changes.
            tip.setUrl("file:///" + new File(Environment.getExternalStorageDirectory(),
                    ".ifora_hm/" + lang + "/knowledge/" + pages[i] + ".html").getAbsolutePath());
            tip.setDateTime(-1);
            tips.add(tip);
        }
        new HealthMessageDao(db).insertRecords(tips);
    }
}
