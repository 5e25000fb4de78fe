/*
 * Runs the Setting tab's profile, questionnaire, target, export and about pages, and the
 * first-start wizard, inside a Robolectric MainActivity. It then checks what each page leaves in
 * shared preferences, the setting table, the questions file and the shared files. Each test starts
 * from freshInstall, which drops the static database and service singletons, then builds the
 * activity with AppDriver.start or firstStartPastTheLicence. The activity is kept in the field
 * that every helper reads. Pages are reached through openSettingPage and driven with clicks, text
 * and synthetic touches, and most steps are followed by an AppDriver idle so queued main-looper
 * work has run before the next assertion.
 */
package com.velveria.tdlink.tesilife.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.tesilife.AppDriver;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.Records;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.service.HealthMessageService;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;

/**
 * The Setting tab's own pages and the first-start wizard, run from MainActivity: what each keeps
 * in the preferences, the setting table, questions.xml and the shared CSV or images.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {

    /**
     * Set by each test before any helper is used; pref, db, openSettingPage, shared and dialog all
     * read it, so they need it set first.
     */
    private MainActivity activity;

    /**
     * A fresh install for each test: the app's database and the services holding it are static,
     * so they are dropped before and after. The phone has a keyboard (pages ask the input method
     * for its language).
     */
    @Before
    @After
    public void freshInstall() throws Exception {
        // Each pair names a class and the private static field holding its singleton. The names
        // are looked up by reflection, so a renamed field makes getDeclaredField throw
        // NoSuchFieldException in setup and teardown of every test.
        Object[][] statics = { { DbHelper.class, "sDbHelper" }, { SettingService.class, "sSettingService" },
                { DataService.class, "sDataService" }, { AnalysisService.class, "sAnalysisService" },
                { HealthMessageService.class, "sService" } };
        for (Object[] shared : statics) {
            Field field = ((Class<?>) shared[0]).getDeclaredField((String) shared[1]);
            field.setAccessible(true);
            // Only the DbHelper entry is closed before being dropped, so its open database does
            // not carry into the next test; the service entries are only set to null.
            if (field.get(null) instanceof DbHelper) {
                ((DbHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
        // A static flag, so it would otherwise carry over from one test to the next.
        ExportFragment.sExportImage = false;
    }

    /**
     * The default is passed with the type the key is stored as (0, 0f, 0L, false or ""), and
     * callers compare the result with assertEquals, so an Integer 180 would not match a String
     * "180" or a Long.
     */
    private Object pref(String key, Object def) {
        return SharePreferencesUtils.getValueFromSharedPreferences(activity, key, def);
    }

    private SQLiteDatabase db() {
        // Opens the database through the static DbHelper singleton that freshInstall closes and
        // nulls between tests.
        return DbHelper.getDbHelper(activity).openDb();
    }

    /** The setting table's rows, each read with its own value type. */
    private Map<String, Object> settingRows(String... keys) {
        // Uses a new SettingService on the open database, not the static one. The map's values
        // keep their stored types, so toString prints 180 and 1.5 as numbers, which the
        // exact-string assertions rely on.
        return new SettingService(db(), false).findSettings(Arrays.asList(keys), -1);
    }

    private Fragment openSettingPage(int button) {
        // Opens the Setting tab, clicks one of its buttons and returns whatever AppDriver reports
        // as the current page, so a wrong button shows up as a class mismatch in the caller's
        // assertion.
        AppDriver.click(AppDriver.openTab(activity, "TAB_SETTING"), button);
        return AppDriver.page(activity);
    }

    private static View find(Fragment page, int id) {
        // Searches inside the page's root view, so the page must have created its view.
        // findViewById gives null for an id not in that view, and the caller's cast or call then
        // fails.
        return page.getView().findViewById(id);
    }

    private static String text(Fragment page, int id) {
        // Returns the label as a plain String, so assertions compare its characters and ignore any
        // spans.
        return ((TextView) find(page, id)).getText().toString();
    }

    private static void answer(AlertDialog ask, int button) {
        // Clicks a button by its DialogInterface constant, then idles so work posted by the click,
        // such as a fragment pop, has run before the caller checks the page.
        ask.getButton(button).performClick();
        AppDriver.idle();
    }

    /** The row of a list showing the given title or option text. */
    private static View row(AbsListView list, String text) {
        // Only the children the list currently has laid out are scanned, so a row scrolled out of
        // view in a long list is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Question titles are in tv_title and option texts in tv_value, so one helper serves
            // both the question list and the option rows under a question.
            for (int id : new int[] { R.id.tv_title, R.id.tv_value }) {
                TextView label = (TextView) row.findViewById(id);
                // contentEquals compares the label's characters as they are, so text with extra
                // spaces or different case does not match.
                if (label != null && text.contentEquals(label.getText())) {
                    return row;
                }
            }
        }
        // Failing with the searched text makes an absent or renamed row show up clearly here,
        // rather than as a null pointer later.
        throw new AssertionError("no row " + text);
    }

    private static void touch(View view, float x, float y, int... actions) {
        // Every event shares one down time and event time, so DOWN then UP reads as an instant
        // tap, and a lone UP ends a move the caller made with scrollBy.
        long time = SystemClock.uptimeMillis();
        for (int action : actions) {
            // The final 0 is the meta state. Each event is recycled right after dispatch because
            // obtain takes it from a shared pool.
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppDriver.idle();
    }

    /**
     * Makes one before-meal glucose reading per value, the i-th taken i minutes before now, so the
     * first value is always the newest: importGlucose(123, 88) gives 123 now and 88 a minute
     * earlier.
     */
    private static void importGlucose(int... mgdl) {
        AbstractRecord[] records = new AbstractRecord[mgdl.length];
        for (int i = 0; i < mgdl.length; i++) {
            records[i] = Records.glucose(new Date(System.currentTimeMillis() - i * 60000L), mgdl[i], BloodGlucoseType.AC);
        }
        Records.importRecords(records);
    }

    private static List<String> sharedLines(Intent send) throws Exception {
        // Reads only the first stream of the share intent and treats its URI path as a local file
        // path, read as UTF-8 lines.
        Uri uri = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        return Files.readAllLines(new File(uri.getPath()).toPath(), StandardCharsets.UTF_8);
    }

    /** The share intent inside the chooser the page started last, or null. */
    private Intent shared() {
        // getNextStartedActivity removes the intent it returns, so a second call gets the next one
        // or null. The share intent itself is the EXTRA_INTENT wrapped in the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void profileAsksToSaveKeepsGenderBirthdayHeightUnitAndRecomputesBmi() {
        activity = AppDriver.start();
        // A weight of 81 with a stale BMI of 28.0 in value3, so the save can be seen to recompute
        // the BMI from the new height.
        MedicalRecord weight = new MedicalRecord();
        weight.setMeasurementType(MeasurementType.BodyWeight.getValue());
        weight.setMeasureDateTime(System.currentTimeMillis());
        weight.setValue1(81);
        weight.setValue3(28.0);
        weight.setValueState(ValueState.Normal);
        new MedicalRecordDao(db()).insertMedicalRecords(Arrays.asList(weight));

        Fragment page = openSettingPage(R.id.btn_profile);
        assertEquals(ProfileFragment.class, page.getClass());
        // The height shows 170 cm before any change.
        assertEquals("170 cm", text(page, R.id.height));
        find(page, R.id.female).performClick();
        AppDriver.click(page, R.id.birthday);
        // The date picker is a DialogFragment held by the page's child fragment manager under this
        // tag; its dialog is driven directly.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) page.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG")).getDialog();
        // DatePicker months are zero-based, so month 4 is May. The same 4 is later read back from
        // BIRTHDAY_MONTH, so the month is stored zero-based too.
        picker.updateDate(1970, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("May 12, 1970", text(page, R.id.birthday));
        // the ruler moved by 10 cm (60dp) and let go: it settles on 180 cm
        View ruler = find(page, R.id.height_picker_scroll_view);
        // A 60 dp move for 10 cm is 6 dp per centimetre. The dp count is scaled by the display
        // density so the move is the same on any screen.
        ruler.scrollBy((int) (60 * page.getResources().getDisplayMetrics().density), 0);
        touch(ruler, 10, 10, MotionEvent.ACTION_UP);
        // The ruler settles through posted work; advancing the main looper one second lets it
        // finish and the label update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("180 cm", text(page, R.id.height));
        // 180 cm is about 70.9 in and shows as 5 ft 10 in.
        find(page, R.id.imperial).performClick();
        assertEquals("5 ft 10 in", text(page, R.id.height));

        // Going back with changes pending raises a save prompt; its positive button saves and
        // returns to the Setting list.
        activity.onBackPressed();
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingFragment.class, AppDriver.page(activity).getClass());
        // Choosing female stored GENDER_TYPE "1" and the imperial switch stored WEIGHT_UNIT "1",
        // both as strings, while HEIGHT stays an int in centimetres even though imperial was on
        // view.
        assertEquals("1", pref("GENDER_TYPE", ""));
        assertEquals("1", pref("WEIGHT_UNIT", ""));
        assertEquals(180, pref("HEIGHT", 0));
        assertEquals(Arrays.asList(1970, 4, 12), Arrays.asList(pref("BIRTHDAY_YEAR", 0), pref("BIRTHDAY_MONTH", 0),
                pref("BIRTHDAY_DAY", 0)));
        // Copied into a TreeMap so toString lists the keys in sorted order and the expected string
        // is stable.
        assertEquals("{GENDER_TYPE=1, HEIGHT=180, WEIGHT_UNIT=1}",
                new TreeMap<String, Object>(settingRows("GENDER_TYPE", "WEIGHT_UNIT", "HEIGHT")).toString());
        // The weight row's BMI becomes 81 / (1.80 × 1.80) = 25.0, replacing 28.0.
        assertEquals(25.0, new MedicalRecordDao(db()).findMedicalRecordByMeasureType("8", false).get(0).getValue3(), 0.001);

        // shown again as kept; leaving unchanged asks nothing
        page = openSettingPage(R.id.btn_profile);
        assertTrue(((CompoundButton) find(page, R.id.female)).isChecked());
        assertEquals("5 ft 10 in", text(page, R.id.height));
        // Nothing changed, so back leaves without a prompt; the latest dialog is still the
        // earlier, dismissed save prompt.
        AppDriver.click(page, R.id.btn_back);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(SettingFragment.class, AppDriver.page(activity).getClass());
    }

    @Test
    public void questionnaireFromProfileSavesAnswersToQuestionsXmlAndShowsThemAgain() {
        activity = AppDriver.start();
        AppDriver.click(openSettingPage(R.id.btn_profile), R.id.btn_health_profile);
        Fragment page = AppDriver.page(activity);
        assertEquals(QuestionFragment.class, page.getClass());
        AbsListView list = (AbsListView) find(page, R.id.lv_question);
        // getCount counts every question in the adapter, visible or not, and six are expected.
        assertEquals(6, list.getCount());

        String type = "Which type of diabetes do you have?";
        // Clicking a title shows its options, and clicking the same title again hides them before
        // the next question is opened.
        row(list, type).findViewById(R.id.tv_title).performClick();
        AppDriver.idle();
        row(list, "Type 2").findViewById(R.id.tv_value).performClick();
        AppDriver.idle();
        row(list, type).findViewById(R.id.tv_title).performClick();
        AppDriver.idle();
        row(list, "How many years have you had diabetes?").findViewById(R.id.tv_title).performClick();
        AppDriver.idle();
        TextView years = (TextView) row(list, "Years").findViewById(R.id.et_ivalue);
        // The edit is made between gaining and losing focus, as a user would type and leave the
        // field, and that is the path by which the answer reaches the saved file here.
        years.requestFocus();
        years.setText("12");
        years.clearFocus();
        AppDriver.idle();

        activity.onBackPressed();
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ProfileFragment.class, AppDriver.page(activity).getClass());
        // The path is under a hidden folder on external storage, as the next line checks.
        String path = QuestionFragment.getQuestionPath(activity);
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".ifora_hm/HealthQuestion/questions.xml").getPath(), path);
        QuestionFragment.Questions kept = QuestionFragment.initQuestions(activity, path);
        assertEquals(6, kept.list.size());
        // The type question holds 1 after Type 2 was picked. The years question holds 0, with the
        // typed 12 kept in its first option's editvalue. The untouched third question keeps -1.
        assertEquals(1, kept.list.get(0).answer);
        assertEquals(0, kept.list.get(1).answer);
        assertEquals("12", kept.list.get(1).options.get(0).editvalue);
        assertEquals(-1, kept.list.get(2).answer);

        // Reopening from the profile reads the file again, and the question row's current-value
        // label shows the kept answer.
        AppDriver.click(AppDriver.page(activity), R.id.btn_health_profile);
        list = (AbsListView) find(AppDriver.page(activity), R.id.lv_question);
        assertEquals("Type 2", ((TextView) row(list, type).findViewById(R.id.tv_current_value)).getText().toString());
    }

    @Test
    public void questionnaireTakesALongerNumberOnASecondEdit() {
        activity = AppDriver.start();
        AppDriver.click(openSettingPage(R.id.btn_profile), R.id.btn_health_profile);
        AbsListView list = (AbsListView) find(AppDriver.page(activity), R.id.lv_question);
        row(list, "How many years have you had diabetes?").findViewById(R.id.tv_title).performClick();
        AppDriver.idle();
        TextView years = (TextView) row(list, "Years").findViewById(R.id.et_ivalue);
        // Two edits in a row, each ended by losing focus. The second, longer value must replace
        // the first, so 5 then 15 ends as 15.
        years.requestFocus();
        years.setText("5");
        years.clearFocus();
        years.requestFocus();
        years.setText("15");
        years.clearFocus();
        AppDriver.idle();

        activity.onBackPressed();
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        QuestionFragment.Questions kept = QuestionFragment.initQuestions(activity, QuestionFragment.getQuestionPath(activity));
        assertEquals("15", kept.list.get(1).options.get(0).editvalue);
    }

    @Test
    public void targetsAndUnitsAreKeptAndUsedByHome() {
        activity = AppDriver.start();
        // A 125 before-meal reading, used at the end to see the Home tab apply the new unit and
        // target.
        importGlucose(125);
        Fragment page = openSettingPage(R.id.btn_target);
        assertEquals(HealthTargetFragment.class, page.getClass());
        // The before-meal range shows 70 to 130 when the page opens.
        assertEquals("70", text(page, R.id.wb_ac_low));
        assertEquals("130", text(page, R.id.wb_ac_high));
        // the wheel sheet opens on 130; the row above it is 120
        AppDriver.click(page, R.id.wb_ac_high);
        WheelView max = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_2);
        // The tap lands one fifth of the wheel's height above its centre, on the row above the
        // current one, and the label changes from 130 to 120 at once, with no separate confirm.
        touch(max, max.getWidth() / 2f, max.getHeight() / 2f - max.getHeight() / 5f, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP);
        assertEquals("120", text(page, R.id.wb_ac_high));
        // Switching to the second glucose unit redraws the target: 120 mg/dL is about 6.67 mmol/L
        // and shows as 6.6.
        find(page, R.id.rb_bg_unit2).performClick();
        assertEquals("6.6", text(page, R.id.wb_ac_high));
        find(page, R.id.rb_ua_unit1).performClick();
        ((TextView) find(page, R.id.et_ua_high)).setText("6.5");
        ((TextView) find(page, R.id.et_kt_high)).setText("1,5");

        // The ketone field was given "1,5" with a comma, and it is saved as 1.5. Back then raises
        // the save prompt because values changed.
        AppDriver.click(page, R.id.btn_back);
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingFragment.class, AppDriver.page(activity).getClass());
        // GLUCOSE_UNIT and UA_UNIT are strings, the targets are ints and the thresholds are
        // floats. AC_TARGET_LOW is checked only in preferences.
        assertEquals("1", pref("GLUCOSE_UNIT", ""));
        assertEquals("0", pref("UA_UNIT", ""));
        assertEquals(70, pref("AC_TARGET_LOW", 0));
        assertEquals(120, pref("AC_TARGET_HIGH", 0));
        assertEquals(1.5f, pref("KT_HIGH", 0f));
        assertEquals(6.5f, pref("UA_HIGH", 0f));
        assertEquals("{AC_TARGET_HIGH=120, GLUCOSE_UNIT=1, KT_HIGH=1.5, UA_HIGH=6.5, UA_UNIT=0}",
                new TreeMap<String, Object>(settingRows("GLUCOSE_UNIT", "UA_UNIT", "AC_TARGET_HIGH", "KT_HIGH",
                        "UA_HIGH")).toString());

        // Home shows the 125 mg/dL before-meal reading in mmol/L, above the new 120 target
        Fragment home = AppDriver.openTab(activity, "TAB_HOME");
        // 125 mg/dL is about 6.94 mmol/L and shows as 6.9. It lies above the new 120 high target,
        // and the value background is visible.
        assertEquals("6.9", text(home, R.id.tv_value));
        assertEquals(activity.getString(R.string.mmol_l), text(home, R.id.tv_unit));
        assertEquals(View.VISIBLE, find(home, R.id.iv_value_bg).getVisibility());
    }

    @Test
    public void aTargetTypedFromItsDecimalPointIsKept() {
        activity = AppDriver.start();
        Fragment page = openSettingPage(R.id.btn_target);
        TextView ketone = (TextView) find(page, R.id.et_kt_high);
        // Typing starts from a bare decimal point, which must be accepted before the 5 follows;
        // ".5" is kept as 0.5.
        ketone.setText(".");
        ketone.append("5");

        AppDriver.click(page, R.id.btn_back);
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.5f, pref("KT_HIGH", 0f));
    }

    @Test
    public void profileKeepsAHeightChosenInFeetAndInches() {
        activity = AppDriver.start();
        Fragment page = openSettingPage(R.id.btn_profile);
        find(page, R.id.imperial).performClick();
        // Switching to imperial shows 170 cm as 5 ft 6 in (about 66.9 in).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("5 ft 6 in", text(page, R.id.height));
        // the ruler moved by 4 in (24dp) and let go: it settles on 5 ft 10 in
        View ruler = find(page, R.id.height_picker_scroll_view);
        // A 24 dp move for 4 in is 6 dp per inch, so 66 + 4 = 70 in, which is 5 ft 10 in.
        ruler.scrollBy((int) (24 * page.getResources().getDisplayMetrics().density), 0);
        touch(ruler, 10, 10, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("5 ft 10 in", text(page, R.id.height));

        activity.onBackPressed();
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Reopened, the height still reads 5 ft 10 in, so the inch value chosen survives saving
        // and reloading.
        page = openSettingPage(R.id.btn_profile);
        assertEquals("5 ft 10 in", text(page, R.id.height));
    }

    @Test
    public void exportRefusesOfflineThenSharesTheCsvOfTheChosenKindWithNotes() throws Exception {
        activity = AppDriver.start();
        importGlucose(123, 88);
        // The list comes back newest first, so get(0) is the 123 reading, which gets a note
        // containing double quotes.
        MedicalRecord noted = new MedicalRecordDao(db()).findMedicalRecordByMeasureType("1", false).get(0);
        assertEquals(123, noted.getValue1(), 0);
        noted.setContent("after \"run\"");
        new DataService(db(), false).updateNote(noted, false);
        Fragment page = openSettingPage(R.id.btn_export);
        assertEquals(ExportFragment.class, page.getClass());
        find(page, R.id.rb_csv).performClick();
        // CSV and the second day option are later found as EXPORT_SAVE_TYPE 1 and ANALYSIS_DAY 1.
        find(page, R.id.rb_day2).performClick();
        TextView email = (TextView) find(page, R.id.et_email);
        email.requestFocus();
        email.setText("ann@example.com");

        ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check.
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        AppDriver.click(page, R.id.btn_export);
        assertEquals(activity.getString(R.string.connet_to_internet),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // With no active network the page shows only the message dialog and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(net).setActiveNetworkInfo(online);
        AppDriver.click(page, R.id.btn_export);
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each
        // time. peek leaves the intent in place for shared() to take.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            AppDriver.idle();
        }
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("[ann@example.com]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        List<String> lines = sharedLines(send);
        // The header starts with a byte order mark. Each field is quoted, and a quote inside a
        // note is doubled, so after "run" becomes after ""run"".
        assertEquals("\uFEFFDate,Time,Type,Value(mg/dL),Period,Note", lines.get(0));
        // The file holds the header plus one line per reading, newest first. The 88 reading has no
        // note and ends with an empty quoted field.
        assertEquals(3, lines.size());
        assertTrue(lines.get(1), lines.get(1).matches("\".+\",\".+\",\"BG\",\"123\",\"AC\",\"after \"\"run\"\"\""));
        assertTrue(lines.get(2), lines.get(2).endsWith(",\"BG\",\"88\",\"AC\",\"\""));
        // The typed address is kept in EMAIL, as are the chosen type and day range.
        assertEquals("ann@example.com", pref("EMAIL", ""));
        assertEquals(1, pref("EXPORT_SAVE_TYPE", 0));
        assertEquals(1, pref("ANALYSIS_DAY", 0));
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so the written chart images have
     * content whose size can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageExportGoesThroughAnalysisAndMailsBothCharts() throws Exception {
        activity = AppDriver.start();
        importGlucose(123);
        Fragment page = openSettingPage(R.id.btn_export);
        find(page, R.id.rb_jpg).performClick();
        AppDriver.click(page, R.id.btn_export);
        // Choosing images sets the static flag and moves to the Analysis tab, where the charts are
        // drawn.
        assertTrue(ExportFragment.sExportImage);
        assertEquals("TAB_ANALYSIS", activity.getCurrentTabTag());
        assertEquals(AnalysisFragment.class, AppDriver.page(activity).getClass());

        // After two seconds of looper time the app is back on the Setting tab, the flag is
        // cleared, and two PNG charts are shared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("TAB_SETTING", activity.getCurrentTabTag());
        assertFalse(ExportFragment.sExportImage);
        Intent send = shared();
        assertEquals("image/png", send.getType());
        List<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, images.size());
        for (Uri image : images) {
            assertTrue(image.getPath(), new File(image.getPath()).length() > 0);
        }
        // The second chart's path is also kept in SEND_TREND_CHART_FILE2.
        assertEquals(images.get(1).getPath(), pref("SEND_TREND_CHART_FILE2", ""));
    }

    @Test
    public void aboutShowsVersionAndSerialKeepsTheDemoSwitchAndResets() {
        activity = AppDriver.start();
        // A serial and a first name are put in preferences, and the first name also in the setting
        // table, so the reset can be seen to clear both stores.
        SharePreferencesUtils.setValueToSharedPreferences(activity, "SERIAL_NO", "4242001122");
        SharePreferencesUtils.setValueToSharedPreferences(activity, "INIT_FIRSTNAME", "Ann");
        Map<String, String> init = new HashMap<String, String>();
        init.put("INIT_FIRSTNAME", "Ann");
        new SettingService(db(), false).updateSettingConfig(init);
        // Taken before the reset so the existence check at the end looks at the same path.
        String questions = QuestionFragment.getQuestionPath(activity);

        Fragment page = openSettingPage(R.id.btn_about);
        assertEquals(AboutFragment.class, page.getClass());
        assertTrue(text(page, R.id.about), text(page, R.id.about).contains("Version 1.0 (build 1)"));
        assertEquals("4242001122", text(page, R.id.tv_serial_no));

        // outside demo mode the Partner tab is refused from here
        View partnerTab = activity.getTabBar().getTabWidget().getChildAt(3);
        touch(partnerTab, 1, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals("TAB_SETTING", activity.getCurrentTabTag());
        assertEquals(AboutFragment.class, AppDriver.page(activity).getClass());

        // Turning the demo switch on counts as a change, so back raises the save prompt.
        find(page, R.id.sw_demo).performClick();
        AppDriver.click(page, R.id.btn_back);
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, pref("DEMO_MODE", false));
        assertEquals(SettingFragment.class, AppDriver.page(activity).getClass());

        page = openSettingPage(R.id.btn_about);
        assertTrue(((CompoundButton) find(page, R.id.sw_demo)).isChecked());
        // In demo mode the button layout starts hidden, and a click on the about text shows it.
        assertEquals(View.INVISIBLE, find(page, R.id.button_layout).getVisibility());
        AppDriver.click(page, R.id.about);
        assertEquals(View.VISIBLE, find(page, R.id.button_layout).getVisibility());
        // Reset leaves SERIAL_NO and INIT_FIRSTNAME as empty strings in preferences (the "?"
        // defaults would show if the keys were removed). It also blanks the setting row and the
        // serial label, removes the questions file and sets DEMO_UPDATED_DATE to -1.
        AppDriver.click(page, R.id.reset);
        assertEquals("", pref("SERIAL_NO", "?"));
        assertEquals("", pref("INIT_FIRSTNAME", "?"));
        assertEquals("", settingRows("INIT_FIRSTNAME").get("INIT_FIRSTNAME"));
        assertEquals("", text(page, R.id.tv_serial_no));
        assertFalse(new File(questions).exists());
        assertEquals(-1L, pref("DEMO_UPDATED_DATE", 0L));
    }

    @Test
    public void wizardKeepsItsFieldsAndAnswersAcrossStepsBack() {
        // The licence is agreed, so the wizard's first step is showing with empty fields.
        DialogFragment init1 = firstStartPastTheLicence();
        String[] fields = { "ann@example.com", "5551234", "Ann", "Lee" };
        int[] ids = { R.id.et_email, R.id.et_phone, R.id.et_firstname, R.id.et_lastname };
        for (int i = 0; i < ids.length; i++) {
            ((TextView) init1.getView().findViewById(ids[i])).setText(fields[i]);
        }
        // Register moves on to the greeting step, whose text uses the first name typed.
        AppDriver.click(init1, R.id.btn_register);

        // back from the first question returns to the greeting through Init1, which finds its fields kept
        AppDriver.click(dialog("Init2DialogFragment"), R.id.btn_start);
        // A back key-up on the question dialog returns a step. The dialog helper idles first, so
        // the transaction has finished before the greeting is looked up again.
        dialog("FRAGMENT_INIT_DIALOG").getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        DialogFragment init2 = dialog("Init2DialogFragment");
        assertEquals("Hi Ann, welcome!", ((TextView) init2.getView().findViewById(R.id.tv_welcome)).getText().toString());
        AppDriver.click(init2, R.id.btn_start);
        DialogFragment question = dialog("FRAGMENT_INIT_DIALOG");
        AbsListView options = (AbsListView) question.getView().findViewById(R.id.lv_content);
        row(options, "Type 2").findViewById(R.id.tv_value).performClick();
        // Picking Type 2 then pressing next moves to the second question.
        AppDriver.click(question, R.id.btn_next);
        // back from the second question: the first still holds its answer
        dialog("FRAGMENT_INIT_DIALOG").getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        question = dialog("FRAGMENT_INIT_DIALOG");
        assertEquals("Which type of diabetes do you have?", ((TextView) question.getView().findViewById(R.id.tv_title)).getText().toString());
        options = (AbsListView) question.getView().findViewById(R.id.lv_content);
        assertEquals(View.VISIBLE, row(options, "Type 2").findViewById(R.id.iv_checked).getVisibility());
        AppDriver.click(question, R.id.btn_next);
        question = dialog("FRAGMENT_INIT_DIALOG");
        row((AbsListView) question.getView().findViewById(R.id.lv_content), "Not sure").findViewById(R.id.tv_value).performClick();
        // Five more presses run through questions two to six and end the wizard.
        for (int step = 1; step < 6; step++) {
            AppDriver.click(dialog("FRAGMENT_INIT_DIALOG"), R.id.btn_next);
        }
        // Once finished, the greeting dialog is gone and Home is the current tab.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Init2DialogFragment"));
        assertEquals("TAB_HOME", activity.getCurrentTabTag());

        // Each field was written under its INIT_ key both to preferences and to the setting table,
        // in the order of ids.
        for (int i = 0; i < ids.length; i++) {
            String key = new String[] { "INIT_EMAIL", "INIT_PHONE", "INIT_FIRSTNAME", "INIT_LASTNAME" }[i];
            assertEquals(fields[i], pref(key, ""));
            assertEquals(fields[i], settingRows(key).get(key));
        }
        QuestionFragment.Questions kept = QuestionFragment.initQuestions(activity,
                QuestionFragment.getQuestionPath(activity));
        // The first two questions hold 1, from Type 2 and Not sure, and the third, passed with
        // next, keeps -1.
        assertEquals(Arrays.asList(1, 1, -1), Arrays.asList(kept.list.get(0).answer, kept.list.get(1).answer,
                kept.list.get(2).answer));
    }

    @Test
    public void wizardKeepsRegisterOffUntilEveryFieldIsFilled() {
        DialogFragment init1 = firstStartPastTheLicence();
        View register = init1.getView().findViewById(R.id.btn_register);
        // Register stays disabled while any of the four fields is empty, is enabled once the last
        // one is filled, and is disabled again when the phone is cleared.
        assertFalse(register.isEnabled());
        ((TextView) init1.getView().findViewById(R.id.et_email)).setText("ann@example.com");
        ((TextView) init1.getView().findViewById(R.id.et_firstname)).setText("Ann");
        ((TextView) init1.getView().findViewById(R.id.et_lastname)).setText("Lee");
        assertFalse(register.isEnabled());
        ((TextView) init1.getView().findViewById(R.id.et_phone)).setText("5551234");
        assertTrue(register.isEnabled());
        ((TextView) init1.getView().findViewById(R.id.et_phone)).setText("");
        assertFalse(register.isEnabled());
    }

    /** A first start: the licence agreed, the wizard's first step shown. */
    private DialogFragment firstStartPastTheLicence() {
        // External storage is marked mounted before the activity is built, since the questions
        // file lives there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built directly rather than with AppDriver.start; setup runs the activity through create,
        // start and resume, and the licence dialog is expected on this fresh install.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment eula = dialog("FRAGMENT_EULA_DIALOG");
        ((CheckBox) eula.getView().findViewById(R.id.cb_agree)).setChecked(true);
        AppDriver.click(eula, R.id.btn_ok);
        return dialog("Init1DialogFragment");
    }

    /**
     * Idles first so pending fragment transactions are committed. findFragmentByTag returns null
     * when no fragment holds the tag.
     */
    private DialogFragment dialog(String tag) {
        AppDriver.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
