/*
 * Regenerates demo data when the stored last-update time shows that a new day has started. The
 * constructor opens the database and builds a SettingService with the stored demo-mode flag.
 * startProcessDemo checks the date and, when needed, runs SettingService.createDemoData on a
 * worker thread. The worker then stores the current time under DEMO_UPDATED_DATE and posts a
 * finish message to a handler bound to the starting thread, and that handler calls
 * MainActivity.afterUpdatedDemoData. The static sCreateDemoThreadStarted flag is shared by all
 * instances and blocks new runs while one is in progress.
 */
package com.velveria.tdlink.tesilife;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.Calendar;

public class ProcessDemo {

    public static final int    MESSAGE_STATE_FINISH_CREATE    = 1;
    public static final String START_BY_ALARM_RECEIVER        = "START_BY_ALARM_RECEIVER";
    /**
     * Static, so every ProcessDemo shares it; true from the start of a worker run until the finish
     * message has been sent.
     */
    public static boolean      sCreateDemoThreadStarted       = false;


    private CreateDemoHandler  mCreateDemoHandler;
    private CreateDemoThread   mCreateDemoThread;
    private Context            mContext;
    private SQLiteDatabase     mDb;
    private DbHelper           mDbHelper;
    private SettingService     mSettingService;


    public ProcessDemo(Context context) {
        this.mContext = context;
        setInstance(mContext);
    }


    private void setInstance(Context context) {
        this.mContext = context;
        mDbHelper = DbHelper.getDbHelper(context);
        mDb = mDbHelper.openDb();
        // The preference is read with a false default and turned into text, so Boolean.valueOf
        // gives true only for a stored true or the string "true" in any case.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE",
                false).toString());
        mSettingService = SettingService.newInstance(mDb, isDemo);
    }


    public void startProcessDemo() {
        // needCreateDemo is evaluated only when no run is active, so its first-use preference
        // write also happens only then.
        if (sCreateDemoThreadStarted == false && needCreateDemo()) {
            // The handler is built on the calling thread, so it binds to that thread's Looper; it
            // exists before the thread starts, which sends it the finish message.
            this.mCreateDemoHandler = new CreateDemoHandler(mContext);
            mCreateDemoThread = new CreateDemoThread(mContext);
            mCreateDemoThread.start();
        }
    }


    public void stopProcessDemo() {
        // Only a live worker is interrupted; the reference is then dropped so a later start builds
        // a fresh thread.
        if (sCreateDemoThreadStarted == true && mCreateDemoThread != null && mCreateDemoThread.isAlive()) {
            mCreateDemoThread.interrupt();
            mCreateDemoThread = null;
        }
    }


    private void createDemoData(Context context) {
        mSettingService.createDemoData(context);
    }


    public void clearDemoData(Context context) {
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE",
                false).toString());
        mSettingService.clearDemoData(context, isDemo);
    }


    private boolean needCreateDemo() {
        // The last-update time is read as text and parsed; a missing value yields the default -1.
        long res = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext,
                "DEMO_UPDATED_DATE", Long.valueOf(-1)).toString());
        Calendar updatedCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        if (res == -1) {
            // With no stored update, the reference date is set 30 days before now and saved under
            // DEMO_CREATE_DATE, so the first check compares against a month-old date.
            updatedCal.add(Calendar.DAY_OF_MONTH, -30);
            SharePreferencesUtils.setValueToSharedPreferences(mContext, "DEMO_CREATE_DATE",
                    updatedCal.getTimeInMillis());
        } else {
            updatedCal.setTimeInMillis(res);
        }
        long diff = DateUtils.calculateDifferenceDays(updatedCal.getTime(), currentCal.getTime());
        // A one-day difference where both dates fall on the same day of the month is counted as
        // zero, so no rebuild happens for that pair of dates.
        if (diff == 1 && updatedCal.get(Calendar.DAY_OF_MONTH) == currentCal.get(Calendar.DAY_OF_MONTH)) {
            diff = 0;
        }
        return diff > 0 ? true : false;
    }


    private class CreateDemoThread extends Thread {

        private Context mContext;


        public CreateDemoThread(Context context) {
            mContext = context;
        }


        @Override
        public void run() {
            // Re-checked on the worker thread before the flag is raised for the length of the run.
            if (sCreateDemoThreadStarted == false) {
                sCreateDemoThreadStarted = true;
                createDemoData(mContext);
                Calendar currentCal = Calendar.getInstance();
                // The update time is stored only after createDemoData returns, so the next
                // needCreateDemo measures from the end of this run.
                SharePreferencesUtils.setValueToSharedPreferences(mContext, "DEMO_UPDATED_DATE",
                        currentCal.getTimeInMillis());
                // Delivered on the thread that called startProcessDemo, where the handler was
                // created.
                mCreateDemoHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_CREATE);
                sCreateDemoThreadStarted = false;
            }
        }

    }


    private static class CreateDemoHandler extends Handler {

        private Context mContext;


        public CreateDemoHandler(Context context) {
            mContext = context;
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg != null && mContext != null) {
                switch (msg.what) {
                case MESSAGE_STATE_FINISH_CREATE:
                    afterCreateDemo();
                    break;
                }
            }
        }


        public void afterCreateDemo() {
            // The cast requires the context given to ProcessDemo to be a MainActivity; any other
            // context throws ClassCastException here.
            MainActivity activity = ((MainActivity) mContext);
            activity.afterUpdatedDemoData();
        }

    }

}
