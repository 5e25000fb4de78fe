/*
 * Checks the Analysis tab's statistics, trend chart, HbA1c pages and bolus calculator on
 * main-screen data. Each test imports records through Records, starts MainActivity with AppDriver
 * and reads views, preferences and the hba1c table. clearRecords runs before and after every test
 * on the shared connection, so readings and HbA1c entries do not carry over between tests. The
 * helpers read a view's text, click a radio child by its index and set a field's text. The drawing
 * tests use native graphics to render charts into bitmaps and look for their colours.
 */
package com.velveria.tdlink.tesilife.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPagerVertical;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.tesilife.AppDriver;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.Records;
import com.velveria.tdlink.tesilife.model.Hba1c;
import com.velveria.tdlink.tesilife.service.Hba1cService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.AnalysisTrendChartView;
import com.velveria.tdlink.tesilife.view.BgHba1cTrendChartView;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.TrendChartVO;

/** The Analysis tab's jobs from the main screen, on records imported as a meter's are. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTabTest {

    private Context context;
    private SQLiteDatabase db;

    /** The database helper outlives a test, so records are cleared before and after each. */
    @Before
    @After
    public void clearRecords() {
        // Also sets the context and db fields that the tests read, since it runs as both @Before
        // and @After.
        context = RuntimeEnvironment.getApplication();
        db = DbHelper.getDbHelper(context).openDb();
        db.delete("medical_record", null, null);
        db.delete("hba1c", null, null);
    }




    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the radio group's child at this index, so a reordered layout changes which option is
     * chosen; idle lets the page update its values.
     */
    private static void choose(Fragment page, int groupId, int index) {
        ((RadioGroup) page.getView().findViewById(groupId)).getChildAt(index).performClick();
        AppDriver.idle();
    }

    private static void setText(Fragment page, int id, String value) {
        ((TextView) page.getView().findViewById(id)).setText(value);
    }

    @Test
    public void statisticsShowSlotAveragesAndShareOfReadingsForTheKindAndPeriodChosen() {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        records.add(Records.glucose(Records.at(2, 7), 100, BloodGlucoseType.AC));
        records.add(Records.glucose(Records.at(3, 7), 150, BloodGlucoseType.AC));
        records.add(Records.glucose(Records.at(2, 13), 200, BloodGlucoseType.PC));
        records.add(Records.glucose(Records.at(10, 13), 60, BloodGlucoseType.General));
        records.add(Records.haemoglobin(Records.at(1, 9), 14));
        records.add(Records.haemoglobin(Records.at(1, 10), 10));
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        Fragment page = AppDriver.openTab(activity, "TAB_ANALYSIS");

        // Glucose over 7 days: AC 100 and 150, PC 200 (AC above 130 and PC above 180 are high).
        assertEquals("125", text(page, R.id.tv_ac));
        assertEquals("200", text(page, R.id.tv_pc));
        assertEquals("--", text(page, R.id.tv_gen));
        // Two of the three readings are high (150 > 130, 200 > 180), giving 66.7; 100 is normal,
        // giving 33.3; none are low.
        assertEquals("66.7", text(page, R.id.tv_high));
        assertEquals("33.3", text(page, R.id.tv_normal));
        assertEquals("--", text(page, R.id.tv_low));
        assertEquals("100", text(page, R.id.tv_low_value));

        // Index 1 of rg_day widens the period so the reading of 60 counts. Of 4 readings, 2 are
        // high (50.0), 1 is low (25.0), the lowest is 60 and the highest is 200.
        choose(page, R.id.rg_day, 1);
        assertEquals("60", text(page, R.id.tv_gen));
        assertEquals("50.0", text(page, R.id.tv_high));
        assertEquals("25.0", text(page, R.id.tv_low));
        assertEquals("60", text(page, R.id.tv_low_value));
        assertEquals("200", text(page, R.id.tv_high_value));

        // Index 2 of rg_type is haemoglobin, with the wider period kept: 14 and 10 average to
        // 12.0, one is low and one normal, and the AC row is hidden for this kind.
        choose(page, R.id.rg_type, 2);
        assertEquals(context.getString(R.string.hemoglobin), text(page, R.id.tv_type));
        assertEquals("12.0", text(page, R.id.tv_gen));
        assertEquals("50.0", text(page, R.id.tv_low));
        assertEquals("50.0", text(page, R.id.tv_normal));
        assertEquals("14.0", text(page, R.id.tv_high_value));
        assertEquals(View.GONE, page.getView().findViewById(R.id.ll_ac).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trendOpensOnTheLatestReadingsAtThePeriodChosenAndBackClosesIt() {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        // The newest reading is 20 days old, so the chart has to scroll back from today to show
        // it.
        records.add(Records.glucose(Records.at(20, 7), 100, BloodGlucoseType.AC));
        records.add(Records.glucose(Records.at(25, 13), 200, BloodGlucoseType.PC));
        records.add(Records.glucose(Records.at(22, 20), 60, BloodGlucoseType.General));
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        Fragment page = AppDriver.openTab(activity, "TAB_ANALYSIS");
        AnalysisTrendChartView chart = (AnalysisTrendChartView) page.getView().findViewById(R.id.tcv_bg);

        AppDriver.click(page, R.id.btn_trend);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.rl_trend).getVisibility());
        // Width at the first period, compared again after a shorter period is chosen.
        int weekWidth = chart.getWidth();
        assertLatestInView(chart);
        // The target band and the AC, PC and General lines are each drawn in a colour of their own.
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        Set<Integer> drawnColours = new HashSet<Integer>();
        for (int pixel : pixels) {
            drawnColours.add(pixel);
        }
        Set<Integer> partColours = new HashSet<Integer>();
        for (int part : new int[] { R.color.trend_target_range, R.color.trend_ac, R.color.trend_pc, R.color.trend_gen }) {
            partColours.add(context.getColor(part));
        }
        // The four colours are first checked to be distinct, so containsAll proves each part was
        // drawn, not just one colour shared by several parts.
        assertEquals(4, partColours.size());
        assertTrue(drawnColours.containsAll(partColours));

        choose(page, R.id.rg_day, 2);
        assertTrue(chart.getWidth() < weekWidth);
        assertLatestInView(chart);

        // Back first closes the trend panel, while the activity stays open.
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.rl_trend).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** The chart scrolls to a page holding the newest reading, 20 days back. */
    private static void assertLatestInView(AnalysisTrendChartView chart) {
        List<TrendChartVO> records = chart.getRecords();
        assertEquals(3, records.size());
        // Takes the largest x of the three readings; it must lie between the scroll offset and
        // that offset plus one page width.
        float latest = 0;
        for (TrendChartVO record : records) {
            latest = Math.max(latest, record.getXPosition());
        }
        assertTrue(latest >= chart.getScrollToX());
        assertTrue(latest <= chart.getScrollToX() + chart.getWidthInOnePage());
    }

    @Test
    public void hba1cIsEstimatedFromThreeMonthsAndAMeasuredValueCorrectsTheTrend() {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        // 79 AC readings of 150 on days 1 to 79, plus one reading of 400 on day 100 that only the
        // earlier month windows take in.
        for (int day = 1; day < 80; day++) {
            records.add(Records.glucose(Records.at(day, 7), 150, BloodGlucoseType.AC));
        }
        records.add(Records.glucose(Records.at(100, 7), 400, BloodGlucoseType.AC));
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_ANALYSIS"), R.id.btn_hba1c);
        HBA1CPager pager = (HBA1CPager) AppDriver.page(activity);
        Fragment stats = pager.getChildFragmentManager().findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 0));

        // This month's window holds days 0-89 only: 79 readings of 150 give 6 (DCCT and ADAG halved).
        assertEquals("150", text(stats, R.id.tv_this_moth_bg));
        assertEquals("6.0", text(stats, R.id.tv_this_month_hba1c));
        assertEquals("65", text(stats, R.id.tv_this_month_reliability));
        // Since the only values are 150 and 400, an average of 154 shows that the earlier window
        // includes the 400 reading.
        assertEquals("154", text(stats, R.id.tv_month_ago_1_bg));

        // The floating tab switches the pages.
        ViewPagerVertical pages = (ViewPagerVertical) pager.getView().findViewById(R.id.vp_analysis);
        // Shows the floating tab as a popup window; its radio buttons switch the vertical pager
        // between statistics (0) and trend (1).
        pager.changeFloatingTab(0);
        PopupWindow tab = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tab.getContentView().findViewById(R.id.rb_trend).performClick();
        AppDriver.idle();
        assertEquals(1, pages.getCurrentItem());
        tab.getContentView().findViewById(R.id.rb_statistics).performClick();
        AppDriver.idle();
        assertEquals(0, pages.getCurrentItem());

        // A measured 4.5 entered for ten days ago.
        AppDriver.click(stats, R.id.btn_input_measured);
        Fragment input = stats.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG);
        Date measured = Records.at(10, 0);
        // The date is set through the picker dialog to ten days back; only the day of the year is
        // compared afterwards.
        AppDriver.click(input, R.id.tv_date);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar cal = Calendar.getInstance();
        cal.setTime(measured);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        setText(input, R.id.et_hba1c, "4.5");
        AppDriver.click(input, R.id.btn_save);
        // Saving closes the dialog and stores exactly one row with the entered value.
        assertNull(stats.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG));
        List<Hba1c> kept = Hba1cService.newInstance(db, false).findRecord(false);
        assertEquals(1, kept.size());
        assertEquals(4.5, kept.get(0).getValue(), 0.001);
        Calendar keptDay = Calendar.getInstance();
        keptDay.setTimeInMillis(kept.get(0).getMeasureDateTime());
        assertEquals(cal.get(Calendar.DAY_OF_YEAR), keptDay.get(Calendar.DAY_OF_YEAR));

        // Opened again, the estimates are lowered by the whole difference (6 - 4.5 gives 1).
        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.click(AppDriver.page(activity), R.id.btn_hba1c);
        pager = (HBA1CPager) AppDriver.page(activity);
        HBA1CTrendFragment trend = (HBA1CTrendFragment) pager.getChildFragmentManager()
                .findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 1));
        // The first two monthly estimates drop to 5 (6 - 1), while the glucose average stays at
        // 150.
        assertEquals(5, trend.HbA1c_ave.get(0).intValue());
        assertEquals(5, trend.HbA1c_ave.get(1).intValue());
        assertEquals(150, trend.BG_ave.get(0).intValue());
        stats = pager.getChildFragmentManager().findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 0));
        assertEquals("5.0", text(stats, R.id.tv_this_month_hba1c));
    }

    @Test
    public void rebuildingTheScreenWithTheHba1cEntryOpenClosesItAndAValueIsKeptAfter() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_ANALYSIS"), R.id.btn_hba1c);
        HBA1CPager pager = (HBA1CPager) AppDriver.page(activity);
        AppDriver.click(pager.getChildFragmentManager().findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 0)),
                R.id.btn_input_measured);

        // After recreation the input dialog is not restored; reopening it and saving must still
        // store exactly one entry.
        activity = AppDriver.recreate(activity);
        pager = (HBA1CPager) AppDriver.page(activity);
        Fragment stats = pager.getChildFragmentManager().findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 0));
        assertNull(stats.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG));
        AppDriver.click(stats, R.id.btn_input_measured);
        Fragment input = stats.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG);
        setText(input, R.id.et_hba1c, "4.5");
        AppDriver.click(input, R.id.btn_save);
        assertEquals(1, Hba1cService.newInstance(db, false).findRecordCount(false));
    }

    @Test
    public void bolusDoseFromTheLastReadingIsClampedAndItsFactorsKept() {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        records.add(Records.glucose(Records.at(1, 7), 90, BloodGlucoseType.AC));
        // A reading 30 minutes old is the latest, so it is used rather than the one from a day
        // ago.
        records.add(Records.glucose(new Date(System.currentTimeMillis() - 30 * 60000L), 200, BloodGlucoseType.AC));
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_ANALYSIS"), R.id.btn_bolus_calculator);
        Fragment page = AppDriver.page(activity);
        String[] errors = context.getResources().getStringArray(R.array.bol_err);

        // The last reading, the AC target's top as goal, the kept (default) factors.
        assertEquals("200", text(page, R.id.tv_bg));
        assertEquals("130", text(page, R.id.et_goal_bg));
        assertEquals("50", text(page, R.id.et_corr_factor));
        assertEquals("10.0", text(page, R.id.et_car_factor));

        // With a correction factor of 5, the calculator refuses with bol_err[0] and shows no
        // result.
        setText(page, R.id.et_corr_factor, "5");
        setText(page, R.id.et_car_intake, "60");
        AppDriver.click(page, R.id.btn_cal);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(errors[0], ((TextView) warning.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.GONE, page.getView().findViewById(R.id.ll_result).getVisibility());
        warning.findViewById(R.id.btn_confirm).performClick();

        // (200 - 130) / 35 + 60 / 10 = 8
        setText(page, R.id.et_corr_factor, "35");
        AppDriver.click(page, R.id.btn_cal);
        assertEquals("8.0", text(page, R.id.tv_result));
        // (200 - 130) / 35 + 300 / 2 = 152, which is shown as 35.0, the upper clamp.
        setText(page, R.id.et_car_intake, "300");
        setText(page, R.id.et_car_factor, "2");
        AppDriver.click(page, R.id.btn_cal);
        assertEquals("35.0", text(page, R.id.tv_result));
        // A goal of 400 is above the reading: (200 - 400) / 35 + 10 / 2 is about -0.7, shown as
        // 0.0, the lower clamp.
        setText(page, R.id.et_goal_bg, "400");
        setText(page, R.id.et_car_intake, "10");
        AppDriver.click(page, R.id.btn_cal);
        assertEquals("0.0", text(page, R.id.tv_result));

        AppDriver.click(page, R.id.ib_help);
        assertTrue(page.getFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") instanceof HelpBolCal);

        // Opened again, the factors last used are filled in.
        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.click(AppDriver.page(activity), R.id.btn_bolus_calculator);
        page = AppDriver.page(activity);
        // The factors from the last calculation, 35 and 2, are filled in again, and CORR_FACTOR is
        // stored as a float.
        assertEquals("35", text(page, R.id.et_corr_factor));
        assertEquals("2.0", text(page, R.id.et_car_factor));
        assertEquals(35f, (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "CORR_FACTOR", 0f), 0.001f);
    }

    @Test
    public void anEmptyHba1cIsNotKeptAndABolusWithoutARecentReadingIsRefused() {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        // The only reading is three hours old, so the bolus calculator later leaves the reading
        // empty and refuses with bol_err[3].
        records.add(Records.glucose(new Date(System.currentTimeMillis() - 3 * 3600000L), 200, BloodGlucoseType.AC));
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        Fragment analysis = AppDriver.openTab(activity, "TAB_ANALYSIS");

        AppDriver.click(analysis, R.id.btn_hba1c);
        HBA1CPager pager = (HBA1CPager) AppDriver.page(activity);
        Fragment stats = pager.getChildFragmentManager().findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 0));
        AppDriver.click(stats, R.id.btn_input_measured);
        Fragment input = stats.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG);
        // An empty value closes the dialog without storing anything.
        setText(input, R.id.et_hba1c, "");
        AppDriver.click(input, R.id.btn_save);
        assertNull(stats.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG));
        assertEquals(0, Hba1cService.newInstance(db, false).findRecordCount(false));

        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.click(AppDriver.page(activity), R.id.btn_bolus_calculator);
        Fragment bolus = AppDriver.page(activity);
        assertEquals("", text(bolus, R.id.tv_bg));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(context.getResources().getStringArray(R.array.bol_err)[3],
                ((TextView) warning.findViewById(R.id.tv_content)).getText().toString());
        // Confirming the refusal returns to the Analysis page.
        warning.findViewById(R.id.btn_confirm).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.page(activity) instanceof AnalysisFragment);
    }

    @Test
    public void trendOfAKindReachesUpToItsHighestReading() {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        records.add(Records.haemoglobin(Records.at(1, 9), 5));
        records.add(Records.haemoglobin(Records.at(2, 9), 10));
        records.add(Records.haemoglobin(Records.at(3, 9), 20));
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        Fragment page = AppDriver.openTab(activity, "TAB_ANALYSIS");
        AnalysisTrendChartView chart = (AnalysisTrendChartView) page.getView().findViewById(R.id.tcv_bg);
        AppDriver.click(page, R.id.btn_trend);
        choose(page, R.id.rg_type, 2);

        // The oldest reading, 20, is the highest: the axis reaches above it and it is drawn at its
        // own height, so 5 to 20 spans three times 5 to 10.
        assertTrue(Float.parseFloat(chart.getYLabels()[0]) >= 20);
        // Indexed by value (5, 10 and 20), so 21 slots are needed; y grows downward, so y[5] -
        // y[20] is the span from 5 to 20.
        float[] y = new float[21];
        for (TrendChartVO record : chart.getRecords()) {
            y[(int) ((ExtraBGRecordVO) record.getVo()).getValue()] = record.getYPosition();
        }
        // A linear scale makes the 15-unit span three times the 5-unit span, to within one pixel.
        assertEquals(3 * (y[5] - y[10]), y[5] - y[20], 1f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hba1cTrendDrawsHighAveragesInsideTheChartFromTheirFirstMonth() {
        // Readings 95 to 110 days back: no average for this month, 250 for the three before it.
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        for (int day = 95; day <= 110; day++) {
            records.add(Records.glucose(Records.at(day, 7), 250, BloodGlucoseType.AC));
            records.add(Records.glucose(Records.at(day, 19), 250, BloodGlucoseType.AC));
        }
        Records.importRecords(records.toArray(new AbstractRecord[0]));
        MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_ANALYSIS"), R.id.btn_hba1c);
        HBA1CPager pager = (HBA1CPager) AppDriver.page(activity);
        HBA1CTrendFragment trend = (HBA1CTrendFragment) pager.getChildFragmentManager()
                .findFragmentByTag(pager.getFragmentName(R.id.vp_analysis, 1));
        // Index 0 is this month, which has no readings and shows 0; index 1 is the month before
        // it, at 250.
        assertEquals(0, trend.BG_ave.get(0).intValue());
        assertEquals(250, trend.BG_ave.get(1).intValue());
        BgHba1cTrendChartView chart = (BgHba1cTrendChartView) trend.getView().findViewById(R.id.trend_chart_view);

        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        // trend_gen is taken as the glucose line colour and trend_ac as the HbA1c colour.
        int bg = context.getColor(R.color.trend_gen);
        int hba1c = context.getColor(R.color.trend_ac);
        Set<Integer> colours = new HashSet<Integer>();
        // Every pixel is read; the left third must hold neither colour, while the picture as a
        // whole must hold both.
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int yy = 0; yy < drawn.getHeight(); yy++) {
                int pixel = drawn.getPixel(x, yy);
                colours.add(pixel);
                // The averages sit in the right half (months 1 to 3), and no line leads to them
                // from the chart's corner.
                if (x < drawn.getWidth() / 3) {
                    assertTrue(pixel != bg && pixel != hba1c);
                }
            }
        }
        assertTrue(colours.contains(bg));
        assertTrue(colours.contains(hba1c));
    }
}
