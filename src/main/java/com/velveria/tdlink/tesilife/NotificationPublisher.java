/*
 * Handles a scheduled broadcast carrying a notification id, time, title and message. If
 * MainActivity is resumed, the broadcast just brings MainActivity to the front. Otherwise it posts
 * a notification whose tap opens MainActivity on top of its parent back stack.
 */
package com.velveria.tdlink.tesilife;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Calendar;

public class NotificationPublisher extends BroadcastReceiver {
  public static String NOTIFICATION_ID = "NOTIFICATION_ID";
  public static String NOTIFICATION_SCHEDULED_MILLIS = "NOTIFICATION_SCHEDULED_MILLIS";
  public static String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
  public static String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

  @Override
  public void onReceive(Context context, Intent intent) {

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // A missing id becomes 0; posting again with the same id replaces the earlier notification.
    int id = intent.getIntExtra(NOTIFICATION_ID, 0);
    long scheduledMillis = intent.getLongExtra(NOTIFICATION_SCHEDULED_MILLIS, 0);
    String title = intent.getStringExtra(NOTIFICATION_TITLE);
    String message = intent.getStringExtra(NOTIFICATION_MESSAGE);

    // In the foreground case no notification is posted, and the title and message are dropped.
    if (MainActivity.sOnResume) {
      // show MainActivity
      Intent i = new Intent(context, MainActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      i.putExtra("START_BY_MESSAGE_NOTIFY", true);

      context.startActivity(i);
    } else {
      Intent resultIntent = new Intent(context, MainActivity.class);
      resultIntent.putExtra("START_BY_MESSAGE_NOTIFY", true);
      resultIntent.putExtra(NOTIFICATION_ID, id);
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      stackBuilder.addParentStack(MainActivity.class);
      stackBuilder.addNextIntent(resultIntent);

      // Request code 0 with FLAG_UPDATE_CURRENT makes every posted notification share one
      // PendingIntent. The newest extras, including the id, replace those seen by earlier
      // notifications.
      PendingIntent pIntent = stackBuilder.getPendingIntent(0,
              PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setSmallIcon(R.drawable.ic_notification_launcher);
      builder.setAutoCancel(true);
      builder.setContentIntent(pIntent);
      builder.setContentTitle(title);
      builder.setContentText(message);
      builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

      // setWhen shows the scheduled time rather than the delivery time; a missing extra gives 0.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(scheduledMillis);
      builder.setWhen(cal.getTimeInMillis()); // 设置此通知的事件时间戳

      notificationManager.notify(id, builder.build());
    }
  }
}
