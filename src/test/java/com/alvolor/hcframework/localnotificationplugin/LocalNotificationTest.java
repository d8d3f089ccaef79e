/*
 * Schedules local notifications through the plug-in and checks the alarms it sets, the
 * notifications those alarms post when fired, and what tapping one tells the game. Alarms are read
 * from the shadow AlarmManager, and each one's id is the requestCode extra saved in its
 * PendingIntent; the same id keys the posted notification. Firing an alarm sends its
 * PendingIntent, and the main looper must run before the notification appears.
 */
package com.alvolor.hcframework.localnotificationplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.hcframework.notification.NotificationUtils;
import com.rentato.helix.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Reads the id the plug-in stored in the alarm's intent; -1 means the extra is missing.
     */
    private static int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1);
    }

    @Test
    public void alarmPostsTheNotificationWhoseTapLaunchesTheGame() throws Exception {
        Host.start();
        // Registers the channels the posted notifications are checked against.
        LocalNotificationPlugin.registerChannels();
        long now = System.currentTimeMillis();
        // Delay and repeat are in seconds: 60 becomes a trigger 60,000 ms after now, and a 0
        // repeat gives a one-shot alarm.
        LocalNotificationPlugin.add(60, "Come back", "Your crops are ready", "crops", 0);

        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // One second of slack covers the time between reading the clock and scheduling.
        assertEquals(now + 60_000, alarm.triggerAtTime, 1_000);
        assertEquals(0, alarm.interval);

        // Sending the PendingIntent fires the alarm; the notification is posted once the main
        // looper runs.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        int id = requestCode(alarm);
        Notification posted = shadowOf(notifications()).getNotification(id);
        assertEquals(NotificationUtils.DEFAULT_NOTIFICATION_CHANNEL_ID, posted.getChannelId());
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(0, posted.getSmallIcon().getResId());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Starting the activity with the tap intent records the tap as a local one, with its tag.
        Robolectric.buildActivity(com.rentato.helix.MainActivity.class, tap).setup();
        assertTrue(NotificationUtils.isTapLocalNotification());
        assertFalse(NotificationUtils.isTapPushNotification());
        assertEquals("crops", NotificationUtils.getTapNotificationTag());
    }

    @Test
    public void badgeAndRepeatingAlarmsAndTheirCancelling() throws Exception {
        Host.start();
        LocalNotificationPlugin.registerChannels();
        // A 3600-second repeat becomes an interval of 3,600,000 ms.
        LocalNotificationPlugin.add(10, "a", "first", "a", 3600);
        LocalNotificationPlugin.add(20, "b", "second", "b", 0);
        // A new process goes on after the stored id, so the earlier alarms stay scheduled.
        ReflectionHelpers.setStaticField(LocalNotificationPlugin.class, "currentId", 0);
        LocalNotificationPlugin.add(25, "c", "third", "c", 0);
        // The badge uses the fixed SILENT_ID request code, whatever the id counter holds.
        LocalNotificationPlugin.addBadge(30, "badge", 0);
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(4, scheduled.size());
        // Index 0 is the first alarm added, the repeating one, and index 3 the badge.
        assertEquals(3_600_000, scheduled.get(0).interval);

        ScheduledAlarm badge = scheduled.get(3);
        assertEquals(LocalNotificationPlugin.SILENT_ID, requestCode(badge));
        badge.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The badge notification is posted on the silent channel.
        assertEquals("silent_channel", shadowOf(notifications()).getNotification(LocalNotificationPlugin.SILENT_ID).getChannelId());

        // Cancelling by id removes only that one alarm.
        LocalNotificationPlugin.cancel(requestCode(scheduled.get(1)));
        assertEquals(3, alarms().getScheduledAlarms().size());
        // cancelAll leaves the badge alarm scheduled but clears every posted notification; only
        // cancelBadge removes the badge alarm.
        LocalNotificationPlugin.cancelAll();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications().getActiveNotifications().length);
        LocalNotificationPlugin.cancelBadge();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
