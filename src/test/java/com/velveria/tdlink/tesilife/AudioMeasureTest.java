/*
 * Measures through the app's own screens with an audio-jack meter scripted in the test. The meter
 * field is swapped between the phases of a test. The microphone source and the AudioTrack listener
 * read that field on each call, so the current meter answers the next plug-in or button press.
 * waitFor drives the main looper while it polls. Results are checked on Home, on the measuring
 * page, in dialogs and in the medical_record table. Other tests cover a meter error, unplugging
 * midway and rebuilding the activity during a session.
 */
package com.velveria.tdlink.tesilife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.tdlink.tesilife.fragment.BgmMeasuring;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.device.AudioJackMeter;

/** Measuring with the audio-jack meter from the main screen, the meter being the stand-in on the jack. */
@RunWith(RobolectricTestRunner.class)
public class AudioMeasureTest {

    /**
     * The field is volatile because audio threads read it while the test thread replaces it.
     */
    private volatile AudioJackMeter meter;
    private final ShadowAudioTrack.OnAudioDataWrittenListener played = (track, pcm, format) -> {
        AudioJackMeter m = meter;
        // With no meter set, played audio is dropped.
        if (m != null) {
            m.play(pcm);
        }
    };
    private MainActivity activity;

    private interface Condition {
        boolean holds();
    }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                AudioJackMeter m = meter;
                // With no meter set, the read reports the full requested count without writing to
                // the buffer.
                return m == null ? sizeInShorts : m.record(audioData, offsetInShorts, sizeInShorts);
            }
        });
        ShadowAudioTrack.addAudioDataListener(played);
        activity = AppDriver.start();
    }

    @After
    public void tearDown() {
        // The meter is cleared first, so audio still running during teardown finds none.
        meter = null;
        // The app's audio object is destroyed before the static shadows are reset.
        activity.getAudioObj().destroy();
        ShadowAudioTrack.removeAudioDataListener(played);
        ShadowAudioRecord.clearSource();
    }

    private static void waitFor(String what, Condition condition) throws InterruptedException {
        // Runs up to 1500 passes of about 10 ms, roughly 15 seconds, and each pass runs queued
        // main-thread work before checking.
        for (int i = 0; i < 1500; i++) {
            AppDriver.idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure names what did not appear, for example "no measuring page".
        fail("no " + what);
    }

    /**
     * Presses Home's measure button once the last session's decoder thread has ended: one started
     * before that gets no decoder (AudioProcess.startRead), which no user is quick enough to meet.
     */
    private void pressMeasure() throws InterruptedException {
        waitFor("decoder ended", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Threads are matched by class-name suffix, so any live thread of that nested
                // class keeps the wait going.
                if (t.getClass().getName().endsWith("AudioProcess$ReadThread")) {
                    return false;
                }
            }
            return true;
        });
        AppDriver.click(activity.getHomeFrag(), R.id.ib_measure);
    }

    private void plug(int state) {
        // This is the broadcast the system sends on a headset change: state 1 means plugged in and
        // 0 means unplugged.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
                .putExtra("name", "meter").putExtra("microphone", 1));
        AppDriver.idle();
    }

    private BgmMeasuring measuringPage() {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STRIP_TYPE");
        // This also returns null while the fragment exists without a view, so waitFor keeps
        // polling until the page is on screen.
        return f instanceof BgmMeasuring && f.getView() != null ? (BgmMeasuring) f : null;
    }

    private String homeText(int id) {
        return ((TextView) activity.getHomeFrag().getView().findViewById(id)).getText().toString();
    }

    private List<String> records() {
        List<String> rows = new ArrayList<String>();
        // Rows come back in insert order by _id, formatted as "m_type value_1 type1 measure_slot".
        Cursor c = DbHelper.getDbHelper(activity).openDb().rawQuery(
                "SELECT m_type, value_1, type1, measure_slot FROM medical_record ORDER BY _id", null);
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + " " + c.getDouble(1) + " " + c.getInt(2) + " " + c.getInt(3));
        }
        c.close();
        return rows;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is still showing and has a content text view.
        TextView message = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.tv_content) : null;
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void pluggingInMeasuresGlucoseThenTheMeasureButtonAKetoneEachSavedWithTheChosenSlot() throws Exception {
        // Rows already present are counted, so only this test's rows are compared.
        int saved = records().size();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set low so the test can see the app raise it during the measurement and
        // restore it afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // Starting on the data tab makes the jump to Home on plug-in observable.
        AppDriver.openTab(activity, "TAB_DATA");

        // glucose 123 mg/dL with haematocrit 42 %, picked as before a meal
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 0, 830, 251, 123, 42, 2000);
        plug(1);
        assertEquals("TAB_HOME", activity.getCurrentTabTag());
        waitFor("measuring page", () -> measuringPage() != null);
        // During the measurement the music stream sits at half its maximum, by integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        measuringPage().getView().findViewById(R.id.tb_ac).performClick();
        waitFor("glucose on Home", () -> "123".equals(homeText(R.id.tv_value)));
        assertEquals("42", homeText(R.id.tv_hct_value_right));
        // The volume is back at the 2 set above once the reading is shown.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0123456789abcdef", SharePreferencesUtils.getValueFromSharedPreferences(activity, "SERIAL_NO", ""));

        // ketone 45 mg/dL (1.5 mmol/L), picked as at night (filed as after a meal), from Home's button
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 7, 830, 251, 45, 0, 2000);
        pressMeasure();
        waitFor("measuring page", () -> measuringPage() != null);
        measuringPage().getView().findViewById(R.id.tb_night).performClick();
        waitFor("ketone on Home", () -> "1.5".equals(homeText(R.id.tv_value)));
        // The night pick shows as this slot toggle being checked on Home.
        assertTrue(((ToggleButton) activity.getHomeFrag().getView().findViewById(R.id.tb_002)).isChecked());

        List<String> expected = new ArrayList<String>();
        expected.add("90 42.0 6 6");   // haematocrit
        expected.add("1 123.0 1 1");   // glucose, AC
        expected.add("92 45.0 7 2");   // ketone, PC
        List<String> rows = records();
        // Two measurements produce three new rows, because the haematocrit is stored as a row of
        // its own before the glucose row.
        assertEquals(expected, rows.subList(saved, rows.size()));
    }

    @Test
    public void aMeterErrorShowsItsMessageAndUnpluggingMidwayEndsTheMeasurementCleanly() throws Exception {
        // The full rows are kept so the end of the test can prove nothing at all was saved.
        List<String> saved = records();
        // the meter answers the serial number request with its error frame: it is not identified
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 0, 830, 251, 123, 0, 300);
        meter.failWith(0x27, 3);
        plug(1);
        // The expected text is the second entry of audio_errors, read from resources so it matches
        // the current locale.
        final String notIdentified = activity.getResources().getStringArray(R.array.audio_errors)[1];
        waitFor("error message", () -> notIdentified.equals(dialogMessage()));
        // Confirming closes the dialog. Afterwards the power-on is no longer prepared and the
        // orientation is back to sensor.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        AppDriver.idle();
        assertFalse(activity.getAudioObj().preparedPowerOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // unplugged while the meter measures: the measuring page closes, the audio stops
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 0, 830, 251, 123, 0, 5000);
        pressMeasure();
        waitFor("measuring page", () -> measuringPage() != null);
        // The measuring page locks the screen to portrait, and unplugging must release that lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        plug(0);
        // These checks run right after the unplug broadcast and one idle, with no waiting.
        assertNull(measuringPage());
        assertNull(dialogMessage());
        assertFalse(activity.getAudioObj().preparedPowerOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // The whole table is unchanged.
        assertEquals(saved, records());
    }

    @Test
    public void rebuildingTheScreenMidMeasurementClosesTheMeasuringPageAndTheMeterMeasuresAgain() throws Exception {
        int saved = records().size();
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 0, 830, 251, 123, 0, 5000);
        plug(1);
        waitFor("measuring page", () -> measuringPage() != null);

        // the screen is rebuilt (e.g. the phone's language or dark mode is changed), ending its session
        activity = AppDriver.recreate(activity);
        // The rebuilt activity starts without a measuring page.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STRIP_TYPE"));

        // the meter plugged in again measures on the rebuilt screen: glucose 111 mg/dL
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 0, 830, 251, 111, 0, 2000);
        plug(1);
        waitFor("measuring page", () -> measuringPage() != null);
        waitFor("glucose on Home", () -> "111".equals(homeText(R.id.tv_value)));
        List<String> rows = records();
        assertEquals(saved + 1, rows.size());
        // No meal type was picked this time, so type1 and measure_slot are 0.
        assertEquals("1 111.0 0 0", rows.get(saved));
    }

    @Test
    public void rebuildingTheScreenWhileTheMeterLinksLeavesNoWaitingPageOverHome() throws Exception {
        meter = new AudioJackMeter(0x0103, false, "0123456789abcdef", "4240", 0, 830, 251, 123, 0, 5000);
        plug(1);
        // Either page counts as linking; which one is shown depends on how far the session had
        // got.
        waitFor("linking page", () -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS") != null
                || activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_INSERT_STRIP") != null);
        activity = AppDriver.recreate(activity);
        // Neither page may survive the rebuild.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_INSERT_STRIP"));
    }
}
