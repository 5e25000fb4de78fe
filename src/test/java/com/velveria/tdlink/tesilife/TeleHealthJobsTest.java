package com.velveria.tdlink.tesilife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.tdlink.tesilife.constant.DbConst;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.fragment.NewAccountFragment;
import com.velveria.tdlink.tesilife.fragment.RegisterFragment;
import com.velveria.tdlink.tesilife.fragment.SettingFragment;
import com.velveria.tdlink.tesilife.fragment.UploadServiceFragment;
import com.velveria.tdlink.tesilife.service.TeleHealthService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;

import stubs.device.BluetoothGlucoseMeter;
import telehealthstub.TeleHealthStubServer;

/**
 * The tele-health jobs from the Settings tab (upload settings, manual and automatic upload,
 * registration and new account) against the stand-in site on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TeleHealthJobsTest {

    private Application app;
    private SQLiteDatabase db;
    /**
     * Created and started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private TeleHealthStubServer server;
    /**
     * The full upload address on the local server (host, the port read back from the server, then
     * UPLOAD_PATH); tests type it as the custom site URL.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DbHelper.getDbHelper(app).openDb();
        // Records left by an earlier test would count as not uploaded and be sent along, so the
        // record table is emptied first.
        new MedicalRecordDao(db).deleteAllRecord(false);
        // Upload state kept in statics from an earlier test of this run.
        UploadRecordService.sBound = false;
        UploadRecordService.sAutoUpload = false;
        UploadRecordService.sLastState = 0;
        UploadRecordService.sLastMessage = "";
        UploadActivity.sOnResume = false;
        // Built with port 0, and the port actually used is read back with getPort when the URL is
        // formed.
        server = new TeleHealthStubServer(0, null);
        server.start();
        url = "http://127.0.0.1:" + server.getPort() + TeleHealthStubServer.UPLOAD_PATH;
    }

    @After
    public void tearDown() {
        // The manual upload test stops the server partway through; stop is called here again at
        // the end of every test.
        server.stop();
    }

    // ---------------------------------------------------------------- driving the screens

    /** MainActivity on a later start (licence agreed, storage mounted), with its controller. */
    private static ActivityController<MainActivity> startMain() {
        // The storage state and the licence flag are set before the activity is built, so its
        // startup takes the later-start path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharePreferencesUtils.setValueToSharedPreferences(RuntimeEnvironment.getApplication(), "EULA_CONFIRMED", true);
        // setup() takes the activity through create, start and resume and makes it visible; idle
        // then runs the work that startup posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.idle();
        return controller;
    }

    /** Settings → Upload. */
    private static UploadServiceFragment openUploadPage(MainActivity activity) {
        Fragment settings = AppDriver.openTab(activity, "TAB_SETTING");
        AppDriver.click(settings, R.id.btn_upload);
        // The page is whichever fragment the activity shows now, so the cast fails if the button
        // led somewhere else.
        return (UploadServiceFragment) AppDriver.page(activity);
    }

    private static TextView text(Fragment page, int id) {
        return (TextView) page.getView().findViewById(id);
    }

    /** Taps an entry (a listed site or "Other") on the site sheet of the upload page. */
    private static void chooseSite(Fragment page, String name) {
        AppDriver.click(page, R.id.list_telehealth_url);
        // The site list opens as a dialog holding a WheelView, and the latest dialog is taken to
        // be that list.
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        int target = 0;
        // Linear search over the adapter by each item's tv_content text; there is no end check, so
        // the name must be one the list holds.
        while (!name.equals(((TextView) wheel.getViewAdapter().getItem(target, null, null)
                .findViewById(R.id.tv_content)).getText().toString())) {
            target++;
        }
        // The code treats each row as a third of the wheel's height, with the current item in the
        // middle. With a height of 300, current item 0 and target 1: y = 150 + 1 * 100 = 250, the
        // row just below the middle.
        float y = wheel.getHeight() / 2f + (target - wheel.getCurrentItem()) * wheel.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap rather than a drag, and the wheel
        // takes the tapped row as the choice.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, wheel.getWidth() / 2f, y, 0));
        }
        AppDriver.idle();
    }

    /** "Other", the URL typed, the keyboard closed with Back. */
    private static void enterCustomUrl(Fragment page, String customUrl) {
        chooseSite(page, "Other");
        // Lets 300 ms of main-looper time pass after choosing "Other", so delayed work runs before
        // the same field receives the typed URL.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TextView field = text(page, R.id.list_telehealth_url);
        field.setText(customUrl);
        // Back is delivered through onKeyPreIme, the way a closing keyboard delivers it, rather
        // than as an ordinary key event.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    /** Back on the upload page, answering "Yes" to saving. */
    private static void leaveSaving(Fragment page) {
        AppDriver.click(page, R.id.btn_back);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's message is checked before Yes is pressed, so a missing or different prompt
        // fails here rather than later.
        assertEquals(page.getString(R.string.saveandleave), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet in this test.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private Object pref(String key, Object defaultValue) {
        return SharePreferencesUtils.getValueFromSharedPreferences(app, key, defaultValue);
    }

    /** The system's part of binding UploadRecordService: a new service answers the next bind. */
    private void serveUploadBinding() {
        Intent intent = new Intent(app, UploadRecordService.class);
        UploadRecordService service = Robolectric.setupService(UploadRecordService.class);
        // Registers a fresh service's binder for this intent, so the app's next bind connects to
        // it. Each upload here is preceded by its own call.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, UploadRecordService.class), service.onBind(intent));
    }

    /** Runs background work and the main looper until the condition holds (at most 10 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep and an idle; the sleep gives background threads time,
        // and idle runs what they posted. The final check makes a timeout fail with "timed out".
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            AppDriver.idle();
        }
        assertTrue("timed out", condition.call());
    }

    private int notUploaded() {
        // Counts the records not yet marked as uploaded; a successful upload must bring this to 0.
        return new MedicalRecordDao(db).findNotUploadedMedicalRecord(false).size();
    }


    // ---------------------------------------------------------------- upload settings

    @Test
    public void uploadSettingsKeepTheCustomUrlTheListedSiteAndTheSwitch() {
        MainActivity activity = startMain().get();
        UploadServiceFragment page = openUploadPage(activity);
        // first visit: the default site
        assertEquals("Studio A HK", text(page, R.id.list_telehealth_url).getText().toString());
        assertFalse(((ToggleButton) page.getView().findViewById(R.id.auto_upload)).isChecked());

        // The custom URL, the switch turned on and Yes to saving must together write all four
        // preferences, with the temporary URL equal to the saved one.
        enterCustomUrl(page, url);
        AppDriver.click(page, R.id.auto_upload);
        leaveSaving(page);
        assertTrue(AppDriver.page(activity) instanceof SettingFragment);
        assertEquals(url, pref("TELEHEALTH_URL", ""));
        assertEquals(true, pref("IS_CUSTOM_TELEHEALTH_URL", false));
        assertEquals(true, pref("AUTO_UPLOAD", false));
        assertEquals(url, pref("TEMP_TELEHEALTH_URL", ""));

        // Reopened, the page shows the saved custom URL and the switch still on.
        page = openUploadPage(activity);
        assertEquals(url, text(page, R.id.list_telehealth_url).getText().toString());
        assertTrue(((ToggleButton) page.getView().findViewById(R.id.auto_upload)).isChecked());

        // the listed site again: its own URL is what registration compares with the sites
        chooseSite(page, "Studio A HK");
        leaveSaving(page);
        // Choosing a listed site replaces the custom URL with that site's entry in
        // DbConst.TELE_HEALTH_URLS, stores its name and clears the custom flag, while the switch
        // stays on.
        assertEquals(DbConst.TELE_HEALTH_URLS[4], pref("TELEHEALTH_URL", ""));
        assertEquals("Studio A HK", pref("TELEHEALTH_SITE_NAME", ""));
        assertEquals(false, pref("IS_CUSTOM_TELEHEALTH_URL", false));
        assertEquals(DbConst.TELE_HEALTH_URLS[4], pref("TEMP_TELEHEALTH_URL", ""));
        page = openUploadPage(activity);
        assertEquals("Studio A HK", text(page, R.id.list_telehealth_url).getText().toString());
        assertTrue(((ToggleButton) page.getView().findViewById(R.id.auto_upload)).isChecked());
    }

    // ---------------------------------------------------------------- manual upload

    /** ib_upload on the page: the upload screen the app asks for, started with its service bound. */
    private ActivityController<UploadActivity> clickUpload(MainActivity activity, Fragment page,
            final List<String> progress) {
        // Served before the click, so a bind made from this point on finds the service.
        serveUploadBinding();
        AppDriver.click(page, R.id.ib_upload);
        // Robolectric records the requested start instead of launching it; the test builds
        // UploadActivity from that intent and stops after start, so the progress watcher is
        // attached before resume.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, started)
                .create().start();
        // Every change to process_description is recorded, so the test can check intermediate
        // progress texts that are overwritten by the end.
        text(upload.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG"),
                R.id.process_description).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void afterTextChanged(Editable s) {
                        progress.add(s.toString());
                    }
                });
        // Resume and visible come after the watcher is attached, so progress shown from resume
        // onward is captured.
        upload.resume().visible();
        return upload;
    }

    /** The result dialog of the upload screen, once the upload has finished. */
    private AlertDialog uploadResult(ActivityController<UploadActivity> upload) throws Exception {
        // The upload runs in the background, so this waits on the service's static state rather
        // than on the UI.
        await(() -> UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD);
        // The result alert is a child fragment of the upload dialog fragment, found by its own
        // tag.
        DialogFragment result = (DialogFragment) upload.get().getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_UPLOAD_DIALOG").getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        return (AlertDialog) result.getDialog();
    }

    @Test
    public void manualUploadSendsTheNewRecordsShowsProgressResultAndTimeThenNothingNewThenNoSite() throws Exception {
        // Two readings from one meter that are not yet uploaded; the server maps that meter's
        // serial to patient-1, which the upload must send as PID.
        Records.meterReadings("4277000000000011", 120, 95);
        server.mapMeter("4277000000000011", "patient-1");
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        UploadServiceFragment page = openUploadPage(activity);
        enterCustomUrl(page, url);

        List<String> progress = new ArrayList<String>();
        ActivityController<UploadActivity> upload = clickUpload(activity, page, progress);
        AlertDialog result = uploadResult(upload);
        assertEquals("Upload successful.", shadowOf(result).getMessage().toString());
        // containsAll rather than equality, because the watcher may also see other texts; "1
        // record" followed by "2 records" shows that the count rose during the upload.
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList("Uploading...", "1 record uploaded.",
                "2 records uploaded.")));
        assertEquals(2, server.records().size());
        assertEquals("patient-1", server.records().get(0).get("PID"));
        assertEquals(0, notUploaded());

        // OK: back to the main screen, whose upload page shows the time of this upload
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(upload.get().isFinishing());
        // The finishing upload screen asks for the main screen with BACK_FROM_UPLOAD_ACTIVITY, and
        // newIntent delivers that intent to the existing MainActivity.
        Intent back = shadowOf(upload.get()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));
        main.newIntent(back);
        AppDriver.idle();
        page = (UploadServiceFragment) AppDriver.page(activity);
        assertTrue(text(page, R.id.tv_upload_status).getText().toString(),
                text(page, R.id.tv_upload_status).getText().toString().startsWith("Last upload: "));

        // nothing new: the page says so and no upload screen opens
        AppDriver.click(page, R.id.ib_upload);
        assertEquals("There are no records to upload.", latestMessage());
        // A null next-started activity shows that no upload screen was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a new reading, the site unreachable
        Records.meterReadings("4277000000000011", 130);
        // With the server stopped, the upload of the one new reading fails, so that record stays
        // not uploaded and the server still holds only the earlier two.
        server.stop();
        upload = clickUpload(activity, page, progress);
        assertEquals("Upload failed.", shadowOf(uploadResult(upload)).getMessage().toString());
        assertEquals(1, notUploaded());
        assertEquals(2, server.records().size());
    }

    // ---------------------------------------------------------------- automatic upload

    private static Date hoursAgo(int hours) {
        // The long literal makes the product long, so large hour counts cannot overflow int; 3
        // hours gives now minus 10,800,000 ms.
        return new Date(System.currentTimeMillis() - hours * 3600000L);
    }

    @Test
    public void importWithAutoUploadOnSendsTheRecordsAndItsNotificationOpensTheUploadScreen() throws Exception {
        MainActivity activity = startMain().get();
        UploadServiceFragment page = openUploadPage(activity);
        // Auto upload is switched on and saved, together with the local URL, before any import
        // takes place.
        enterCustomUrl(page, url);
        AppDriver.click(page, R.id.auto_upload);
        leaveSaving(page);
        server.mapMeter("0123456789abcdef", "patient-2");

        // a paired Bluetooth meter with two readings, connected
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("TD-4283");
        // The device is named and set as the only bonded device before the connection looks it up
        // by the same address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Meter model "4283" and the serial the server maps to patient-2, holding two readings
        // from three hours and two hours ago; the other Record fields are passed as they stand.
        BluetoothGlucoseMeter meter = new BluetoothGlucoseMeter("4283", "0123456789abcdef", Arrays.asList(
                new BluetoothGlucoseMeter.Record(hoursAgo(3), 140, 830, 1, 0),
                new BluetoothGlucoseMeter.Record(hoursAgo(2), 101, 830, 2, 0)));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The meter reads what the app writes into the shadow socket and feeds its replies into
        // the socket's input.
        meter.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        AndroidBluetoothConnection connection = ConnectionManager.createAndroidBluetoothConnection(
                new Handler(Looper.getMainLooper()));
        connection.connect(BluetoothUtil.getPairedDevice("00:11:22:33:44:66"));
        // Polls for up to about 5 s, ending early once getState returns 3.
        for (int i = 0; i < 500 && connection.getState() != 3; i++) {
            Thread.sleep(10);
        }

        // the import, as the import screen runs it; its end starts the upload
        serveUploadBinding();
        ImportMeterRecordService importService = Robolectric.setupService(ImportMeterRecordService.class);
        // The service receives the connection and the meter address before startImport, with the
        // upload binding already served.
        importService.setMeterConnection(connection);
        importService.setMeterMACAddress("00:11:22:33:44:66");
        importService.startImport();
        await(() -> UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD);

        assertEquals(2, server.records().size());
        assertEquals("patient-2", server.records().get(0).get("PID"));
        assertEquals("4283", server.records().get(0).get("DeviceType"));
        assertEquals(0, notUploaded());
        // Once the upload has finished, the automatic-upload flag is expected to be cleared again.
        assertFalse(UploadRecordService.sAutoUpload);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result notification is looked up by its fixed id.
        Notification notification = shadowOf(manager).getNotification(78312013);
        assertEquals("Upload successful.", shadowOf(notification).getContentText().toString());

        // the notification opens the upload screen, which closes the finished upload
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UploadActivity.class.getName(), opened.getComponent().getClassName());
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, opened).create().get();
        // Opened on a finished upload, the screen finishes during create, cancels the notification
        // and sends the user back with BACK_FROM_UPLOAD_ACTIVITY.
        assertTrue(upload.isFinishing());
        assertNull(shadowOf(manager).getNotification(78312013));
        assertTrue(shadowOf(upload).getNextStartedActivity().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));
    }

    // ---------------------------------------------------------------- registration

    /** The upload page pointed at the stand-in site, then its register button. */
    private RegisterFragment openRegisterPage(MainActivity activity) {
        UploadServiceFragment page = openUploadPage(activity);
        enterCustomUrl(page, url);
        AppDriver.click(page, R.id.btn_register);
        return (RegisterFragment) AppDriver.page(activity);
    }

    /** The messages of every alert shown so far. */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<String>();
        // Goes through every dialog shown in this test, in order, and skips those that are not
        // alerts, such as the site wheel.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        return messages;
    }

    @Test
    public void registerAddsTheMeterToTheAccountThenLinksTheCaregiver() throws Exception {
        MainActivity activity = startMain().get();
        RegisterFragment page = openRegisterPage(activity);
        text(page, R.id.et_username).setText("bob");
        text(page, R.id.et_password).setText("secret");
        text(page, R.id.et_meter).setText("4277000000000022");
        AppDriver.click(page, R.id.btn_register);
        // Waits for the second message, since registration and caregiver linking follow one
        // another.
        await(() -> shownMessages().contains("Your caregiver is linked to your account."));

        // Exactly these two alerts in this order, so no error or extra alert was shown before
        // them.
        assertEquals(Arrays.asList("The meter is registered to your account.",
                "Your caregiver is linked to your account."), shownMessages());
        assertEquals("bob", server.meterAccounts().get("4277000000000022"));
        // The caregiver entry is a single two-line string and is compared whole.
        assertEquals(Collections.singleton("Caregiver01\niFORAbob"), server.caregivers());
        // A successful registration stores the account name and the meter serial.
        assertEquals("bob", pref("USERNAME", ""));
        assertEquals("4277000000000022", pref("METER", ""));
    }

    @Test
    public void registerTakesTheMeterOfTheLastImportShownOnThePage() throws Exception {
        Records.meterReadings("4277000000000044", 120);
        SharePreferencesUtils.setValueToSharedPreferences(app, "USERNAME", "erin");
        SharePreferencesUtils.setValueToSharedPreferences(app, "PASSWORD", "pw-erin");
        MainActivity activity = startMain().get();
        RegisterFragment page = openRegisterPage(activity);
        // The serial from the last import fills et_meter, and the stored USERNAME and PASSWORD are
        // registered without any typing.
        assertEquals("4277000000000044", text(page, R.id.et_meter).getText().toString());
        AppDriver.click(page, R.id.btn_register);
        await(() -> shownMessages().contains("The meter is registered to your account."));
        assertEquals("erin", server.meterAccounts().get("4277000000000044"));
    }

    @Test
    public void newAccountIsCreatedAtTheSiteAndFillsTheRegisterPage() throws Exception {
        MainActivity activity = startMain().get();
        RegisterFragment register = openRegisterPage(activity);
        AppDriver.click(register, R.id.tv_new);
        NewAccountFragment page = (NewAccountFragment) AppDriver.page(activity);
        text(page, R.id.et_username).setText("carol");
        text(page, R.id.et_password).setText("pw-carol");
        text(page, R.id.et_email).setText("carol@example.com");
        AppDriver.click(page, R.id.btn_create);
        await(() -> shownMessages().contains("Your account has been created."));

        // The site holds just this account, and its name and password are carried back into the
        // register page.
        assertEquals(Collections.singleton("carol"), server.accounts());
        RegisterFragment back = (RegisterFragment) AppDriver.page(activity);
        assertEquals("carol", text(back, R.id.et_username).getText().toString());
        assertEquals("pw-carol", text(back, R.id.et_password).getText().toString());
    }

    @Test
    public void rebuildingTheScreenOnANewAccountGoesBackToTheUploadPageWhereRegisteringWorks() throws Exception {
        MainActivity activity = startMain().get();
        AppDriver.click(openRegisterPage(activity), R.id.tv_new);
        // Recreated from the new-account page, the activity lands on the upload page; registering
        // from there must still reach the server, and the message confirms it.
        activity = AppDriver.recreate(activity);
        assertTrue(AppDriver.page(activity) instanceof UploadServiceFragment);

        AppDriver.click(AppDriver.page(activity), R.id.btn_register);
        RegisterFragment page = (RegisterFragment) AppDriver.page(activity);
        text(page, R.id.et_username).setText("bob");
        text(page, R.id.et_password).setText("secret");
        text(page, R.id.et_meter).setText("4277000000000022");
        AppDriver.click(page, R.id.btn_register);
        await(() -> shownMessages().contains("The meter is registered to your account."));
    }

    @Test
    public void registerFormRefusesAnEmptyAccountAndAnAllZeroMeterSerial() {
        MainActivity activity = startMain().get();
        RegisterFragment page = openRegisterPage(activity);
        text(page, R.id.et_username).setText("");
        text(page, R.id.et_password).setText("secret");
        text(page, R.id.et_meter).setText("4277000000000033");
        AppDriver.click(page, R.id.btn_register);
        // The empty account name is refused before anything is sent.
        assertEquals("Please fill in every field.", latestMessage());

        text(page, R.id.et_username).setText("dave");
        // An all-zero serial of the right length gets past the empty-field check but fails the
        // serial check; the server receives no registration in either case.
        text(page, R.id.et_meter).setText("0000000000000000");
        AppDriver.click(page, R.id.btn_register);
        assertEquals("The meter serial number is not valid.", latestMessage());
        assertTrue(server.meterAccounts().isEmpty());
    }
}
