/*
 * Checks the demo switch in Settings → About end to end. Turning it on replaces what Home and Data
 * show with generated demo records. A second visit to the Data tab does not add more. About's
 * reset makes the records again without doubling them. Turning the switch off brings back the
 * user's own record. Demo data is written by a background run, flagged by
 * ProcessDemo.sCreateDemoThreadStarted and stamped in the DEMO_UPDATED_DATE preference, and the
 * helpers poll both before reading a page.
 */
package com.velveria.tdlink.tesilife;

import static com.velveria.tdlink.tesilife.Records.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.tesilife.fragment.SettingFragment;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Before
    @After
    public void emptyDatabase() throws InterruptedException {
        // A demo run an earlier test started may still be writing into the shared database.
        for (int i = 0; i < 1000 && ProcessDemo.sCreateDemoThreadStarted; i++) {
            // The wait is at most 1000 pauses of 20 ms, about 20 seconds.
            Thread.sleep(20);
        }
        // This runs both before and after each test, so no rows carry over between tests.
        Records.clear();
        SettingFragment.needShowHelp = 0; // a first-start wizard run in an earlier test leaves it set
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Opens a tab and lets a demo-data run it started finish and refresh the page. */
    private static Fragment openTab(MainActivity activity, String tag) throws InterruptedException {
        AppDriver.openTab(activity, tag);
        long until = System.currentTimeMillis() + 20000;
        // Keeps waiting while a run is in progress, or while no run has been stamped yet (the
        // preference still gives its -1 default), for at most 20 seconds.
        while (System.currentTimeMillis() < until && (ProcessDemo.sCreateDemoThreadStarted
                || "-1".equals(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_UPDATED_DATE", -1L).toString()))) {
            Thread.sleep(20);
        }
        // A short pause followed by an idle lets the page refresh posted by the finished run take
        // effect.
        Thread.sleep(50);
        AppDriver.idle();
        return AppDriver.page(activity);
    }

    /** Settings → About; sets the demo switch and leaves by Back, saving it. */
    private static void switchDemo(MainActivity activity, boolean on) {
        AppDriver.openTab(activity, "TAB_SETTING");
        AppDriver.click(AppDriver.page(activity), R.id.btn_about);
        ((ToggleButton) AppDriver.page(activity).getView().findViewById(R.id.sw_demo)).setChecked(on);
        // Back from About raises a confirm dialog, and its positive button saves the switch.
        activity.onBackPressed();
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static int dataRows(Fragment data) {
        int rows = 0;
        ListView list = (ListView) data.getView().findViewById(R.id.lv_record);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Null items in the adapter are not counted as records.
            rows += list.getAdapter().getItem(i) != null ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void theDemoSwitchFillsThePagesWithDemoRecordsOnceADayAndResetAndSwitchingOffClearThem() throws Exception {
        // This is the user's own record, shown on Home until demo mode takes over.
        Records.importRecords(Records.glucose(at(1, 9), 250, BloodGlucoseType.AC));
        MainActivity activity = AppDriver.start();
        assertEquals("250", text(AppDriver.page(activity), R.id.tv_value));

        switchDemo(activity, true);
        Fragment home = openTab(activity, "TAB_HOME");
        Calendar evening = Calendar.getInstance();
        // The expected date is formatted by the same DateUtils call with the activity's locale, so
        // it matches whatever format that locale uses.
        evening.setTime(at(0, 19));
        evening.set(Calendar.MINUTE, 30);
        assertEquals(DateUtils.getDateString(activity, activity.getResources().getConfiguration().locale,
                evening.getTime(), true, false), text(home, R.id.tv_date));
        assertEquals("Glucose/Hct", text(home, R.id.tv_type));
        // The left value no longer shows the user's 250.
        assertTrue(!"250".equals(text(home, R.id.tv_bg_value_left)));
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.tv_hct_value_right).getVisibility());

        Fragment data = openTab(activity, "TAB_DATA");
        int demoRows = dataRows(data);
        // More than 60 rows is the threshold the test accepts for a filled demo data set.
        assertTrue(demoRows > 60);
        openTab(activity, "TAB_HOME");
        // A second visit on the same day adds nothing.
        assertEquals("made once a day", demoRows, dataRows(openTab(activity, "TAB_DATA")));

        // About's reset clears them, so the run that makes them again does not add to the old ones.
        Object lastRun = SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_UPDATED_DATE", -1L);
        // lastRun holds the stamp from before the reset, and the run the reset starts must replace
        // it.
        AppDriver.openTab(activity, "TAB_SETTING");
        AppDriver.click(AppDriver.page(activity), R.id.btn_about);
        AppDriver.click(AppDriver.page(activity), R.id.about);
        AppDriver.click(AppDriver.page(activity), R.id.reset);
        activity.onBackPressed();
        AppDriver.idle();
        // The count is unchanged after the reset, so the old demo rows were removed before the new
        // run wrote its own.
        assertEquals(demoRows, dataRows(openTab(activity, "TAB_DATA")));
        assertTrue(!lastRun.equals(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_UPDATED_DATE", -1L)));

        switchDemo(activity, false);
        home = openTab(activity, "TAB_HOME");
        // Switching off removes the demo rows and leaves the imported record.
        assertEquals("250", text(home, R.id.tv_value));
        assertEquals(1, dataRows(openTab(activity, "TAB_DATA")));
    }
}
