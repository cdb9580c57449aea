/*
 * Robolectric tests of AndroidNotifications.SendNotifications, which should schedule one exact
 * RTC_WAKEUP alarm the given number of seconds ahead, replace any earlier alarm, and post
 * notification 101 when that alarm fires. The fields hold one activity and shadows of its alarm
 * and notification managers, which both helpers and every test share. Each check follows the same
 * order: schedule, fire the next alarm, idle the main looper, then inspect what was posted.
 */
package com.ixlelia.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own activity and
     * manager shadows.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * A 90-second delay is used; the test only needs the alarm to exist, and it is fired by hand.
     */
    private Notification scheduleAndFire(String title) {
        AndroidNotifications.SendNotifications(title, "Text", 90, activity);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // This runs whatever firing queued on the main looper before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A second call in one test still finds one notification, because a repeat reuses id 101.
        assertEquals(1, notifications.size());
        return notifications.getNotification(101);
    }

    private void assertOneAlarmIn(long delayMs) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The trigger must be within 2 seconds of now plus the delay, which covers the time
        // between scheduling and this check.
        assertTrue(Math.abs(System.currentTimeMillis() + delayMs - alarm.getTriggerAtMs()) < 2000);
    }

    @Test
    public void schedulesOneExactAlarmThatANewCallReplaces() {
        AndroidNotifications.SendNotifications("Title", "Text", 90, activity);
        assertOneAlarmIn(90_000L);
        AndroidNotifications.SendNotifications("Title", "Text", 30, activity);
        assertOneAlarmIn(30_000L);
        AndroidNotifications.SendNotifications("Title", "Text", 2592000, activity);
        // 2592000 seconds is 2_592_000_000 ms, which is above Integer.MAX_VALUE. This passes only
        // if the milliseconds are computed without int overflow.
        assertOneAlarmIn(2_592_000_000L);
    }

    @Test
    public void nullActivitySchedulesNothing() {
        AndroidNotifications.SendNotifications("Title", "Text", 90, null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmShowsNotificationThatARepeatReplaces() {
        Notification shown = scheduleAndFire("Title");
        assertEquals("Title", shadowOf(shown).getContentTitle());
        assertEquals("Text", shadowOf(shown).getContentText());
        assertEquals("CHANNEL_ID", shown.getChannelId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("CHANNEL_ID"));
        assertNotNull(shown.getLargeIcon());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Activity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Other", shadowOf(scheduleAndFire("Other")).getContentTitle());
    }

    @Test
    public void firedAlarmShowsNotificationWhenStoredActivityIsLost() {
        AndroidNotifications.SendNotifications("Kept", "Text", 90, activity);
        // A null activity schedules nothing and leaves the statics as a new process has them.
        AndroidNotifications.SendNotifications("Title", "Text", 90, null);
        // A receiver call with a bare intent posts nothing. The title seen later must therefore
        // come from the scheduled alarm's own intent.
        new AndroidNotifications().onReceive(activity, new Intent());
        assertEquals(0, notifications.size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kept", shadowOf(notifications.getNotification(101)).getContentTitle());
    }
}
