/*
 * Checks the data layer beneath the pages: DataService and AnalysisService reading glucose records
 * imported through Records, and SettingService copying seeded setting rows into shared
 * preferences. setUp opens the database through the static DbHelper and calls Records.clear before
 * each test.
 */
package com.velveria.tdlink.tesilife.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.Records;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DbHelper.getDbHelper(context).openDb();
        Records.clear();
    }




    @Test
    public void importedGlucoseComesBackLatestFirstAndByDayRange() {
        // Two before-meal readings: 150 at Records.at(10, 8) and 95 at Records.at(0, 8). The later
        // one is the 95.
        Records.importRecords(Records.glucose(Records.at(10, 8), 150, BloodGlucoseType.AC),
                Records.glucose(Records.at(0, 8), 95, BloodGlucoseType.AC));
        DataService dataService = new DataService(db, false);

        // The latest reading is the 95 with its AC type, and a type with no records gives null.
        BGRecordVO latest = (BGRecordVO) dataService.findLastestMedicalRecordByMeasureType(MeasurementType.BG, false);
        assertEquals(95.0, latest.getGlucose(), 0.001);
        assertEquals(BloodGlucoseType.AC, latest.getType1());
        assertNull(dataService.findLastestMedicalRecordByMeasureType(MeasurementType.KT, false));

        // Only the 95 falls between Records.at(7, 0) and now, while the query with no range
        // returns both.
        List<MedicalRecordVO> lastWeek = dataService.findMedicalRecordByMeasureType(MeasurementType.BG, Records.at(7, 0), new Date(), false);
        assertEquals(1, lastWeek.size());
        assertEquals(2, dataService.findMedicalRecordByMeasureType(MeasurementType.BG, false).size());

        // Over a 30-day window both readings count in the AC slot, and only the 150 counts as
        // high.
        HashMap<SlotType, BGStatisticsChartVO> stats = new AnalysisService(db, false)
                .findBGStatisticsChartInformation(Records.at(30, 0), new Date(), context, false);
        assertEquals(2, stats.get(SlotType.AC).getTotalCount(), 0);
        assertEquals(1, stats.get(SlotType.AC).getHighCount(), 0);
    }

    @Test
    public void seededSettingsReachPreferencesWithTheirTypes() {
        // Copies the seeded rows with their types, so AC_TARGET_HIGH arrives as Integer 130,
        // KT_HIGH as Float 0.6 and GLUCOSE_UNIT as String "0".
        new SettingService(db, false).updateSettingConfigToPreference(context);

        Object target = SharePreferencesUtils.getValueFromSharedPreferences(context, "AC_TARGET_HIGH", 0);
        Object threshold = SharePreferencesUtils.getValueFromSharedPreferences(context, "KT_HIGH", 0f);
        assertTrue(target instanceof Integer);
        assertEquals(130, target);
        assertTrue(threshold instanceof Float);
        assertEquals(0.6f, (Float) threshold, 0.0001f);
        assertEquals("0", SharePreferencesUtils.getValueFromSharedPreferences(context, "GLUCOSE_UNIT", ""));
    }
}
