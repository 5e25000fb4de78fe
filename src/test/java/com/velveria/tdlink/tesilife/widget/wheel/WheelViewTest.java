/*
 * Drives WheelView with TargetValueWheelPickerAdapter under Robolectric and records each changed,
 * clicked, started and finished callback as a string in events. The tests check the adapter's
 * arithmetic and how setCurrentItem handles repeated and out-of-range indexes. On a laid-out wheel
 * with five visible items they also check taps and a slow drag, idling the main looper so
 * scrolling can settle.
 */
package com.velveria.tdlink.tesilife.widget.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.adapter.TargetValueWheelPickerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    private Activity activity;
    private WheelView wheel;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new WheelView(activity, null);
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView w, int oldValue, int newValue) {
                events.add("changed " + oldValue + ">" + newValue);
            }
        });
        wheel.addClickingListener(new OnWheelClickedListener() {
            public void onItemClicked(WheelView w, int itemIndex) {
                events.add("clicked " + itemIndex);
            }
        });
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) {
                events.add("started");
            }

            public void onScrollingFinished(WheelView w) {
                events.add("finished " + w.getCurrentItem());
            }
        });
    }

    /**
     * Builds the item view with no view to reuse and no parent, then reads its text.
     */
    private String textOf(TargetValueWheelPickerAdapter adapter, int index) {
        return ((TextView) adapter.getItem(index, null, null)).getText().toString();
    }

    /** The numbers of WheelPickerDialogFragmet (20..600 by 1) and of steps of 10. */
    @Test
    public void targetAdapterRunsFromMinToMaxByInterval() {
        TargetValueWheelPickerAdapter bg = new TargetValueWheelPickerAdapter(activity, 20, 600, 1);
        // (600 - 20) / 1 + 1 = 581 items; index 50 is 20 + 50 = 70 and the last index, 580, is
        // 600.
        assertEquals(581, bg.getItemsCount());
        assertEquals(20, bg.getItemValue(0));
        assertEquals(70, bg.getItemValue(50));
        assertEquals(600, bg.getItemValue(580));
        assertEquals("600", textOf(bg, 580));

        TargetValueWheelPickerAdapter tens = new TargetValueWheelPickerAdapter(activity, 60, 300, 10);
        // (300 - 60) / 10 + 1 = 25 items; index 5 is 60 + 5 * 10 = 110.
        assertEquals(25, tens.getItemsCount());
        assertEquals(110, tens.getItemValue(5));
        assertEquals("300", textOf(tens, 24));
    }

    /** Current item and change reports; indexes outside the items are ignored. */
    @Test
    public void setCurrentItemReportsChangesAndIgnoresOutOfRange() {
        wheel.setViewAdapter(new TargetValueWheelPickerAdapter(activity, 20, 600, 1));
        wheel.setCurrentItem(50);
        // Setting the same index again reports nothing. 581 is one past the last index, 580, and
        // -1 is below the first, so both are ignored.
        wheel.setCurrentItem(50);
        wheel.setCurrentItem(581);
        wheel.setCurrentItem(-1);
        assertEquals(50, wheel.getCurrentItem());
        assertEquals("[changed 0>50]", events.toString());

        // a shorter adapter keeps the current item inside its items
        wheel.setViewAdapter(new TargetValueWheelPickerAdapter(activity, 1, 10, 1));
        // The 10 items of 1..10 end at index 9, so the current item of 50 drops to 9.
        assertEquals(9, wheel.getCurrentItem());
    }

    private void touch(int action, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, wheel.getWidth() / 2f, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Taps make the tapped item current and report it; a slow drag turns the wheel item by item
     * and it comes to rest on an item.
     */
    @Test
    public void tapsAndDragsOnALaidOutWheel() {
        // As content view the wheel gets measured and laid out, and its height follows from the
        // visible item count.
        activity.setContentView(wheel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wheel.setViewAdapter(new TargetValueWheelPickerAdapter(activity, 20, 600, 1));
        wheel.setVisibleItems(5);
        wheel.setCurrentItem(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the change to 10 reported during setup, so the assertions below see only the
        // touches.
        events.clear();
        // Five visible items fill the height, so one item is a fifth of it.
        int itemHeight = wheel.getHeight() / 5;
        float center = wheel.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, center, t);
        touch(MotionEvent.ACTION_UP, center, t + 50);
        // One item below the centre: the wheel changes 10>11 and then reports the click on 11.
        touch(MotionEvent.ACTION_DOWN, center + itemHeight, t + 1000);
        touch(MotionEvent.ACTION_UP, center + itemHeight, t + 1050);
        assertEquals("[clicked 10, changed 10>11, clicked 11]", events.toString());
        events.clear();

        // the finger moves up 2.4 items, slowly enough not to fling; the wheel then settles on
        // the nearest item
        t += 5000;
        // The drag starts one item below the centre, with item 11 current.
        touch(MotionEvent.ACTION_DOWN, center + itemHeight, t);
        for (int i = 1; i <= 12; i++) {
            // Each move goes up a fifth of an item a second later; 12 moves make 2.4 items, slow
            // enough not to fling.
            touch(MotionEvent.ACTION_MOVE, center + itemHeight - i * itemHeight / 5f, t + i * 1000);
        }
        touch(MotionEvent.ACTION_UP, center + itemHeight - 12 * itemHeight / 5f, t + 13000);
        // One second of idle time lets the settling scroll finish; 11 moved 2.4 items rests on the
        // nearest item, 13.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[started, changed 11>12, changed 12>13, finished 13]", events.toString());
        assertEquals(13, wheel.getCurrentItem());
    }
}
