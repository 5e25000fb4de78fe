package com.velveria.tdlink.tesilife.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAwareRelativeLayoutTest {

    private static void layoutAt(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * The window shrinks when the keyboard comes up and grows back when it goes: the listener
     * hears -3 then -2 (the state the screens act on), each time with the children already laid
     * out in the new size, as PartnerFragment reads its WebView's bottom there. A relayout in
     * the same size only reaches the layout listener.
     */
    @Test
    public void keyboardShownAndHiddenReachTheListener() {
        final KeyboardAwareRelativeLayout root =
                new KeyboardAwareRelativeLayout(RuntimeEnvironment.getApplication(), null);
        final View child = new View(root.getContext());
        root.addView(child, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        final List<String> heard = new ArrayList<String>();
        root.setOnKeyboardStateChangedListener(
                new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
                    public void onKeyboardStateChanged(int state) {
                        heard.add(state + "@" + child.getBottom());
                    }
                });
        root.setOnLayoutChangedListener(new KeyboardAwareRelativeLayout.OnLayoutListener() {
            public void onLayoutChanged(boolean isRelayout, int l, int t, int r, int b) {
                heard.add("layout " + isRelayout + " " + b);
            }
        });

        layoutAt(root, 300, 500);
        layoutAt(root, 300, 300);
        root.requestLayout();
        layoutAt(root, 300, 300);
        layoutAt(root, 300, 500);
        assertEquals("[-2@500, layout true 500, -3@300, layout true 300, layout false 300, "
                + "-2@500, layout true 500]", heard.toString());
    }
}
