/*
 * Robolectric tests that drive MainActivity through AppDriver and check three features end to end.
 * Low glucose readings, saved through ImportService, fill the Partner tab's tip list and its
 * badge. The FAQ and help pages read their lists and zipped pages from a local FaqContentServer,
 * and other tests cover a refused port and no network. A boot broadcast schedules a daily alarm
 * whose notification opens the Partner tab. State outlives each test in the database, in shared
 * preferences and in DownloadFAQResource's static flags, so freshStart and pointFaqAt reset what a
 * test depends on before MainActivity starts.
 */
package com.velveria.tdlink.tesilife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.fragment.FAQGeneralFragment;
import com.velveria.tdlink.tesilife.fragment.FAQHomeFragment;
import com.velveria.tdlink.tesilife.fragment.FAQMedicationFragment;
import com.velveria.tdlink.tesilife.fragment.FAQStackFragment;
import com.velveria.tdlink.tesilife.fragment.PartnerFragment;
import com.velveria.tdlink.tesilife.model.HealthMessage;
import com.velveria.tdlink.tesilife.service.HealthMessageService;
import com.velveria.tdlink.tesilife.service.ImportService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.NotifyUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import faqstub.FaqContentServer;

/** The Partner tab's tips, the FAQ and help pages, and the daily reminder, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PartnerHelpReminderTest {

    /**
     * Holds the FAQ content tree that faqContent builds; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the help test starts a server; the other tests leave this null.
     */
    private FaqContentServer server;

    @After
    public void tearDown() {
        // The null check lets tearDown run after tests that never created a server.
        if (server != null) {
            server.stop();
        }
    }

    // ---- Partner tab: the low-glucose follow-up tips -------------------------------------------

    /** A glucose reading measured now, saved as the measuring job saves it, then afterMeasure. */
    private static void measure(MainActivity activity, int mgdl) {
        // Fixed daily times are handed to importMedicalRecord, so every saved reading uses the
        // same schedule however the test clock is set.
        Map<String, String> clock = new HashMap<String, String>();
        clock.put("GET_UP_TIME", "07:00");
        clock.put("BREAKFAST_TIME", "08:00");
        clock.put("LUNCH_TIME", "12:00");
        clock.put("DINNER_TIME", "18:00");
        clock.put("SLEEP_TIME", "23:00");
        // A reading with no raw data list, dated now, with mgdl as its value and General as both
        // of its types.
        BloodGlucoseRecord record = new BloodGlucoseRecord(new ArrayList<int[]>(), new Date(), User.CurrentUser, false,
                mgdl, 0, BloodGlucoseType.General, BloodGlucoseType.General, 0);
        new ImportService(DbHelper.getDbHelper(activity).openDb(), false, activity)
                .importMedicalRecord(activity, record, BloodGlucoseType.General, null, clock, false, 1);
        // afterMeasure runs as it does after a real measurement; the tips the tests expect only
        // appear once it has run.
        activity.afterMeasure(BloodGlucoseType.General);
    }

    /**
     * Copies the adapter's items in getItem order, which is not the order on screen: the test
     * finds tip 5 at item 2 but drawn at view 0.
     */
    private static List<HealthMessage> rows(PartnerFragment partner) {
        ListAdapter adapter = ((ListView) partner.getView().findViewById(R.id.lv_msg)).getAdapter();
        List<HealthMessage> rows = new ArrayList<HealthMessage>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((HealthMessage) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * The fourth tab's badge, read as the Partner tab's unread count; it is GONE when nothing is
     * unread.
     */
    private static TextView badge(MainActivity activity) {
        return (TextView) activity.getTabBar().getTabWidget().getChildAt(3).findViewById(R.id.badge);
    }

    /** The tests share one database: no readings yet, and the tips as seeded (hidden, unread). */
    private static void freshStart(Context context) {
        // Deletes every reading and sets each tip from findLogicRecords back to shown 0, viewed 0
        // and dateTime -1, so tips from an earlier test cannot appear in the list.
        SQLiteDatabase db = DbHelper.getDbHelper(context).openDb();
        new MedicalRecordDao(db).deleteAllRecord(false);
        HealthMessageService service = new HealthMessageService(db);
        for (HealthMessage tip : service.findLogicRecords()) {
            tip.setShown(0);
            tip.setViewed(0);
            tip.setDateTime(-1);
            service.updateRecordContent(tip);
        }
    }

    @Test
    public void lowReadingsBringTheirFollowUpTipsToThePartnerTabAndOpeningOneReadsIt() throws IOException {
        // The reset runs before start, so the activity builds its tabs from the cleared data.
        freshStart(RuntimeEnvironment.getApplication());
        MainActivity activity = AppDriver.start();
        // A reading of 120 mg/dL adds no tip, so the list is empty and the badge hidden.
        measure(activity, 120);
        assertTrue(rows((PartnerFragment) AppDriver.openTab(activity, "TAB_PARTNER")).isEmpty());
        assertEquals(View.GONE, badge(activity).getVisibility());

        AppDriver.openTab(activity, "TAB_HOME");
        // A reading of 55 adds exactly one tip, logic 5, and the badge reads 1.
        measure(activity, 55);
        PartnerFragment partner = (PartnerFragment) AppDriver.openTab(activity, "TAB_PARTNER");
        List<HealthMessage> tips = rows(partner);
        assertEquals(1, tips.size());
        assertEquals(5, tips.get(0).getLogic());
        assertEquals(activity.getString(R.string.health_tip_5), tips.get(0).getValue());
        assertEquals("1", badge(activity).getText().toString());

        // Low again within 20 minutes of tip 5: tips 6 (under 20 min) and 8 (under 90 min) follow.
        AppDriver.openTab(activity, "TAB_HOME");
        measure(activity, 60);
        partner = (PartnerFragment) AppDriver.openTab(activity, "TAB_PARTNER");
        tips = rows(partner);
        assertEquals(3, tips.size());
        // A sum of 14 matches tips 6 and 8 (6 + 8) whichever of the two comes first.
        assertEquals(14, tips.get(0).getLogic() + tips.get(1).getLogic());
        // Tip 5 is the last item, while the top view below also shows tip 5: the adapter draws its
        // positions in reverse.
        assertEquals(5, tips.get(2).getLogic());
        assertEquals("3", badge(activity).getText().toString());

        // The list reads oldest at the top, newest at the bottom: the top row is tip 5.
        ListView list = (ListView) partner.getView().findViewById(R.id.lv_msg);
        View top = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.health_tip_5), ((TextView) top.findViewById(R.id.tv_value)).getText().toString());

        // Its page is downloaded FAQ content; opening it shows the page and reads the tip.
        String url = tips.get(2).getUrl();
        File page = new File(url.replace("file:///", ""));
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html>Treating a low</html>".getBytes(StandardCharsets.UTF_8));
        // The extra icon loads the URL into wv_extra and marks the tip read.
        top.findViewById(R.id.iv_extra).performClick();
        AppDriver.idle();
        assertEquals(url, shadowOf((WebView) partner.getView().findViewById(R.id.wv_extra)).getLastLoadedUrl());
        // The tip is read back from the database by id, so the viewed flag is checked as stored,
        // and the badge drops from 3 to 2.
        HealthMessage tip5 = new HealthMessageService(DbHelper.getDbHelper(activity).openDb()).findRecordById(tips.get(2).getId(), false);
        assertEquals(1, tip5.getViewed());
        assertEquals("2", badge(activity).getText().toString());
    }

    // ---- FAQ and help ----------------------------------------------------------------------------

    private static void write(File file, byte[] data) throws IOException {
        // mkdirs creates the nested content folders before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** A zip of one folder, its entry first, as zip tools write it. */
    private static byte[] zip(String folder, String... namesAndTexts) throws IOException {
        // namesAndTexts alternates entry name and text and must have an even length, because
        // element i + 1 is read for each i.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A trailing slash makes this a directory entry.
        zip.putNextEntry(new ZipEntry(folder + "/"));
        zip.closeEntry();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // close writes the zip's central directory, so the bytes are read only after it.
        zip.close();
        return bytes.toByteArray();
    }

    /** The hosts' English FAQ content: versions, lists, and the pages in zips. */
    private File faqContent() throws IOException {
        // The version files and zips sit under content/faq_v2/en, and the two lists sit under app/
        // and ifora/. Each list line is an id, an underscore and a title; the tests expect only
        // the first underscore to split, so "od001_Glucophage_Metformin" shows as
        // "Glucophage_Metformin".
        File root = folder.newFolder("faq");
        String content = "content/faq_v2/en/";
        // The state files hold version numbers 7 and 3, one per zip.
        write(new File(root, content + "knowledge_state_en.txt"), "7\n".getBytes(StandardCharsets.UTF_8));
        write(new File(root, content + "knowledge_en.zip"), zip("knowledge", "knowledge/m001.html", "<html>Measure</html>",
                "knowledge/o004.html", "<html>HbA1c</html>"));
        write(new File(root, content + "medicine_state_en.txt"), "3\n".getBytes(StandardCharsets.UTF_8));
        write(new File(root, content + "medicine_en.zip"), zip("medicine", "medicine/od001.html", "<html>Metformin</html>",
                "medicine/i001.html", "<html>Insulin lispro</html>"));
        write(new File(root, "app/faq_v2/en/knowledge_en.txt"),
                "m001_How often should I measure?\no004_What is HbA1c?\n".getBytes(StandardCharsets.UTF_8));
        write(new File(root, "ifora/faq_v2/en/medicine_en.txt"),
                "od001_Glucophage_Metformin\ni001_Humalog_15 minutes\n".getBytes(StandardCharsets.UTF_8));
        return root;
    }

    private static void pointFaqAt(String host) {
        Context context = RuntimeEnvironment.getApplication();
        // Both host keys point at the same server, which serves the app/, ifora/ and content/
        // paths.
        SharePreferencesUtils.setValueToSharedPreferences(context, "FAQ_HOST", host);
        SharePreferencesUtils.setValueToSharedPreferences(context, "FAQ_SITE_HOST", host);
        // Clearing the static flags makes the downloads run again, so waitFor sees flags set by
        // this test's download and not by an earlier one.
        DownloadFAQResource.mCategoryFileExisted = false;
        DownloadFAQResource.mZipFileExisted = false;
        DownloadFAQResource.mCategoryFileExisted2 = false;
        DownloadFAQResource.mZipFileExisted2 = false;
    }

    /** Runs the main thread until the downloads (background threads) have brought what is waited for. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 20 s. idle runs the main looper, so work posted from the
        // download threads is delivered between polls.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppDriver.idle();
        }
    }

    /** The FAQ page shown inside the FAQ stack on top of the tab's page stack. */
    private static Fragment faqPage(MainActivity activity) {
        // The assertion message is the fragment's string, so a failure shows what was on top
        // instead.
        Fragment stack = AppDriver.page(activity);
        assertTrue(String.valueOf(stack), stack instanceof FAQStackFragment);
        return stack.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
    }

    private static ExpandableListView contentList(Fragment page) {
        return (ExpandableListView) page.getView().findViewById(R.id.elv_content);
    }

    @Test
    public void helpOpensTheFaqWhoseListsAndPagesComeFromTheContentHost() throws Exception {
        // Port 0 lets the server take any free port; getHost gives the base URL used in
        // preferences.
        server = new FaqContentServer(0, faqContent());
        server.start();
        pointFaqAt(server.getHost());
        final MainActivity activity = AppDriver.start();
        // The help test starts only once both zips have arrived.
        waitFor(() -> DownloadFAQResource.mZipFileExisted && DownloadFAQResource.mZipFileExisted2);
        // Pages are unpacked under external storage in .ifora_hm/en, and the loaded URLs are built
        // from that folder.
        File content = new File(Environment.getExternalStorageDirectory(), ".ifora_hm/en");

        // Home's FAQ button opens the FAQ on the Analysis tab; Medication lists the host's medicines.
        AppDriver.click(AppDriver.openTab(activity, "TAB_HOME"), R.id.btn_faq);
        assertEquals("TAB_ANALYSIS", activity.getCurrentTabTag());
        assertTrue(faqPage(activity) instanceof FAQHomeFragment);
        AppDriver.click(faqPage(activity), R.id.medication_background);
        final Fragment medication = faqPage(activity);
        assertTrue(medication instanceof FAQMedicationFragment);
        waitFor(() -> contentList(medication).getExpandableListAdapter() != null);
        ExpandableListAdapter medicines = contentList(medication).getExpandableListAdapter();
        // Group 0 child 1 and group 2 child 1 hold the medicines, so each group's child 0 is a
        // title row.
        assertEquals("Glucophage_Metformin", medicines.getChild(0, 1));
        assertEquals("Humalog_15 minutes", medicines.getChild(2, 1));
        // Only the last group (Insulin) starts open: its title row, then its medicine, follow the groups.
        contentList(medication).performItemClick(null, 4, 0);
        WebView page = (WebView) medication.getView().findViewById(R.id.wv_faq_content);
        assertEquals("file:///" + new File(content, "medicine/i001.html").getAbsolutePath(),
                shadowOf(page).getLastLoadedUrl());

        // Settings -> Help -> Diabetes 101: the question list, then a question's page.
        AppDriver.click(AppDriver.openTab(activity, "TAB_SETTING"), R.id.btn_help);
        Fragment home = faqPage(activity);
        assertTrue(home instanceof FAQHomeFragment);
        AppDriver.click(home, R.id.links_background);
        // The links button starts an ACTION_VIEW intent with a fixed web address rather than a FAQ
        // page.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.vendor.example", link.getDataString());
        AppDriver.click(home, R.id.diabetes_101_background);
        final Fragment diabetes101 = faqPage(activity);
        assertTrue(diabetes101 instanceof FAQGeneralFragment);
        waitFor(() -> contentList(diabetes101).getExpandableListAdapter() != null);
        ExpandableListAdapter questions = contentList(diabetes101).getExpandableListAdapter();
        assertEquals(5, questions.getGroupCount());
        assertEquals("How often should I measure?", questions.getChild(0, 0));
        assertEquals("What is HbA1c?", questions.getChild(4, 0));
        // With the last of five groups open, groups 0 to 4 fill positions 0 to 4, and position 5
        // is group 4's child 0, the HbA1c question.
        contentList(diabetes101).performItemClick(null, 5, 0);
        page = (WebView) diabetes101.getView().findViewById(R.id.wv_faq_content);
        assertEquals("file:///" + new File(content, "knowledge/o004.html").getAbsolutePath(),
                shadowOf(page).getLastLoadedUrl());
        // Close hides the keyboard and the page, and shows the list again.
        AppDriver.click(diabetes101, R.id.btn_close);
        assertEquals(View.INVISIBLE, diabetes101.getView().findViewById(R.id.faq_content_background).getVisibility());
        assertEquals(View.VISIBLE, contentList(diabetes101).getVisibility());
    }

    @Test
    public void withTheHostUnreachableTheFaqGoesBackAndOfflineItAsksForTheInternet() throws Exception {
        // Binding port 0 and closing the socket gives a port with no listener, so connections to
        // it are refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        pointFaqAt("http://127.0.0.1:" + closedPort);
        MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_SETTING"), R.id.btn_help);
        Fragment home = faqPage(activity);
        // performClick followed by executePendingTransactions shows FAQGeneralFragment before the
        // failed download sends the stack back to FAQHomeFragment.
        home.getView().findViewById(R.id.diabetes_101_background).performClick();
        home.getParentFragment().getChildFragmentManager().executePendingTransactions();
        assertTrue(faqPage(activity) instanceof FAQGeneralFragment);
        waitFor(() -> faqPage(activity) instanceof FAQHomeFragment);
        // After the failure, isNewestContent2 reports the content as not current.
        assertFalse(DownloadFAQResource.isNewestContent2());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, so the click stays on the FAQ home and
        // opens the internet alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home = faqPage(activity);
        AppDriver.click(home, R.id.diabetes_101_background);
        assertTrue(faqPage(activity) instanceof FAQHomeFragment);
        DialogFragment alert = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertNotNull(alert);
        TextView message = (TextView) alert.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.connet_to_internet), message.getText().toString());
    }

    @Test
    public void typingInTheSearchWhileAListIsStillLoadingKeepsTheFaqRunning() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        pointFaqAt("http://127.0.0.1:" + closedPort);
        final MainActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.openTab(activity, "TAB_SETTING"), R.id.btn_help);
        // The same check runs for both list buttons, each against the refused port.
        for (int button : new int[] { R.id.diabetes_101_background, R.id.medication_background }) {
            Fragment home = faqPage(activity);
            home.getView().findViewById(button).performClick();
            home.getParentFragment().getChildFragmentManager().executePendingTransactions();
            Fragment list = faqPage(activity);
            assertFalse(list instanceof FAQHomeFragment);
            // The list has not come yet; the user types a word into the search field.
            ((TextView) list.getView().findViewById(R.id.edit_search)).setText("insulin");
            waitFor(() -> faqPage(activity) instanceof FAQHomeFragment);
        }
    }

    // ---- Daily reminder --------------------------------------------------------------------------

    @Test
    public void bootSchedulesTheDailyReminderWhoseNotificationOpensThePartnerTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // sOnResume is static, so the test sets it instead of relying on its value from earlier
        // tests.
        MainActivity.sOnResume = false;
        long now = System.currentTimeMillis();
        // The boot broadcast both starts MonitorMeterConnectionService and schedules the reminder
        // alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        assertEquals(MonitorMeterConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must fall within 60000 ms of now plus 86,400,000 ms, which is one day.
        assertEquals(now + 24 * 60 * 60 * 1000L, alarm.getTriggerAtMs(), 60000);
        // Sending the alarm's PendingIntent directly does what the alarm firing would do and posts
        // the reminder.
        alarm.operation.send();
        AppDriver.idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(NotifyUtils.NOTIFY_ID);
        assertEquals(app.getString(R.string.app_name), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.msg_notify), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last saved intent is the one delivered on a tap.
        Intent[] taps = shadowOf(reminder.contentIntent).getSavedIntents();
        Intent tap = taps[taps.length - 1];
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(NotifyUtils.START_BY_MESSAGE_NOTIFY, false));

        // Mounted storage and a confirmed EULA are set before the activity is built from the tap
        // intent, which is expected to land on the Partner tab.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharePreferencesUtils.setValueToSharedPreferences(app, "EULA_CONFIRMED", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppDriver.idle();
        assertEquals("TAB_PARTNER", activity.getCurrentTabTag());
        // Opening from the notification also clears it.
        assertNull(shadowOf(notifications).getNotification(NotifyUtils.NOTIFY_ID));
    }
}
