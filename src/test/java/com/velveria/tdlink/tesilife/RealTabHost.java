package com.velveria.tdlink.tesilife;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Robolectric's own TabHost shadows keep tabs in a list and never add their indicator views to
 * the TabWidget. These implement nothing, so the real TabHost runs, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
