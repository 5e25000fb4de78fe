/*
 * Drives MainActivity under Robolectric through its first-start path: the licence dialog, the
 * registration dialog, the set-up questions and then the tab bar. It also checks that a second
 * start goes straight to the home tab, that rebuilding mid-wizard resumes it, and that declining
 * finishes the activity. Later tests check that each tab opens its root page, that option rows fit
 * on a default screen with native graphics, and that a tab touch is offered first to the page
 * shown. The helpers idle the paused main looper after each action, so posted fragment
 * transactions and click handlers have run before a tag lookup or assertion. Because the settings
 * database persists across tests, the @Before blanks the four registration fields before each one.
 */
package com.velveria.tdlink.tesilife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.fragment.AnalysisFragment;
import com.velveria.tdlink.tesilife.fragment.DataFragment;
import com.velveria.tdlink.tesilife.fragment.HomeFragment;
import com.velveria.tdlink.tesilife.fragment.PartnerFragment;
import com.velveria.tdlink.tesilife.fragment.SettingFragment;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Overwrites each of the four registration keys with an empty value through SettingService
     * before every test, so each test starts from an unregistered state.
     */
    @Before
    public void noSetUpKept() {
        // the database outlives a test, so a set-up finished in one is not kept for the next
        Map<String, String> blank = new HashMap<String, String>();
        for (String key : new String[] { "INIT_EMAIL", "INIT_PHONE", "INIT_FIRSTNAME", "INIT_LASTNAME" }) {
            blank.put(key, "");
        }
        SettingService.newInstance(DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb(), false)
                .updateSettingConfig(blank);
    }

    /**
     * Runs the tasks queued on the main looper, so posted work such as dialog shows, dismissals
     * and click handlers has happened before the caller looks anything up.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, because a DialogFragment appears through a posted transaction. Returns null
     * when no fragment has the tag, and the rebuild test relies on that to check the wizard has
     * closed. The cast throws if the tagged fragment is not a DialogFragment.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles after the click so the handler's follow-up, such as a dismiss or the next dialog, has
     * run. A missing id throws NullPointerException on performClick.
     */
    private static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    /** Agrees to the licence, then fills Init1 and registers. */
    private static void agreeAndTellWhoYouAre(MainActivity activity) {
        // Ticking the box before OK is what makes OK an acceptance; declining the licence in a
        // later test is the same OK press with the box left unticked.
        DialogFragment eula = dialog(activity, "FRAGMENT_EULA_DIALOG");
        ((CheckBox) eula.getView().findViewById(R.id.cb_agree)).setChecked(true);
        click(eula, R.id.btn_ok);
        // Looked up only after the idle inside dialog(), once accepting the licence has shown it.
        DialogFragment init1 = dialog(activity, "Init1DialogFragment");
        ((TextView) init1.getView().findViewById(R.id.et_email)).setText("ann@example.com");
        ((TextView) init1.getView().findViewById(R.id.et_phone)).setText("5551234");
        ((TextView) init1.getView().findViewById(R.id.et_firstname)).setText("Ann");
        ((TextView) init1.getView().findViewById(R.id.et_lastname)).setText("Lee");
        // Register carries the four entered values on; the first test reads the first name back
        // from shared preferences.
        click(init1, R.id.btn_register);
    }

    @Test
    public void agreeingLeadsThroughTheWizardToHomeAndASecondStartGoesStraightThere() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        agreeAndTellWhoYouAre(activity);

        DialogFragment init2 = dialog(activity, "Init2DialogFragment");
        click(init2, R.id.btn_start);
        // Six passes, each looking the dialog up again by tag, because the fragment under
        // FRAGMENT_INIT_DIALOG may be a new instance per question; the sixth Next ends the set-up.
        for (int question = 0; question < 6; question++) {
            click(dialog(activity, "FRAGMENT_INIT_DIALOG"), R.id.btn_next);
        }
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Init2DialogFragment"));
        assertEquals("TAB_HOME", activity.getCurrentTabTag());
        assertNotNull(activity.getHomeFrag().getView());
        // needShowHelp is static, so this value carries into later tests in the same JVM unless
        // they reset it, as MeterJobsTest does.
        assertEquals(1, SettingFragment.needShowHelp);
        assertEquals("Ann", SharePreferencesUtils.getValueFromSharedPreferences(activity, "INIT_FIRSTNAME", ""));

        // The same test builds a second activity while the settings just stored remain, so no
        // licence dialog appears and the home tab is current.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA_DIALOG"));
        assertEquals("TAB_HOME", again.getCurrentTabTag());
    }

    @Test
    public void rebuildingTheScreenDuringTheLicenceOrTheSetUpShowsItAgainAndItGoesOn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // recreate is applied while the licence dialog is up, and the returned activity is used
        // from then on, since a recreated screen is a new instance.
        MainActivity activity = AppDriver.recreate(Robolectric.buildActivity(MainActivity.class).setup().get());
        agreeAndTellWhoYouAre(activity);
        click(dialog(activity, "Init2DialogFragment"), R.id.btn_start);

        // on a question: the set-up starts again, and Init1 passes its kept answers on at once
        activity = AppDriver.recreate(activity);
        // After the rebuild on a question, the wizard is back at Init2, so Start is pressed again
        // before the six questions.
        click(dialog(activity, "Init2DialogFragment"), R.id.btn_start);
        for (int question = 0; question < 6; question++) {
            click(dialog(activity, "FRAGMENT_INIT_DIALOG"), R.id.btn_next);
        }
        // dialog() returns null here because the wizard host was dismissed after the last
        // question.
        assertNull(dialog(activity, "Init2DialogFragment"));
        assertEquals("TAB_HOME", activity.getCurrentTabTag());
    }

    @Test
    public void decliningTheLicenceNeverShowsATab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // OK without ticking the agree box counts as declining: the activity finishes and no tab
        // host is ever built.
        click(dialog(activity, "FRAGMENT_EULA_DIALOG"), R.id.btn_ok);
        assertTrue(activity.isFinishing());
        assertNull(activity.getTabBar());
        assertNull(activity.findViewById(android.R.id.tabhost));
    }

    @Test
    public void eachTabOpensItsRootPage() {
        MainActivity activity = AppDriver.start();
        Class<?>[] pages = { HomeFragment.class, DataFragment.class, AnalysisFragment.class, PartnerFragment.class,
                SettingFragment.class };
        // TAB_TAGS and pages are walked in the same order, so TAB_TAGS[i] must open an instance of
        // exactly pages[i]; a subclass would fail the equality.
        for (int i = 0; i < pages.length; i++) {
            Fragment page = AppDriver.openTab(activity, MainActivity.TAB_TAGS[i]);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
        }
    }

    /** Each option of these rows shows whole on the screen, on one line. */
    private static void assertOptionsFit(View page, int... rowIds) {
        // The root view's width stands for the screen width every option's right edge is checked
        // against.
        int screenWidth = page.getRootView().getWidth();
        for (int rowId : rowIds) {
            ViewGroup row = (ViewGroup) page.findViewById(rowId);
            for (int i = 0; i < row.getChildCount(); i++) {
                // Every child of a row is cast to TextView, so a non-text child would throw
                // ClassCastException.
                TextView option = (TextView) row.getChildAt(i);
                Rect area = new Rect();
                // getGlobalVisibleRect returns false when no part of the option is on screen, and
                // otherwise fills area with its visible bounds.
                assertTrue(option.getText() + " shown", option.getGlobalVisibleRect(area));
                // A clipped option has a visible width below its own; for example, a 120 px option
                // showing only 80 px gives 80 != 120 and fails.
                assertTrue(option.getText() + " whole", area.right <= screenWidth && area.width() == option.getWidth());
                assertEquals(option.getText() + " on one line", 1, option.getLineCount());
            }
        }
    }

    /**
     * NATIVE graphics mode lays text out with real glyph measurements, so the widths and line
     * counts checked here come from actual text layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyKindAndPeriodOptionFitsOnADefaultScreen() {
        MainActivity activity = AppDriver.start();
        assertOptionsFit(AppDriver.openTab(activity, "TAB_DATA").getView(), R.id.ll_type, R.id.rg_day);
        assertOptionsFit(AppDriver.openTab(activity, "TAB_ANALYSIS").getView(), R.id.rg_type, R.id.rg_day);
        // The export button opens a page carrying the same rg_type and rg_day row ids, read
        // through AppDriver.page.
        AppDriver.click(AppDriver.openTab(activity, "TAB_SETTING"), R.id.btn_export);
        assertOptionsFit(AppDriver.page(activity).getView(), R.id.rg_type, R.id.rg_day);
    }

    /**
     * Sends a real down and up pair at (1,1), 10 ms apart, so the tab view's own touch handling
     * decides the outcome rather than a direct tab switch.
     */
    private static void touchTab(MainActivity activity, int index) {
        View tab = activity.getTabBar().getTabWidget().getChildAt(index);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void aTabTouchAsksThePageShownFirst() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_SETTING"), R.id.btn_export);
        // From the export page inside the settings tab, touching the Data tab switches tabs.
        touchTab(activity, 1);
        assertEquals("TAB_DATA", activity.getCurrentTabTag());

        AppDriver.openTab(activity, "TAB_SETTING");
        Fragment about = AppDriver.page(activity);
        AppDriver.click(about, R.id.btn_about);
        about = AppDriver.page(activity);
        AppDriver.click(about, R.id.sw_demo);
        // With the demo switch clicked on the page opened from About, a touch on the home tab
        // leaves the settings tab current and shows an alert instead.
        touchTab(activity, 0);
        assertEquals("TAB_SETTING", activity.getCurrentTabTag());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
