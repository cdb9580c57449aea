/*
 * Schedules one local notification after a delay and shows it when the alarm fires.
 * SendNotifications stores the title, text and caller activity in static fields, packs them into a
 * broadcast intent aimed at this receiver and sets a wake-up alarm that many seconds ahead.
 * onReceive reads the extras back, builds a tap intent that reopens the named activity above its
 * parent stack, and posts the notification under a fixed id. Both methods print and swallow any
 * exception.
 */
package com.ixlelia.androidnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

/**
 * Title, Text and the activity's class also go in the alarm's intent; else onReceive and SendNotifications
 * must run in the same process, or activity is null and the caught exception leaves no
 * notification.
 */
public class AndroidNotifications extends BroadcastReceiver {
    private static String Title = "Title";
    private static String Text = "Text";
    private static Activity activity = null;
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final int NOTIFY_ID = 101;

    public static void SendNotifications(String title, String text, int delay, Activity callerActivity) {
        try {
            Title = title;
            Text = text;
            activity = callerActivity;
            // callerActivity must be non-null; a null one throws here, which the catch absorbs, so
            // no alarm is set.
            Context context = activity.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AndroidNotifications.class);
            intent.putExtra("Title", Title).putExtra("Text", Text).putExtra("activity", activity.getClass().getName());
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
            // and overwrites its extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first leaves only the newest request scheduled.
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // delay is in seconds and multiplied as long: 90 gives 90000 ms.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L, pendingIntent);
            } else {
                // Below API 23, set is used instead of setExact, so on API 19 to 22 the system may
                // deliver the alarm later than requested.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L, pendingIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Reading the extras refreshes the static fields, since in a fresh process they still
            // hold their defaults.
            Title = intent.getStringExtra("Title");
            Text = intent.getStringExtra("Text");
            Context targetContext = context.getApplicationContext();
            Intent buildIntent = new Intent().setClassName(context, intent.getStringExtra("activity"));
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity instead of
            // stacking a new one.
            buildIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(targetContext);
            // addParentStack lets Back from the opened activity lead to its declared parents.
            stackBuilder.addParentStack(buildIntent.getComponent());
            stackBuilder.addNextIntent(buildIntent);
            PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(targetContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(Title)
                    .setContentText(Text)
                    .setContentIntent(pending)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0 and later
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.kingicon));
            }
            Notification notification = builder.build();
            // With ONLY_ALERT_ONCE, a repost while the notification is still shown updates it
            // without sounding again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // from android 8.0, need to use notification channel
                // Recreating a channel that already exists keeps its current importance, so
                // running this on every alarm is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            }
            // NOTIFY_ID is fixed, so a new notification replaces any earlier one still showing.
            notificationManager.notify(NOTIFY_ID, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
