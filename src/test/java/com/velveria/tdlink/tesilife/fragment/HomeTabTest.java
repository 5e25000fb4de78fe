/*
 * Drives the Home tab and its landscape screen under Robolectric and checks the readings they
 * show. Each test fills the record store through Records, starts MainActivity with AppDriver and
 * reads views by id. The tests cover the latest reading of each kind with its date, unit and
 * target mark, a kind with no readings, the very-high glucose alarm and its popup, and the
 * landscape dialog of targets and averages. Kinds are switched by clicking their tabs on the page,
 * and a trip to the Data tab and back is how Home is made to show records imported while the app
 * runs.
 */
package com.velveria.tdlink.tesilife.fragment;

import static com.velveria.tdlink.tesilife.Records.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.tesilife.AppDriver;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.Records;
import com.velveria.tdlink.tesilife.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Runs before and after each test, so no records carry over from one test to another.
     */
    @Before
    @After
    public void emptyDatabase() {
        Records.clear();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String date(MainActivity activity, Date date) {
        // Expected dates are formatted by DateUtils with the activity's own locale, so they follow
        // whatever locale the test runs in rather than a fixed text.
        return DateUtils.getDateString(activity, activity.getResources().getConfiguration().locale, date, true, false);
    }

    /** Above-target and below-target marks of the reading shown, as "high"/"low"/"". */
    private static String mark(View home) {
        // A shown iv_value_bg counts as high and is checked first; otherwise a shown iv_value_bgL
        // counts as low; with neither, the mark is "".
        return shown(home, R.id.iv_value_bg) ? "high" : shown(home, R.id.iv_value_bgL) ? "low" : "";
    }

    /** The target marks lie beside the kind and date, hiding neither. */
    private static void assertMarksBesideTexts(View home) {
        // Each of the two marks is checked against both texts, four pairs in all, using their
        // on-screen rectangles, so the check depends on positions measured in a layout pass.
        for (int mark : new int[] { R.id.iv_value_bg, R.id.iv_value_bgL }) {
            for (int text : new int[] { R.id.tv_type, R.id.tv_date }) {
                Rect markArea = new Rect();
                Rect textArea = new Rect();
                home.findViewById(mark).getGlobalVisibleRect(markArea);
                home.findViewById(text).getGlobalVisibleRect(textArea);
                assertFalse(Rect.intersects(markArea, textArea));
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsTheLatestReadingOfEachKindWithDateUnitAndTargetMark() {
        // The glucose on day 0 is the latest one, not the 100 from day 5, and the hematocrit of
        // the same time appears beside it on the right.
        Records.importRecords(Records.glucose(at(5, 9), 100, BloodGlucoseType.AC),
                Records.glucose(at(0, 9), 150, BloodGlucoseType.AC), Records.hct(at(0, 9), 42),
                Records.ketone(at(1, 9), 30), Records.haemoglobin(at(1, 10), 11.0), Records.lactate(at(2, 9), 3.0),
                Records.uricAcid(at(2, 10), 65), Records.cholesterol(at(3, 9), 180));
        MainActivity activity = AppDriver.start();
        View home = AppDriver.page(activity).getView();

        assertEquals("Glucose/Hct", text(home, R.id.tv_type));
        assertEquals(date(activity, at(0, 9)), text(home, R.id.tv_date));
        assertEquals("150", text(home, R.id.tv_bg_value_left));
        assertEquals("mg/dL", text(home, R.id.tv_bg_unit_left));
        assertEquals("42", text(home, R.id.tv_hct_value_right));
        assertEquals("high", mark(home)); // AC target 70-130
        assertMarksBesideTexts(home);

        // tab, type, date, value, unit, mark (defaults: KT < 0.6, Hb 12-17.5, lactate < 2.2, UA < 7 mg/dL, chol < 200)
        Object[][] kinds = {
                { R.id.tb_002, "Ketone", at(1, 9), "1.0", "mmol/L", "high" },
                { R.id.tb_003, "Hemoglobin", at(1, 10), "11.0", "g/dL", "low" },
                { R.id.tb_004, "Lactate", at(2, 9), "3.0", "mmol/L", "high" },
                { R.id.tb_005, "Uric acid", at(2, 10), "386.6", "µmol/L", "" },
                { R.id.tb_006, "Cholesterol", at(3, 9), "180", "mg/dL", "" } };
        // Each entry clicks one kind's tab and reads the shared views for type, date, value, unit
        // and mark. Glucose above used the left and right value views instead. For example,
        // haemoglobin 11.0 is under 12 and is marked low, while cholesterol 180 is under 200 and
        // has no mark.
        for (Object[] kind : kinds) {
            AppDriver.click(AppDriver.page(activity), (Integer) kind[0]);
            assertEquals(kind[1], text(home, R.id.tv_type));
            assertEquals(date(activity, (Date) kind[2]), text(home, R.id.tv_date));
            assertEquals(kind[1] + " value", kind[3], text(home, R.id.tv_value));
            assertEquals(kind[4], text(home, R.id.tv_unit));
            assertEquals((String) kind[1], kind[5], mark(home));
        }
        // The marks are checked again after switching kinds, because the texts beside them have
        // changed.
        assertMarksBesideTexts(home);

        // The list beside keeps a row for each kind, also after a visit to another tab.
        AppDriver.openTab(activity, "TAB_DATA");
        home = AppDriver.openTab(activity, "TAB_HOME").getView();
        ListView list = (ListView) home.findViewById(R.id.lv_record);
        // Six rows: glucose plus the five other kinds, with cholesterol last at index 5 showing
        // its 180 result.
        assertEquals(6, list.getAdapter().getCount());
        View cholesterolRow = list.getAdapter().getView(5, null, list);
        assertEquals("Cholesterol", text(cholesterolRow, R.id.tv_type));
        assertEquals("180", text(cholesterolRow, R.id.tv_result));
    }

    @Test
    public void aKindWithNoReadingShowsNoValueWithoutTheUnitOfTheKindBefore() {
        Records.importRecords(Records.ketone(at(1, 9), 30));
        MainActivity activity = AppDriver.start();
        View home = AppDriver.page(activity).getView();
        AppDriver.click(AppDriver.page(activity), R.id.tb_002);
        // This unit is read first so that the next check proves it gets cleared.
        assertEquals("mmol/L", text(home, R.id.tv_unit));

        AppDriver.click(AppDriver.page(activity), R.id.tb_003);
        // Haemoglobin has no reading, so the value shows the no_value string and the unit is blank
        // instead of keeping mmol/L from ketone.
        assertEquals(activity.getString(R.string.no_value), text(home, R.id.tv_value));
        assertEquals("", text(home, R.id.tv_unit));
    }

    @Test
    public void aVeryHighGlucoseShowsTheAlarmWhosePopupOpensAndCloses() {
        Records.importRecords(Records.glucose(at(1, 9), 240, BloodGlucoseType.General));
        MainActivity activity = AppDriver.start();
        Fragment home = AppDriver.page(activity);
        // A General glucose of 240 shows the alarm icon, but its popup stays hidden until the icon
        // is clicked, and OK hides it again.
        assertEquals(true, shown(home.getView(), R.id.img_glu_alarm));
        assertEquals(false, shown(home.getView(), R.id.rl_popup));
        AppDriver.click(home, R.id.img_glu_alarm);
        assertEquals(true, shown(home.getView(), R.id.rl_popup));
        AppDriver.click(home, R.id.btn_glu_alarm_ok);
        assertEquals(false, shown(home.getView(), R.id.rl_popup));

        // A newer reading just under 240 mg/dL takes the alarm away.
        Records.importRecords(Records.glucose(at(0, 9), 239, BloodGlucoseType.General));
        // The 239 imported while the app runs reaches Home only after the trip to Data and back.
        // Being the newest reading, it removes the alarm, so 240 shows the alarm and 239 does not.
        AppDriver.openTab(activity, "TAB_DATA");
        home = AppDriver.openTab(activity, "TAB_HOME");
        assertEquals("239", text(home.getView(), R.id.tv_value));
        assertEquals(false, shown(home.getView(), R.id.img_glu_alarm));
    }

    @Test
    public void turningToLandscapeOnHomeShowsTargetsAndAveragesPerSlotAndPeriod() {
        Records.importRecords(Records.glucose(at(1, 7), 100, BloodGlucoseType.AC),
                Records.glucose(at(2, 7), 120, BloodGlucoseType.AC), Records.glucose(at(45, 7), 200, BloodGlucoseType.AC),
                Records.glucose(at(1, 14), 160, BloodGlucoseType.PC), Records.glucose(at(1, 22), 90, BloodGlucoseType.General),
                Records.ketone(at(1, 9), 30), Records.uricAcid(at(50, 10), 65));
        MainActivity activity = AppDriver.start();
        // The new configuration is a copy of the current one with only the orientation changed,
        // and it is passed straight to onConfigurationChanged; idle() then lets the dialog tagged
        // HomeLandFragment.TAG be added.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        AppDriver.idle();

        DialogFragment land = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(HomeLandFragment.TAG);
        View view = land.getView();
        assertEquals("mg/dL", text(view, R.id.tv_unit));
        // targets General / AC / PC, then the averages of the last month and of two months
        assertEquals("70 - 180|70 - 130|70 - 180", text(view, R.id.tv_range11) + "|" + text(view, R.id.tv_range12)
                + "|" + text(view, R.id.tv_range13));
        // Last-month averages by slot: General 90; AC (100 + 120) / 2 = 110, leaving out the 200
        // from day 45; PC 160.
        assertEquals("90|110|160", text(view, R.id.tv_range21) + "|" + text(view, R.id.tv_range22) + "|"
                + text(view, R.id.tv_range23));
        // The two-month AC average includes the day-45 reading: (100 + 120 + 200) / 3 = 140.
        assertEquals("140", text(view, R.id.tv_range32));

        // btn_next shows the panel for the other kinds, and btn_next_hm below hides it again.
        AppDriver.click(land, R.id.btn_next);
        assertEquals(true, shown(view, R.id.layout_hm));
        assertEquals("<0.6", text(view, R.id.tv_range11_hm));
        assertEquals("1.0", text(view, R.id.tv_range21_hm)); // ketone, last month
        assertEquals("<416.4", text(view, R.id.tv_range14_hm)); // uric acid target in µmol/L
        assertEquals("386.6", text(view, R.id.tv_range44_hm)); // uric acid, four months
        assertEquals("µmol/L", text(view, R.id.tv_ua_unit));
        AppDriver.click(land, R.id.btn_next_hm);
        assertEquals(false, shown(view, R.id.layout_hm));

        // Switching back to portrait the same way removes the landscape dialog from the activity's
        // fragment manager.
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(config);
        AppDriver.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(HomeLandFragment.TAG));
    }
}
