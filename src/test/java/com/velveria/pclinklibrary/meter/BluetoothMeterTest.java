/*
 * Runs one Bluetooth glucose meter session end to end under Robolectric. A paired device is faked
 * on the shadow adapter, and a scripted meter is wired to the shadow RFCOMM socket's streams. The
 * library then connects, detects the meter model, sets the meter's clock and reads back three
 * stored records. State changes posted to a main-looper handler are checked only after the looper
 * is idled, because posted messages do not run before then. The session ends by switching the
 * meter off and waiting for the connection to drop.
 */
package com.velveria.pclinklibrary.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import stubs.device.BluetoothGlucoseMeter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterTest {

    /**
     * clear() zeroes the seconds and milliseconds, so timestamps read back from the meter compare
     * equal under assertEquals.
     */
    private static Date at(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.NOVEMBER, day, hour, minute);
        return cal.getTime();
    }

    @Test
    public void meterOnAConnectionIsFoundAndReadNewestFirst() throws Exception {
        // The runtime permission is granted before the adapter is touched, so the library's
        // Bluetooth calls that require it are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("TD-4283");
        // getPairedDevice looks the meter up by address among the bonded devices, so the device
        // must be in this set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // Records are listed oldest first. The assertions show that a fourth argument of 1 comes
        // back as AC, 2 comes back as PC, and a last argument of 7 comes back as a ketone record.
        BluetoothGlucoseMeter meter = new BluetoothGlucoseMeter("4283", "0123456789abcdef", Arrays.asList(
                new BluetoothGlucoseMeter.Record(at(1, 7, 30), 120, 830, 1, 0),
                new BluetoothGlucoseMeter.Record(at(2, 12, 5), 15, 0, 0, 7),
                new BluetoothGlucoseMeter.Record(at(3, 19, 45), 95, 830, 2, 0)));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The meter reads what the library writes to the socket's output sink and answers through
        // its input feeder.
        meter.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        final List<Integer> states = new ArrayList<Integer>();
        // The handler posts to the main looper, which the test thread does not run, so states
        // stays empty until the looper is idled below.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AndroidBluetoothConnection.MESSAGE_STATE_CHANGE) {
                    states.add(msg.arg1);
                }
            }
        };
        AndroidBluetoothConnection connection = ConnectionManager.createAndroidBluetoothConnection(handler);
        connection.connect(BluetoothUtil.getPairedDevice("00:11:22:33:44:55"));
        // Connecting happens off the test thread. This loop polls for up to about five seconds
        // (500 × 10 ms) until the state is 3, the value the test then treats as connected.
        for (int i = 0; i < 500 && connection.getState() != 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, connection.getState());
        assertEquals("TD-4283", connection.getConnectedDeviceName());

        AbstractMeter found = MeterManager.detectConnectedMeter(connection);
        assertTrue(found instanceof GeneralBgmMeter);
        Date now = at(4, 9, 0);
        // Reading the scripted meter's own clock proves the set command crossed the link.
        found.setSystemClock(now);
        assertEquals(now, meter.getClock());
        assertEquals("4283", found.getDeviceModel().getProjectCode());
        assertEquals("0123456789abcdef", found.getSerialNumberRecord().getSerialNumber());
        // Three records are stored, so the valid indices run from 0 to 2.
        assertEquals(3, found.getStorageNumberAndNewestIndex(User.User1).getStorageNumber());

        // Index 0 returns the newest record: the one taken on day 3, which is last in the list
        // above.
        BloodGlucoseRecord newest = (BloodGlucoseRecord) found.getStorageDataRecord(0, User.User1);
        assertEquals(95, newest.getGlucoseValue());
        assertEquals(BloodGlucoseType.PC, newest.getType());
        assertEquals(830, newest.getCodeNo());
        assertEquals(at(3, 19, 45), newest.getMeasureTime());
        // Index 1 is the middle record, whose last argument of 7 makes it a ketone reading of 15.
        KTRecord ketone = (KTRecord) found.getStorageDataRecord(1, User.User1);
        assertEquals(15.0, ketone.getValue(), 0);
        assertEquals(at(2, 12, 5), ketone.getMeasureTime());
        BloodGlucoseRecord oldest = (BloodGlucoseRecord) found.getStorageDataRecord(2, User.User1);
        assertEquals(120, oldest.getGlucoseValue());
        assertEquals(BloodGlucoseType.AC, oldest.getType());
        assertEquals(BloodGlucoseType.General, oldest.getType2());

        // Running the queued state messages leaves the list holding 2 followed by 3, the
        // transitions seen during connect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2, 3), states);

        // the meter turns itself off and its link drops
        found.turnOffMeterOrBluetooth(0);
        // After the meter powers down, the loop below waits up to about three seconds for the link
        // to report state 0.
        assertFalse(meter.isOn());
        for (int i = 0; i < 300 && connection.getState() != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, connection.getState());
    }
}
