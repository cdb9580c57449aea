package com.ixlelia.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

    private void assertOneAlarmIn(long delayMs) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(Math.abs(System.currentTimeMillis() + delayMs - alarm.getTriggerAtMs()) < 2000);
    }

    @Test
    public void schedulesOneExactAlarmThatANewCallReplaces() {
        AndroidNotifications.SendNotifications("Title", "Text", 90, activity);
        assertOneAlarmIn(90_000L);
        AndroidNotifications.SendNotifications("Title", "Text", 30, activity);
        assertOneAlarmIn(30_000L);
    }

    @Test
    public void nullActivitySchedulesNothing() {
        AndroidNotifications.SendNotifications("Title", "Text", 90, null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
