/*
 * On boot completion, starts MonitorMeterConnectionService and schedules a reminder notification
 * through NotifyUtils, handing it NotificationPublisher and a trigger time one day ahead; other
 * broadcast actions are ignored.
 */
package com.velveria.tdlink.tesilife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velveria.tdlink.tesilife.util.NotifyUtils;
import com.velveria.tdlink.tesilife.util.ServiceUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "StartupIntentReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            ServiceUtils.startService(context, MonitorMeterConnectionService.class);
            Log.i(TAG, "Start service on boot completed: " + MonitorMeterConnectionService.class.getSimpleName());
            // 24*60*60*1000 = 86,400,000 ms, one day, added to the current time to get the trigger
            // time.
            final long DAY = 24*60*60*1000;
            NotifyUtils.notifyUser(context, context.getString(R.string.app_name), context.getString(R.string.msg_notify), NotificationPublisher.class, System.currentTimeMillis() + DAY);
        }
    }
}
