/*
 * Drives the audio-jack protocol from the controller down to the listener callbacks. Robolectric's
 * microphone source is fed from a scripted meter, and everything the controller plays through
 * AudioTrack is handed to that meter, so the two talk over simulated audio. After a headset-plug
 * broadcast and a power-on handshake, each listener callback is recorded as a string. The test
 * then checks the whole session order, from the firmware version to the final reading. A
 * ReadDataListener separately records the size of each decoded command frame.
 */
package com.velveria.tdlink.audiodecodelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velveria.tdlink.audiodecodelibrary.constant.Enums;
import com.velveria.tdlink.audiodecodelibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.audiolibrary.AudioController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.device.AudioJackMeter;

@RunWith(RobolectricTestRunner.class)
public class AudioConnectionTest {

    /**
     * These lists are synchronized because the test thread reads them while callbacks add to them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> frameSizes = Collections.synchronizedList(new ArrayList<Integer>());
    private AudioController controller;
    /**
     * This stays null until the preparePowerOn callback runs; volatile lets the polling loop see
     * the write.
     */
    private volatile Boolean powerOn;

    @After
    public void tearDown() {
        if (controller != null) {
            // destroy stops the controller's audio work before the next test.
            controller.destroy();
        }
        // The record source is static Robolectric state and would otherwise carry into later
        // tests.
        ShadowAudioRecord.clearSource();
    }

    private final AudioConnection.audioConnectionListener listener = new AudioConnection.audioConnectionListener() {
        @Override
        public void OnFWVersion(int fwVersion, boolean auto) {
            events.add("fw " + fwVersion + " " + auto);
        }

        @Override
        public void OnSerialNo(String serialNo) {
            events.add("serial " + serialNo);
        }

        @Override
        public void OnProjectCode(String projectCode) {
            events.add("project " + projectCode);
        }

        @Override
        public void OnStripInsert() {
            events.add("strip");
        }

        @Override
        public void OnStripType(int code, Enums.BloodGlucoseType type, boolean isCardCode) {
            events.add("strip type " + code + " " + type + " " + isCardCode);
        }

        @Override
        public void OnReadTemperatureValue(float temperature) {
            events.add("temperature " + temperature);
        }

        @Override
        public void OnBgmMeasuring(int status) {
            events.add("measuring " + status);
            // Status 2 is the point where the meal type is picked, so the final reading carries
            // AC.
            if (status == 0x02) {
                // the user picks the meal tag while the meter measures, as BgmMeasuring does
                controller.setDataType(Enums.BloodGlucoseType.AC);
            }
        }

        @Override
        public void OnReadValue(float value, int hct, int hb, Enums.BloodGlucoseType type) {
            events.add("value " + value + " " + hct + " " + hb + " " + type);
        }

        @Override
        public void OnBpMeasureResult(AbstractRecord result) {
            events.add("bp");
        }

        @Override
        public void OnCodeCard() {
            events.add("code card");
        }

        @Override
        public void OnCodeCardRemove() {
            events.add("code card out");
        }

        @Override
        public void OnError(int errNo) {
            events.add("error " + errNo);
        }
    };

    private final AudioConnection.ReadDataListener readData = new AudioConnection.ReadDataListener() {
        @Override
        public void onReceive(short[] ain, int len) {
        }

        @Override
        public void onReceiveCommand(List<Byte> command) {
            // Only the sizes are kept; the last assertion looks for a frame of 9 elements.
            frameSizes.add(command.size());
        }
    };

    @Test
    public void meterFramesOnTheJackBecomeSessionEventsUpToTheReading() throws Exception {
        // Firmware 0x0103 is reported as 259, 251 comes back as a temperature of 25.1, and 123
        // comes back as the reading.
        final AudioJackMeter meter = new AudioJackMeter(0x0103, true, "0123456789abcdef", "4240", 0, 830, 251,
                123, 0, 300);
        // The answer to command 0x27 is corrupted, which drives the decoder through its re-request
        // path.
        meter.corruptAnswerTo(0x27);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every read the controller makes from the microphone is filled by the meter.
                return meter.record(audioData, offsetInShorts, sizeInShorts);
            }
        });
        // The listener goes into static shadow state, so the finally block removes it even when an
        // assertion fails.
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, pcm, format) -> meter.play(pcm);
        ShadowAudioTrack.addAudioDataListener(played);
        try {
            Application app = RuntimeEnvironment.getApplication();
            controller = new AudioController(app, null, readData, null);
            controller.setAudioConnectionListener(listener);
            // State 1 with a microphone announces a headset with a mic plugged in. Idling the
            // looper lets the broadcast receiver run.
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
            shadowOf(Looper.getMainLooper()).idle();
            // preparePowerOn returns whether it started; its outcome arrives later through the
            // callback.
            assertTrue(controller.preparePowerOn(ok -> powerOn = ok));
            // Polls for up to about five seconds for the power-on outcome.
            for (int i = 0; i < 500 && powerOn == null; i++) {
                Thread.sleep(10);
            }
            assertEquals(Boolean.TRUE, powerOn);

            controller.startWrite();
            controller.startRead();
            controller.powerOn(false);
            // Each pass idles the main looper so posted callbacks reach the listener. The loop
            // stops once the last event is a reading, or after about 30 seconds.
            for (int i = 0; i < 3000 && (events.isEmpty() || !events.get(events.size() - 1).startsWith("value")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
        }

        List<String> expected = new ArrayList<String>();
        Collections.addAll(expected, "fw 259 true", "serial 0123456789abcdef", "project 4240", "strip",
                "strip type 830 General false", "temperature 25.1", "measuring 2", "measuring 0",
                "value 123.0 0 0 AC");
        // Because the list is compared exactly, it also shows there was no error event and no
        // repeated callback despite the re-requested answer.
        assertEquals(expected, events);
        // the corrupt answer reached the decoder, failed its checksum and was asked for again
        assertTrue(frameSizes.contains(9));
    }
}
