/*
 * Exercises the NFC path for a TD4206 meter tag. A tag built from a synthesized memory image is
 * delivered through NFCTool, and the values it reads reach the onResult callback. TD4206 then
 * parses those values into a serial, a model number and records. A second test writes a settings
 * payload to a blank tag and compares the tag's memory with it. One latch, counted down by either
 * getData or setDataFinished, lets the test thread wait for the tool's asynchronous work.
 */
package com.velveria.pclinklibrary.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.tool.NFCTool;
import com.velveria.pclinklibrary.util.NFCUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.device.Td4206Tag;

@RunWith(RobolectricTestRunner.class)
public class Td4206NfcTest {

    /**
     * The same tag identifier is passed both to the tag and to the write call.
     */
    private static final byte[] UID = {(byte) 0xE0, 2, 0x26, 1, 2, 3, 4, 5};

    /**
     * JUnit creates a new instance for each test, so this one-count latch serves exactly one read
     * or write.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private int[] data;
    private int failedBlock = -1;

    private final NFCUtil.onResult result = new NFCUtil.onResult() {
        @Override
        public void getData(int[] d, int size) {
            // Only the first size values are kept, since the buffer handed over may be longer than
            // the data.
            data = Arrays.copyOf(d, size);
            done.countDown();
        }

        @Override
        public void setData(int size) {
        }

        @Override
        public void setDataFinished() {
            done.countDown();
        }

        @Override
        public void setDataFailed(int offset) {
            // This stays -1 unless a block write fails, so the write test can assert that none
            // did.
            failedBlock = offset;
        }
    };

    private static Date at(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.DECEMBER, day, hour, minute);
        return cal.getTime();
    }

    /**
     * NFCTool needs an Activity, and a bare one built by Robolectric is enough here.
     */
    private NFCTool tool() {
        return new NFCTool(Robolectric.buildActivity(Activity.class).get(), result);
    }

    @Test
    public void tagMemoryIsReadIntoRecordsNewestFirst() throws Exception {
        // The header values reappear two digits each in the serial: 20, 24, 12, 1, 0, 0, 4, 2 give
        // "2024120100000402". Records are given oldest first, and the second one comes back as a
        // CHOLRecord.
        byte[] file = Td4206Tag.resultFile(new int[] {20, 24, 12, 1, 0, 0, 4, 2}, 4206,
                new int[][] {{110, 831, 1, 0}, {180, 0, 0, 12}, {142, 831, 2, 0}},
                new Date[] {at(1, 7, 15), at(2, 13, 0), at(3, 20, 40)});
        Tag tag = new Td4206Tag(UID, file).tag();

        // The tag arrives the way the system delivers a discovered tag, inside an
        // ACTION_TECH_DISCOVERED intent.
        tool().onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag), 1, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // data is null if the read never reported, but the await assertion fails first in that
        // case.
        TD4206 meter = new TD4206(data, data.length);

        assertEquals("2024120100000402", meter.getSN());
        assertEquals(4206, meter.getModelNo());
        assertEquals(3, meter.getStorageNumberAndNewestIndex().getStorageNumber());
        BloodGlucoseRecord newest = (BloodGlucoseRecord) meter.getStorageDataRecord(0);
        assertEquals(142, newest.getGlucoseValue());
        assertEquals(BloodGlucoseType.PC, newest.getType());
        assertEquals(831, newest.getCodeNo());
        assertEquals(at(3, 20, 40), newest.getMeasureTime());
        CHOLRecord chol = (CHOLRecord) meter.getStorageDataRecord(1);
        assertEquals(180, chol.getValue());
        BloodGlucoseRecord oldest = (BloodGlucoseRecord) meter.getStorageDataRecord(2);
        assertEquals(110, oldest.getGlucoseValue());
        assertEquals(BloodGlucoseType.AC, oldest.getType());
    }

    @Test
    public void settingsPayloadIsWrittenBlockByBlock() throws Exception {
        // The tag starts with 2048 zero bytes, so any byte the write does not reach keeps its
        // zero.
        Td4206Tag standIn = new Td4206Tag(UID, new byte[2048]);
        byte[] payload = new byte[48];
        for (int i = 0; i < payload.length; i++) {
            // Every byte gets a distinct value, 0xA3 up to 0xD2, so a block written to the wrong
            // place would show in the comparison.
            payload[i] = (byte) (0xA3 + i);
        }

        tool().onNewIntent(standIn.tag(), NfcAdapter.ACTION_TECH_DISCOVERED, UID, payload);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(-1, failedBlock);
        // Only the first 48 bytes are compared; the rest of the memory is not checked.
        assertArrayEquals(payload, Arrays.copyOf(standIn.memory(), 48));
    }
}
