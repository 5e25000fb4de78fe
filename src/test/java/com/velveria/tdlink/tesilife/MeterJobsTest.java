/*
 * Runs the app's meter jobs end to end under Robolectric: pairing and picking a meter, manual and
 * monitor-started RFCOMM imports, a BLE import, an NFC tag import and writing NFC meter settings
 * to a tag. setUp grants the Bluetooth permissions, enables the adapter and the LE and NFC
 * features, clears stored records, meter profiles and the import service's statics, and starts
 * MainActivity. It then builds the monitor service from the intent MainActivity started and
 * registers binders so the app's bindService calls reach both services. Each test wires a
 * BluetoothGlucoseMeter or a Td4206Tag to a socket, GATT link or tag, drives the UI, and uses
 * await() to idle the main looper while background threads run. It then checks the rows stored,
 * the Data tab and the intent that takes MainActivity back.
 */
package com.velveria.tdlink.tesilife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.dao.MeterProfileDao;
import com.velveria.tdlink.tesilife.fragment.SettingFragment;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.device.BluetoothGlucoseMeter;
import stubs.device.Td4206Tag;

/**
 * The meter jobs run from MainActivity against the device stand-ins: pairing, manual and
 * automatic Bluetooth import, NFC import and the NFC meter settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterJobsTest {

    /**
     * Address of the meter in the RFCOMM tests; the import intent must carry it back as
     * METER_MAC_ADDRESS.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private BluetoothAdapter adapter;
    private MainActivity main;
    /**
     * The monitor instance built in setUp; serverSocket() reads its connection through reflection.
     */
    private MonitorMeterConnectionService monitor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity is started further down, so the app's Bluetooth calls see
        // the permissions from its first resume.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // LE and NFC are reported present so the app offers its BLE and NFC paths; the NFC
        // hardware flag is set on the shadow as well.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // the database and the import's statics outlive a test
        SQLiteDatabase db = DbHelper.getDbHelper(app).openDb();
        new MedicalRecordDao(db).deleteAllRecord(false);
        new MeterProfileDao(db, false).deleteAll(false);
        // The import service keeps its last state, message and bound flag in statics; zeroing them
        // lets a test's wait on sLastState see only its own import.
        ImportMeterRecordService.sLastState = 0;
        ImportMeterRecordService.sLastMessage = "";
        ImportMeterRecordService.sBound = false;
        // Kept at 0 so opening the settings tab shows no pairing help; the BLE pairing test sets
        // it to 1 itself.
        SettingFragment.needShowHelp = 0;
        // The import service gives the main thread 200 ms to take its last state; Robolectric's
        // first plural lookup alone loads ICU for longer, so it is done before.
        app.getResources().getQuantityString(R.plurals.importing, 2, 2);
        main = AppDriver.start();
        // MainActivity starts the monitor in onResume; the services run as the system would run them
        Intent monitorIntent = shadowOf(app).getNextStartedService();
        // The first started service must be the monitor; any other service started first fails the
        // test here.
        assertEquals(MonitorMeterConnectionService.class.getName(), monitorIntent.getComponent().getClassName());
        // The service is created and given a start command with flags 0 and start id 1, as the
        // system would do for the intent MainActivity sent.
        monitor = Robolectric.buildService(MonitorMeterConnectionService.class, monitorIntent).create().startCommand(0, 1).get();
        // as on Android, an unbind tells its connection nothing
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The binder comes from this same monitor, so any bindService the app makes reaches the
        // instance the test inspects.
        bindable(MonitorMeterConnectionService.class, monitor.onBind(monitorIntent));
        // The import service is created on its own and only its binder is registered, for the
        // screens and activities that bind it.
        bindable(ImportMeterRecordService.class, Robolectric.setupService(ImportMeterRecordService.class).onBind(null));
        // The condition checks the connection before calling serverSocket(), which would
        // dereference a null connection. The wait ends once the connection reports state 1 and its
        // accept thread has opened the server socket that a later test dials.
        await(() -> monitor.getMeterConnection() != null && monitor.getMeterConnection().getState() == 1
                && serverSocket() != null);
    }

    /** The RFCOMM server socket the monitor's connection listens on. */
    private BluetoothServerSocket serverSocket() {
        // Reads the connection's mAcceptThread, then that thread's mServerSocket; the result is
        // null until the accept thread has created the socket.
        return (BluetoothServerSocket) field(field(monitor.getMeterConnection(), "mAcceptThread"), "mServerSocket");
    }

    /**
     * Tells Robolectric that a bindService for an intent equal to new Intent(app, service)
     * connects to this component and binder.
     */
    private void bindable(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /**
     * Polls up to 1500 times, idling the main looper and sleeping 10 ms each time, so it gives up
     * after roughly 15 s plus idle time. The idle is needed because background threads post their
     * results to the main looper, which only runs when idled. The final assert re-checks the
     * condition and fails the test if it still does not hold.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            AppDriver.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next activity started (by any context) that is of this class; others are passed over. */
    private Intent awaitStarted(Class<?> activity) {
        // A one-element array, because the lambda cannot assign a local variable of the enclosing
        // method.
        final Intent[] found = new Intent[1];
        await(() -> {
            // Drains the queue of started activities until a match is found. Intents for other
            // classes are consumed and lost, while those after the match stay queued for the next
            // call.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Example: called at 14:37:52.123 with 2, it returns 12:37:00.000 on the same day; at 01:10 it
     * rolls back to the previous day.
     */
    private static Date hoursAgo(int hours) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -hours);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private BluetoothDevice bonded(String mac, String name) {
        // The device is only named here; it counts as paired once it is passed to
        // setBondedDevices.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The stand-in meter at the far end of the next RFCOMM link the phone opens. */
    private BluetoothGlucoseMeter meterOnNextLink(BluetoothDevice device, List<BluetoothGlucoseMeter.Record> records)
            throws Exception {
        BluetoothGlucoseMeter meter = new BluetoothGlucoseMeter("4283", "0123456789abcdef", records);
        // The shadow state is reset before the socket is created, so the socket made next is the
        // one the phone's next RFCOMM connect gets.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The meter reads what the phone writes from the socket's output sink and answers through
        // the input feeder the phone reads.
        meter.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return meter;
    }

    /** The records in the database as "type:value", oldest first. */
    private static List<String> storedRecords() {
        List<String> rows = new ArrayList<String>();
        Cursor c = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb()
                .rawQuery("SELECT m_type, value_1 FROM medical_record ORDER BY m_datetime", null);
        while (c.moveToNext()) {
            // value_1 is read as a double and a trailing ".0" is cut, so 120.0 becomes "120" while
            // 5.2 stays "5.2"; m_type is printed as an integer.
            rows.add(c.getInt(0) + ":" + String.valueOf(c.getDouble(1)).replaceAll("\\.0$", ""));
        }
        c.close();
        return rows;
    }

    /**
     * Runs the import screen opened by this intent to its end and takes MainActivity back; returns
     * the last message the screen showed.
     */
    private String runImport(Intent importIntent) {
        return runImport(importIntent, null);
    }

    /** The same, with what the user does meanwhile on the screen shown. */
    private String runImport(Intent importIntent, Consumer<ActivityController<ImportActivity>> meanwhile) {
        // setup() runs create, start and resume, so the screen is live and can bind the import
        // service before the wait below.
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class, importIntent).setup();
        // Runs after the screen is up and before the wait, so the NFC test can deliver its tag
        // touch while the import is waiting for it.
        if (meanwhile != null) {
            meanwhile.accept(screen);
        }
        Intent back = awaitStarted(MainActivity.class);
        // The intent back must be flagged as a return from import and carry the finished state;
        // any other final state fails here.
        assertTrue(back.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
        assertEquals(ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT, back.getIntExtra("IMPORT_LAST_STATE", 0));
        assertTrue(screen.get().isFinishing());
        // The message is read before the screen is destroyed, while its view still holds the last
        // text shown.
        String message = ((TextView) screen.get().findViewById(R.id.process_description)).getText().toString();
        screen.pause().stop().destroy();
        // The return intent is handed to the same MainActivity instance the test started, then
        // idled so its handling has run.
        main.onNewIntent(back);
        AppDriver.idle();
        return message;
    }

    /** The values the Data tab lists, newest first (its blank filler rows left out). */
    private List<String> dataTabValues() {
        ListView rows = (ListView) AppDriver.openTab(main, "TAB_DATA").getView().findViewById(R.id.lv_record);
        List<String> values = new ArrayList<String>();
        // Each adapter position is rendered through a fresh getView; rows whose value text is
        // empty are filler and are skipped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String value = ((TextView) row.findViewById(R.id.tv_value)).getText().toString();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    @Test
    public void manualImportSetsTheClockAndReadsOnlyNewRecords() throws Exception {
        BluetoothDevice meterDevice = bonded(MAC, "TD-4283");
        // A second named device is bonded alongside the meter, so the import must offer a list to
        // choose from rather than take a meter at once.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
                bonded("00:11:22:33:44:66", "TD-4206 kitchen"), meterDevice)));
        // The middle record, built with 0 and 7 where the others have 830 and 1 or 2, is later
        // stored under type 92 and is not listed on the Data tab.
        List<BluetoothGlucoseMeter.Record> records = new ArrayList<BluetoothGlucoseMeter.Record>(Arrays.asList(
                new BluetoothGlucoseMeter.Record(hoursAgo(30), 120, 830, 1, 0),
                new BluetoothGlucoseMeter.Record(hoursAgo(20), 15, 0, 0, 7),
                new BluetoothGlucoseMeter.Record(hoursAgo(10), 95, 830, 2, 0)));
        BluetoothGlucoseMeter meter = meterOnNextLink(meterDevice, records);

        // With Bluetooth off the import asks to turn it on; refused, nothing more happens.
        shadowOf(adapter).setEnabled(false);
        Fragment setting = AppDriver.openTab(main, "TAB_SETTING");
        // Two passes: the first refuses the enable request and nothing follows; the second
        // accepts, and the meter list appears.
        for (int answer : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
            AppDriver.click(setting, R.id.btn_import);
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
            // No dialog is shown until the enable request has been answered.
            assertNull(ShadowDialog.getLatestDialog());
            // The adapter's state is set to match the answer before the result is delivered, as
            // the system's own dialog would leave it.
            shadowOf(adapter).setEnabled(answer == Activity.RESULT_OK);
            shadowOf(main).receiveResult(request, answer, null);
            // The static flag is cleared after each answer, whether refused or accepted.
            assertFalse(MainActivity.sCallFromManualImportEnabledBtRequest);
        }
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lv_content) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView meters = (ListView) list.findViewById(R.id.lv_content);
        // Two rows, one per bonded device.
        assertEquals(2, meters.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = meters.getAdapter().getView(i, null, meters);
            // The meter's row is found by the name given to it in bonded(), whatever position the
            // list puts it at.
            if (((TextView) row.findViewById(R.id.ctv_item)).getText().toString().equals("TD-4283")) {
                meters.performItemClick(row, i, i);
            }
        }
        Intent importIntent = awaitStarted(ImportActivity.class);
        assertEquals(MAC, importIntent.getStringExtra("METER_MAC_ADDRESS"));

        // A minute of slack, so a clock the import sets within that margin still counts as new.
        Date before = new Date(System.currentTimeMillis() - 60000);
        assertEquals(app.getString(R.string.import_successful), runImport(importIntent));
        assertNotNull(meter.getClock());
        assertTrue(meter.getClock().after(before));
        assertEquals(Arrays.asList("1:120", "92:15", "1:95"), storedRecords());
        // The Data tab lists newest first, and the record stored under type 92 is not among them.
        assertEquals(Arrays.asList("95", "120"), dataTabValues());

        // the meter measures once more; the next import takes only that record
        records.add(new BluetoothGlucoseMeter.Record(hoursAgo(2), 140, 830, 1, 0));
        // A fresh meter is put on the next link with the same list, now four records long; the
        // returned meter is not needed.
        meterOnNextLink(meterDevice, records);
        assertEquals(app.getString(R.string.import_successful), runImport(importIntent));
        // Only the new record is added, and the three earlier ones are not stored a second time.
        assertEquals(Arrays.asList("1:120", "92:15", "1:95", "1:140"), storedRecords());
        assertEquals(Arrays.asList("140", "95", "120"), dataTabValues());
        // each import's thread ended with it
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("ImportMeterRecordService$ImportThread")));
    }

    @Test
    public void manualImportTakesTheOnePairedMeterPassingOverOtherAndNamelessDevices() throws Exception {
        BluetoothDevice meterDevice = bonded(MAC, "TD-4283");
        // Besides the meter, a headset and a device that has no name are bonded.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
                bonded("00:11:22:33:44:77", "Car Headset"), adapter.getRemoteDevice("00:11:22:33:44:88"),
                meterDevice)));
        AppDriver.click(AppDriver.openTab(main, "TAB_SETTING"), R.id.btn_import);
        // the one meter among them is taken at once, without a list to choose from
        Intent importIntent = awaitStarted(ImportActivity.class);
        // The meter's address is taken from the bonded set; the other two devices are never
        // offered.
        assertEquals(MAC, importIntent.getStringExtra("METER_MAC_ADDRESS"));
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws, wrapped in RuntimeException; a null owner throws NullPointerException.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void meterConnectingWhileTheAppListensIsImportedUnderANotification() throws Exception {
        BluetoothDevice meterDevice = bonded(MAC, "TD-4283");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(meterDevice)));
        // The Data tab is open, so this tab is the one showing when the meter dials in.
        AppDriver.openTab(main, "TAB_DATA");

        // the meter dials the phone's listening RFCOMM server socket
        BluetoothSocket link = shadowOf(serverSocket()).deviceConnected(meterDevice);
        // The meter talks over the socket the server side accepted, reading the phone's writes and
        // feeding its answers back.
        new BluetoothGlucoseMeter("4283", "0123456789abcdef", Arrays.asList(
                new BluetoothGlucoseMeter.Record(hoursAgo(5), 101, 830, 1, 0),
                new BluetoothGlucoseMeter.Record(hoursAgo(3), 180, 0, 0, 12)))
                .start(shadowOf(link).getOutputStreamSink(), shadowOf(link).getInputStreamFeeder());

        Intent importIntent = awaitStarted(ImportActivity.class);
        // The flag marks an import that the monitor started after the meter connected, rather than
        // a manual one.
        assertTrue(importIntent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        assertEquals(MAC, importIntent.getStringExtra("METER_MAC_ADDRESS"));
        // the user leaves the import screen; the import goes on under its notification
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class, importIntent).setup();
        // The screen is paused and stopped but not destroyed, so the import carries on with its
        // screen in the background.
        screen.pause().stop();
        // The service's static last state is the only sign here that the import has ended.
        await(() -> ImportMeterRecordService.sLastState == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id the import posts its notification under; its text must be the success message.
        Notification notification = shadowOf(notifications).getNotification(13872013);
        assertEquals(app.getString(R.string.import_successful), shadowOf(notification).getContentText());
        // The second reading is stored under type 95 and, as the last check shows, is not listed
        // on the Data tab.
        assertEquals(Arrays.asList("1:101", "95:180"), storedRecords());

        // a touch on it opens the import screen, which clears it and takes MainActivity back
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent saved in the notification's PendingIntent is the one a touch opens;
        // creating the screen with it is enough to clear the notification.
        Robolectric.buildActivity(ImportActivity.class, opened[opened.length - 1]).create();
        assertEquals(0, shadowOf(notifications).size());
        Intent back = awaitStarted(MainActivity.class);
        main.onNewIntent(back);
        AppDriver.idle();
        assertEquals(Arrays.asList("101"), dataTabValues());
    }

    /**
     * The stand-in meter's BLE link: its command line as one GATT characteristic that takes the
     * phone's writes and notifies the meter's answers. Once its notifications are switched on the
     * meter notifies that it is ready. Android calls a GATT client back on a thread of its own; a
     * dropped link is told on one.
     */
    private static class BleLink extends BluetoothGattCallback
            implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        /**
         * The meter served over this link; the BLE test reads its clock after the import.
         */
        private final BluetoothGlucoseMeter meter;
        /**
         * Random UUIDs for the service and characteristic, so the app is expected to find them by
         * their properties rather than by fixed ids.
         */
        private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final BluetoothGattCharacteristic line = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * Carries what the phone writes to the characteristic into the meter's input through a
         * pipe.
         */
        private final PipedOutputStream toMeter = new PipedOutputStream();
        /**
         * Written in onNewGattConnection and read by the test thread's await, so it is volatile
         * for visibility across threads.
         */
        private volatile BluetoothGatt gatt;
        /**
         * The app's own GATT callback, which this link replaces on the shadow and forwards to.
         */
        private BluetoothGattCallback phone;

        BleLink(BluetoothGlucoseMeter meter) {
            this.meter = meter;
            // The standard client characteristic configuration descriptor, which a client writes
            // to switch notifications on; that write reaches onDescriptorWrite below.
            line.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(line);
        }

        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            // Takes the app's callback before installing this object in its place, so every shadow
            // callback passes through here before the app sees it.
            phone = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).addDiscoverableService(service);
            try {
                // The meter reads the phone's writes from the pipe. Each write the meter makes
                // reaches the app as a characteristic change carrying exactly those bytes.
                meter.start(new PipedInputStream(toMeter), new OutputStream() {
                    @Override
                    public void write(int b) {
                        // Single-byte writes go through the array form, so every meter write
                        // becomes a notification.
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        // copyOfRange hands the app its own array holding just the bytes written.
                        phone.onCharacteristicChanged(gatt, line, Arrays.copyOfRange(b, off, off + len));
                    }
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Assigned last, so once the test sees gatt set, the app callback and the meter are
            // both ready.
            this.gatt = gatt;
        }

        void up() {
            // Reports the link as connected with GATT_SUCCESS; the test calls this only after
            // await has seen gatt set.
            phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
            // After forwarding the descriptor write, sends a notification with zero bytes, which
            // is the readiness signal.
            phone.onCharacteristicChanged(gatt, line, new byte[0]);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                // The app's written value goes on to the meter; flushing wakes the pipe's reader.
                toMeter.write(characteristic.getValue());
                toMeter.flush();
            } catch (IOException e) {
                // the meter is off
            }
        }
    }

    @Test
    public void meterKeptInThePairingListIsFoundByTheMonitorAndImportedOverBle() throws Exception {
        // Only a headset is bonded; both meters are found by scanning, not by pairing.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
                bonded("00:11:22:33:44:77", "Headset"))));
        BluetoothDevice bleMeter = bonded("00:11:22:33:44:88", "TD-4283 BLE");
        BluetoothDevice otherMeter = bonded("00:11:22:33:44:66", "TD-4206");

        // first start: the pairing help over the meter list; closing it starts the search
        SettingFragment.needShowHelp = 1;
        AppDriver.openTab(main, "TAB_SETTING");
        // During the first-start help the pairing dialog sits in the activity's fragment manager;
        // opened later from Settings it is in the page's child fragment manager.
        DialogFragment pairing = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        // A tap on the help dialog's root closes it, and the meter search starts.
        AppDriver.click((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"),
                R.id.help_root);
        // Every registered LE scan callback is given both meters, the BLE meter first.
        for (BluetoothAdapter.LeScanCallback found : shadowOf(adapter).getLeScanCallbacks()) {
            found.onLeScan(bleMeter, -60, new byte[0]);
            found.onLeScan(otherMeter, -80, new byte[0]);
        }
        AppDriver.idle();
        // the meters the search found; a tap keeps one, a second tap drops it
        ListView meters = (ListView) pairing.getView().findViewById(R.id.lv_background);
        assertEquals(2, meters.getAdapter().getCount());
        // Taps index 1, then 0, then 1 again. Index 1 is toggled twice and dropped, so only the
        // BLE meter at index 0 is kept, in slot 0, and no slot 1 key is written.
        meters.performItemClick(null, 1, 1);
        meters.performItemClick(null, 0, 0);
        meters.performItemClick(null, 1, 1);
        assertEquals("00:11:22:33:44:88", SharePreferencesUtils.getValueFromSharedPreferences(app, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals("TD-4283 BLE", SharePreferencesUtils.getValueFromSharedPreferences(app, "BLE_PAIRED_METER_NAME_0", ""));
        assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(app, "BLE_PAIRED_METER_ADDR_1"));
        pairing.dismiss();
        AppDriver.idle();
        // Settings -> meter pairing lists the kept meter checked
        Fragment setting = AppDriver.page(main);
        AppDriver.click(setting, R.id.btn_ble);
        pairing = (DialogFragment) setting.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        meters = (ListView) pairing.getView().findViewById(R.id.lv_background);
        // Only the kept meter is listed, checked, as its name, two spaces and its address.
        assertEquals(1, meters.getAdapter().getCount());
        assertTrue(meters.isItemChecked(0));
        assertEquals("TD-4283 BLE  00:11:22:33:44:88", meters.getAdapter().getItem(0));
        pairing.dismiss();
        AppDriver.idle();

        // the running monitor reads the kept meters and its BLE search finds the kept one
        Intent reread = shadowOf(app).getNextStartedService();
        // Dismissing the pairing dialog starts the monitor again so it rereads the kept meters;
        // the command is delivered by hand with start id 2.
        assertEquals(MonitorMeterConnectionService.class.getName(), reread.getComponent().getClassName());
        monitor.onStartCommand(reread, 0, 2);
        // The monitor's search must leave exactly one scan callback registered, which
        // getSingleLeScanCallback then returns.
        await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        BleLink link = new BleLink(new BluetoothGlucoseMeter("4283", "0123456789abcdef", Arrays.asList(
                new BluetoothGlucoseMeter.Record(hoursAgo(4), 133, 830, 2, 0))));
        // Makes the app's connectGatt to the BLE meter reach this link.
        shadowOf(bleMeter).setGattConnectionInterceptor(link);
        BluetoothAdapter.LeScanCallback search = shadowOf(adapter).getSingleLeScanCallback();
        // The other meter is reported first; only the kept one is expected to lead to a GATT
        // connection.
        search.onLeScan(otherMeter, -70, new byte[0]);
        search.onLeScan(bleMeter, -60, new byte[0]);
        await(() -> link.gatt != null);
        link.up();

        Intent importIntent = awaitStarted(ImportActivity.class);
        // The import intent is marked as BLE and carries the kept meter's address.
        assertTrue(importIntent.getBooleanExtra("BLE_MODE", false));
        assertEquals("00:11:22:33:44:88", importIntent.getStringExtra("METER_MAC_ADDRESS"));
        Date before = new Date(System.currentTimeMillis() - 60000);
        assertEquals(app.getString(R.string.import_successful), runImport(importIntent));
        assertTrue(link.meter.getClock().after(before));
        assertEquals(Arrays.asList("1:133"), storedRecords());
    }

    /**
     * Used both as the tag's id and as the EXTRA_ID of every touch intent.
     */
    private static final byte[] TAG_UID = {(byte) 0xE0, 2, 0x26, 1, 2, 3, 4, 5};

    private NfcAdapter nfcOn() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        return nfc;
    }

    /** The intent the phone's NFC service sends the activity that holds the foreground dispatch. */
    private static Intent touched(Td4206Tag tag) {
        // A tech-discovered intent with the tag and its id, delivered by the caller through
        // onNewIntent to whichever activity handles the touch.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag())
                .putExtra(NfcAdapter.EXTRA_ID, TAG_UID);
    }

    @Test
    public void nfcImportReadsTheTagMemoryIntoRecordsWithBluetoothOff() throws Exception {
        NfcAdapter nfc = nfcOn();
        // Bluetooth is off for the whole test, so the import can only come from the tag.
        shadowOf(adapter).setEnabled(false);
        Date[] times = {hoursAgo(9), hoursAgo(6), hoursAgo(1)};
        // Three readings with values 110, 52 and 142 at the three times; the second comes out as
        // 5.2 stored under type 94.
        Td4206Tag meterTag = new Td4206Tag(TAG_UID, Td4206Tag.resultFile(new int[] {20, 24, 12, 1, 0, 0, 4, 2}, 4206,
                new int[][] {{110, 831, 1, 0}, {52, 0, 0, 11}, {142, 831, 2, 0}}, times));

        AppDriver.click(AppDriver.openTab(main, "TAB_SETTING"), R.id.btn_nfc_import);
        Intent importIntent = awaitStarted(ImportActivity.class);
        // NFC_MODE 1 is the import mode; the settings test expects 2 for a write.
        assertEquals(1, importIntent.getIntExtra("NFC_MODE", 0));
        String shown = runImport(importIntent, screen -> {
            // The touch is delivered only once the import screen holds the NFC foreground
            // dispatch, as the system would deliver it.
            await(() -> shadowOf(nfc).getEnabledActivity() == screen.get());
            screen.newIntent(touched(meterTag));
        });
        assertEquals(app.getString(R.string.import_successful), shown);
        assertEquals(Arrays.asList("1:110", "94:5.2", "1:142"), storedRecords());
        assertEquals(Arrays.asList("142", "110"), dataTabValues());
    }

    /** Sets an alarm switch on and picks its time in the time picker it opens. */
    private static void alarm(Fragment page, int switchId, int hour, int minute) {
        ((CompoundButton) page.getView().findViewById(switchId)).setChecked(true);
        // Checking the switch must have opened a TimePickerDialog; any other latest dialog fails
        // the cast.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Confirming the picker stores the time; the idle lets the page's handler run first.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void nfcMeterSettingsAreKeptAndWrittenToTheTouchedTagOfAPhoneWithoutBluetooth() throws Exception {
        nfcOn();
        // the monitor as it runs on a phone without Bluetooth: it has no meter connection
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A second monitor, built after Bluetooth is marked unsupported, replaces the setUp
        // monitor's binder for any later bind.
        bindable(MonitorMeterConnectionService.class, Robolectric.buildService(MonitorMeterConnectionService.class)
                .create().startCommand(0, 1).get().onBind(null));
        AppDriver.click(AppDriver.openTab(main, "TAB_SETTING"), R.id.btn_nfc_setting);
        Fragment page = AppDriver.page(main);
        AppDriver.click(page, R.id.rb_unit2);
        alarm(page, R.id.sw_clock1, 7, 30);
        alarm(page, R.id.sw_clock3, 21, 5);
        // Choosing the second unit stores "1".
        assertEquals("1", SharePreferencesUtils.getValueFromSharedPreferences(app, "GLUCOSE_UNIT", ""));
        assertEquals("07:30", SharePreferencesUtils.getValueFromSharedPreferences(app, "CLOCK1", ""));
        // Times are kept zero-padded as "HH:mm", so 21 and 5 become "21:05".
        assertEquals("21:05", SharePreferencesUtils.getValueFromSharedPreferences(app, "CLOCK3", ""));
        assertEquals("00:00", SharePreferencesUtils.getValueFromSharedPreferences(app, "CLOCK2", "00:00"));

        // the meter's tag is touched while the page is shown
        Td4206Tag meterTag = new Td4206Tag(TAG_UID, new byte[2048]);
        // The touch is handed to MainActivity while the NFC settings page is shown, which turns it
        // into a write job.
        main.onNewIntent(touched(meterTag));
        Intent writeIntent = awaitStarted(ImportActivity.class);
        assertEquals(2, writeIntent.getIntExtra("NFC_MODE", 0));
        byte[] payload = writeIntent.getByteArrayExtra("NFC_PAYLOAD");
        Calendar now = Calendar.getInstance();
        // Byte 5 holds the current year minus 2000.
        assertEquals(now.get(Calendar.YEAR) - 2000, payload[5]);
        // The low bit of byte 10 is set after the second unit was chosen.
        assertEquals(1, payload[10] & 1);
        assertEquals((byte) 0xA0, payload[14]);
        // Bytes 16 to 21 hold three hour and minute pairs in alarm order; the second alarm was
        // never set, and its pair holds 0x0A twice.
        assertArrayEquals(new byte[] {7, 30, 0x0A, 0x0A, 21, 5}, Arrays.copyOfRange(payload, 16, 22));

        assertEquals(app.getString(R.string.nfc_write_finish), runImport(writeIntent));
        // The tag's first 48 bytes must equal the payload, which only passes if the payload is
        // exactly 48 bytes long.
        assertArrayEquals(payload, Arrays.copyOf(meterTag.memory(), 48));
    }

    @Test
    public void meterAnsweringAnotherCommandEndsTheImportWithTheScreensMessage() throws Exception {
        BluetoothDevice device = bonded(MAC, "TD-4283");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(device)));
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Reads the phone's first 8-byte command, then answers with a reply to a different
        // command.
        Thread wrongMeter = new Thread(() -> {
            try {
                InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
                fromPhone.read(new byte[8]);
                byte[] reply = {0x51, (byte) 0x99, 0, 0, 0, 0, (byte) 0xA5, 0};
                // The last byte is the sum of the first seven, wrapped to a byte by +=: 0x51 +
                // 0x99 + 0xA5 = 0x18F, which is stored as 0x8F.
                for (int i = 0; i < 7; i++) {
                    reply[7] += reply[i];
                }
                shadowOf(socket).getInputStreamFeeder().write(reply);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        wrongMeter.start();

        // Calls the manual import with the address directly, skipping the meter list.
        main.OnManualImportClicked(MAC);
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class,
                awaitStarted(ImportActivity.class)).setup();
        Fragment importPage = screen.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        // The failure alert is a child of the import page's fragment, found under its own tag once
        // the import gives up.
        await(() -> importPage.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null);
        AlertDialog alert = (AlertDialog) ((DialogFragment) importPage.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_ALERT_DIALOG")).getDialog();
        assertEquals(app.getString(R.string.import_failed_confirm_bluetooth_turned_on),
                shadowOf(alert).getMessage().toString());
        // Confirming the alert ends the screen, which sends the return intent to MainActivity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = awaitStarted(MainActivity.class);
        // The return intent carries the timeout state rather than the finished state, and nothing
        // was stored.
        assertEquals(ImportMeterRecordService.MESSAGE_STATE_COMMUICATION_TIMEOUT, back.getIntExtra("IMPORT_LAST_STATE", 0));
        assertTrue(storedRecords().isEmpty());
    }
}
