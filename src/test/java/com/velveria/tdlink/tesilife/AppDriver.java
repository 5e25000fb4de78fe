package com.velveria.tdlink.tesilife;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

/**
 * Drives the app in tests as a user reaches it: MainActivity started past the licence (agreed on an
 * earlier start), a tab chosen, the page shown found.
 */
public class AppDriver {

    /** Runs what the main thread has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity on a later start: the licence was agreed, the phone's storage is mounted. */
    public static MainActivity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharePreferencesUtils.setValueToSharedPreferences(RuntimeEnvironment.getApplication(), "EULA_CONFIRMED", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Touches a tab (by tag, e.g. "TAB_DATA") and returns the page it shows. */
    public static Fragment openTab(MainActivity activity, String tag) {
        activity.getTabBar().setCurrentTabByTag(tag);
        idle();
        return page(activity);
    }

    /** The page shown: the tab's root, or the top page of a stack tab. */
    public static Fragment page(MainActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag(activity.getCurrentTabTag());
        Fragment top = root.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
        return top != null ? top : root;
    }

    /** Clicks a view of the page shown, found by id. */
    public static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    /** Rebuilds the screen as the system does (e.g. on a change of the phone's language) and returns the new one. */
    public static MainActivity recreate(MainActivity activity) {
        final MainActivity[] rebuilt = new MainActivity[1];
        Application.ActivityLifecycleCallbacks created = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { rebuilt[0] = (MainActivity) a; }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            public void onActivityDestroyed(Activity a) {}
        };
        activity.getApplication().registerActivityLifecycleCallbacks(created);
        activity.recreate();
        idle();
        activity.getApplication().unregisterActivityLifecycleCallbacks(created);
        return rebuilt[0];
    }
}
