/*
 * Opens GlucoseWheelButton's sheet in a Robolectric activity, checks where its two wheels start
 * and what a tap on the minimum wheel reports. The result listener supplies the stored targets
 * when the sheet opens and records each reported result as a string. tap sends a down and an up
 * with the same timestamp at the wheel's horizontal centre, so the wheel sees a tap with no
 * movement.
 */
package com.velveria.tdlink.tesilife.widget.actionsheet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GlucoseWheelButtonTest {

    private static void tap(WheelView wheel, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, wheel.getWidth() / 2f, y, 0);
            wheel.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * HealthTargetFragment's glucose target sheet: the wheels open on the stored 70 / 130 mg/dL
     * (the maximum wheel listing only values above the minimum), and tapping 80 on the minimum
     * wheel reports 80 / 130, then the zeros every dismissal sends.
     */
    @Test
    public void sheetOpensOnTheTargetsAndReportsTheTappedMinimum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlucoseWheelButton button = new GlucoseWheelButton(activity);
        final List<String> results = new ArrayList<String>();
        button.setOnResultListener(new GlucoseWheelButton.ResultListener() {
            public void onUpdateCurrentValue(GlucoseWheelButton wheelButton) {
                // The values the sheet opens on: 70 minimum, 130 maximum.
                wheelButton.setCurrentValues(70, 130, false);
            }

            public void onResult(GlucoseWheelButton wheelButton, int valueMin, int valueMax,
                    double valueMinMmol, double valueMaxMmol) {
                results.add(valueMin + "/" + valueMax + " " + valueMinMmol + "/" + valueMaxMmol);
            }
        });

        button.performClick();
        // Idling lets the sheet show before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        WheelView min = (WheelView) sheet.findViewById(R.id.wv_1);
        WheelView max = (WheelView) sheet.findViewById(R.id.wv_2);
        // The minimum wheel shows 70 at index 1 and, after the tap, 80 at index 2, so it steps by
        // 10 from 60; its 24 items run from 60 to 290.
        assertEquals(1, min.getCurrentItem());
        assertEquals(24, min.getViewAdapter().getItemsCount());
        assertEquals(5, max.getCurrentItem());
        assertEquals(23, max.getViewAdapter().getItemsCount());

        // A fifth of the wheel's height below its centre lands on the next item down, index 2,
        // which holds 80.
        tap(min, min.getHeight() / 2f + min.getHeight() / 5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, min.getCurrentItem());
        // 4.4 and 7.2 are 80 and 130 mg/dL in mmol/L to one decimal; the all-zero result follows
        // the first within the same tap.
        assertEquals("[80/130 4.4/7.2, 0/0 0.0/0.0]", results.toString());
    }
}
