/*
 * Builds a real FragmentActivity under Robolectric, places a ViewPagerVertical with a two-page
 * fragment adapter in it, and drives it with hand-made touch events sent through
 * dispatchTouchEvent. The listener records state and selection events as strings so their order
 * can be checked in one assertion.
 */
package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapterVertical;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerVerticalTest {

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView view = new TextView(getActivity());
            // The text shows the page number from the arguments, so the test can tell page 1's
            // view by its text.
            view.setText("page " + getArguments().getInt("n"));
            return view;
        }
    }

    /**
     * Gives the event times their base; each swipe advances it by a second, so every swipe's
     * events carry later times than the one before.
     */
    private long time = SystemClock.uptimeMillis();

    private void swipe(ViewPagerVertical pager, float x0, float y0, float x1, float y1) {
        // Sends eleven events: a down at the start point, nine moves in equal steps, and an up at
        // the end point, 20 ms apart; for example, i = 5 is the midpoint at 100 ms.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
        time += 1000;
    }

    private View pageView(FragmentActivity activity, ViewPagerVertical pager, int position) {
        // BaseAnalysisPager.getFragmentName's tag format
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    /**
     * The pager shows its adapter's pages one above the other: page 1 waits below page 0, a
     * sideways swipe does nothing and an upward swipe drags (state 1), settles (state 2) and
     * selects page 1, as BaseAnalysisPager's floating tab expects.
     */
    @Test
    public void pagesUpAndDownThroughItsAdapterPages() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPagerVertical pager = new ViewPagerVertical(activity, null);
        // pageView finds the pages by fragment tags that include this id.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        final List<String> heard = new ArrayList<String>();
        pager.setOnPageChangeListener(new ViewPagerVertical.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageSelected(int position) {
                heard.add("selected " + position);
            }

            public void onPageScrollStateChanged(int state) {
                heard.add("state " + state);
            }
        });
        pager.setAdapter(new FragmentPagerAdapterVertical(activity.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Page page = new Page();
                Bundle args = new Bundle();
                args.putInt("n", position);
                page.setArguments(args);
                return page;
            }
        });
        // Runs the queued main-thread work, including the fragment transactions, so both pages
        // exist and are placed before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        View first = pageView(activity, pager, 0);
        View second = pageView(activity, pager, 1);
        // The fragment's view holds the page's TextView as its first child.
        assertEquals("page 1", ((TextView) ((ViewGroup) second).getChildAt(0)).getText().toString());
        assertSame(pager, first.getParent());
        assertEquals(0f, first.getY(), 0f);
        // Page 1 must sit one pager height below page 0, within a pixel, and at the same x.
        assertEquals(pager.getHeight(), second.getY(), 1f);
        assertEquals(first.getX(), second.getX(), 1f);

        int w = pager.getWidth();
        int h = pager.getHeight();
        // Swipes right to left across 80% of the width at mid-height; the current item must stay
        // 0.
        swipe(pager, w * 0.9f, h / 2f, w * 0.1f, h / 2f);
        assertEquals(0, pager.getCurrentItem());

        // Swipes upward from 90% to 10% of the height.
        swipe(pager, w / 2f, h * 0.9f, w / 2f, h * 0.1f);
        assertEquals(1, pager.getCurrentItem());
        // The listener must hear exactly these three events in this order; the sideways swipe
        // added none.
        assertEquals("[state 1, state 2, selected 1]", heard.toString());
    }
}
