package com.velveria.tdlink.tesilife;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.*;
import com.velveria.pclinklibrary.meter.record.*;
import com.velveria.tdlink.tesilife.service.ImportService;
import com.velveria.tdlink.tesilife.util.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static Date at(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, -daysAgo); c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND,0); return c.getTime();
    }
    static void imp(AbstractRecord... rs) {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> clock = new HashMap<String, String>();
        clock.put("GET_UP_TIME", "07:00"); clock.put("BREAKFAST_TIME", "08:00"); clock.put("LUNCH_TIME", "12:00");
        clock.put("DINNER_TIME", "18:00"); clock.put("SLEEP_TIME", "23:00");
        new ImportService(DbHelper.getDbHelper(ctx).openDb(), false, ctx).importMedicalRecords(ctx, new ArrayList<AbstractRecord>(Arrays.asList(rs)), null, clock, false, 1);
    }
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    static String txt(Fragment f, int id) { return ((TextView) f.getView().findViewById(id)).getText().toString(); }
    static void waitDemo() throws Exception {
        for (int i = 0; i < 200; i++) {
            Object d = com.velveria.tdlink.tesilife.util.SharePreferencesUtils.getValueFromSharedPreferences(RuntimeEnvironment.getApplication(), "DEMO_UPDATED_DATE", -1L);
            if (!"-1".equals(d.toString()) && !ProcessDemo.sCreateDemoThreadStarted) break;
            Thread.sleep(50);
        }
        Thread.sleep(100);
        AppDriver.idle();
    }
    @Test public void demo() throws Exception {
        List<int[]> raw = new ArrayList<int[]>();
        imp(new BloodGlucoseRecord(raw, at(0, 9), User.CurrentUser, false, 250, 0, BloodGlucoseType.AC, BloodGlucoseType.General, 0));
        MainActivity a = AppDriver.start();
        System.out.println("HOME0 " + txt(AppDriver.page(a), R.id.tv_bg_value_left) + " " + txt(AppDriver.page(a), R.id.tv_value));
        AppDriver.openTab(a, "TAB_SETTING");
        AppDriver.click(AppDriver.page(a), R.id.btn_about);
        Fragment about = AppDriver.page(a);
        System.out.println("page " + about);
        ((ToggleButton) about.getView().findViewById(R.id.sw_demo)).setChecked(true);
        a.onBackPressed(); AppDriver.idle();
        android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); AppDriver.idle();
        System.out.println("page after " + AppDriver.page(a) + " demo=" + com.velveria.tdlink.tesilife.util.SharePreferencesUtils.getValueFromSharedPreferences(a, "DEMO_MODE", false));
        Fragment home = AppDriver.openTab(a, "TAB_HOME");
        waitDemo();
        home = AppDriver.page(a);
        System.out.println("HOME1 " + txt(home, R.id.tv_type) + " " + txt(home, R.id.tv_date) + " " + txt(home, R.id.tv_value) + " " + txt(home, R.id.tv_bg_value_left));
    }
    @Test public void land() {
        List<int[]> raw = new ArrayList<int[]>();
        imp(new BloodGlucoseRecord(raw, at(0, 9), User.CurrentUser, false, 100, 0, BloodGlucoseType.AC, BloodGlucoseType.General, 0),
            new BloodGlucoseRecord(raw, at(1, 9), User.CurrentUser, false, 120, 0, BloodGlucoseType.AC, BloodGlucoseType.General, 0),
            new BloodGlucoseRecord(raw, at(45, 9), User.CurrentUser, false, 200, 0, BloodGlucoseType.AC, BloodGlucoseType.General, 0),
            new BloodGlucoseRecord(raw, at(2, 14), User.CurrentUser, false, 160, 0, BloodGlucoseType.PC, BloodGlucoseType.General, 0),
            new KTRecord(raw, at(1, 9), User.CurrentUser, false, 30, 0, 0),
            new UARecord(raw, at(2, 10), User.CurrentUser, false, 65, 0, 0));
        MainActivity a = AppDriver.start();
        android.content.res.Configuration c = new android.content.res.Configuration(a.getResources().getConfiguration());
        c.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        a.onConfigurationChanged(c); AppDriver.idle();
        android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("HomeLandFragment");
        dump(d.getView(), "");
        c.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        a.onConfigurationChanged(c); AppDriver.idle();
        System.out.println("after portrait " + a.getSupportFragmentManager().findFragmentByTag("HomeLandFragment"));
    }
    @Test public void home() {
        List<int[]> raw = new ArrayList<int[]>();
        imp(new BloodGlucoseRecord(raw, at(0, 9), User.CurrentUser, false, 250, 0, BloodGlucoseType.AC, BloodGlucoseType.General, 0),
            new HCTRecord(raw, at(0, 9), User.CurrentUser, false, 42, 0, 0),
            new KTRecord(raw, at(1, 9), User.CurrentUser, false, 30, 0, 0),
            new HBRecord(raw, at(1, 10), User.CurrentUser, false, 11.0, 0, 0),
            new LACRecord(raw, at(2, 9), User.CurrentUser, false, 3.0, 0, 0),
            new UARecord(raw, at(2, 10), User.CurrentUser, false, 65, 0, 0),
            new CHOLRecord(raw, at(3, 9), User.CurrentUser, false, 250, 0, 0));
        MainActivity a = AppDriver.start();
        Fragment home = AppDriver.page(a);
        
        Fragment data = AppDriver.openTab(a, "TAB_DATA");
        
        AppDriver.openTab(a, "TAB_HOME");
        System.out.println("HOME adapter " + ((ListView) AppDriver.page(a).getView().findViewById(R.id.lv_record)).getAdapter());
        AppDriver.openTab(a, "TAB_DATA");
        System.out.println("DATA adapter " + ((ListView) AppDriver.page(a).getView().findViewById(R.id.lv_record)).getAdapter());
    }
}
