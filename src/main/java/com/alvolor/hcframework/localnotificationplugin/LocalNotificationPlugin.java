/*
 * Schedules local notifications as AlarmManager broadcasts to LocalNotificationReceiver, and
 * cancels them. Regular notifications take request codes from a counter that starts at 100. The
 * counter lives both in a static field and in UserDefaults, so cancelAll can walk every code
 * issued, even by an earlier process. Badge notifications all share the single code 9999. The
 * request code used for the PendingIntent is also the notification id that cancel removes.
 * registerChannels creates the Default and Badge channels these notifications are posted to.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.Utilities;

import java.lang.reflect.Method;

public class LocalNotificationPlugin
{
    private static final String TAG = "HCFramework";
    /**
     * UserDefaults key holding the last request code that add scheduled; cancelAll writes 0 here.
     */
    private static final String PREFERENCES_CURRENT_ID = "hcframework_local_notification_current_id";
    /**
     * First request code for regular notifications and the lower bound of the loop in cancelAll.
     */
    static final int DEFAULT_ID = 100;
    /**
     * Fixed request code shared by every badge alarm and the badge notification.
     */
    static final int SILENT_ID = 9999;
    /**
     * Zero means the counter has not yet been read from UserDefaults in this process.
     */
    private static int currentId;
    /**
     * Cached reflective handle, filled on the first check on Android 12 or later.
     */
    private static Method canScheduleExactAlarms;

    public static void registerChannels ()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Default);
                NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Badge);
            }
        }
    }

    /**
     * Schedules one notification delay seconds from now; repeatInterval above zero repeats it
     * every that many seconds, and zero or less fires once. Exceptions are printed and swallowed,
     * so the caller gets no failure signal.
     */
    public static void add (int delay, String title, String content, String tag, int repeatInterval)
    {
        try
        {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context != null)
            {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null)
                {
                    // While currentId is 0, the first call continues after the stored id (100 when
                    // none is stored), so alarms of an earlier process are kept; each later call
                    // uses the next number.
                    if (currentId == 0)
                    {
                        // Stored 0 (or nothing) gives max(100, 1) = 100, and stored 104 gives 105.
                        currentId = Math.max(DEFAULT_ID, UserDefaults.getInt(PREFERENCES_CURRENT_ID) + 1);
                    }
                    else
                    {
                        ++currentId;
                    }

                    // Extras ride along to the receiver; the explicit component class is what
                    // cancel later matches on.
                    Intent intent = new Intent(context, LocalNotificationReceiver.class);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);
                    intent.putExtra("tag", tag);
                    intent.putExtra("requestCode", currentId);
                    // The enum is sent as its ordinal int, so the order of ChannelType constants
                    // defines these numbers.
                    intent.putExtra("channelType", NotificationUtils.ChannelType.Default.ordinal());
                    // PendingIntent matching ignores extras, so the request code alone keeps each
                    // notification's PendingIntent separate; FLAG_UPDATE_CURRENT refreshes the
                    // extras if a code is reused.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, currentId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The long literal keeps the multiply in long: delay 3,000,000 s gives
                    // 3,000,000,000 ms, past the int maximum.
                    long triggerTime = System.currentTimeMillis() + delay * 1000L;

                    if (repeatInterval <= 0)
                    {
                        // Exact delivery is used when allowed; otherwise set lets the system defer
                        // the alarm.
                        if (canScheduleExactAlarms(alarmManager))
                        {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        }
                        else
                        {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        }
                    }
                    else
                    {
                        // The first fire is near triggerTime, then roughly every interval, with
                        // the system free to batch them.
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, repeatInterval * 1000L, pendingIntent);
                    }

                    // The id is stored only after scheduling, so the next process continues after
                    // it.
                    UserDefaults.putInt(PREFERENCES_CURRENT_ID, currentId);
                    UserDefaults.synchronize();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every call reuses SILENT_ID, so AlarmManager drops any pending badge alarm for the same
     * PendingIntent and keeps only the newest.
     */
    public static void addBadge (int delay, String title, int repeatInterval)
    {
        try
        {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context != null)
            {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null)
                {
                    Intent intent = new Intent(context, LocalNotificationReceiver.class);
                    intent.putExtra("title", title);
                    intent.putExtra("content", "");
                    intent.putExtra("tag", "Badge");
                    intent.putExtra("requestCode", SILENT_ID);
                    intent.putExtra("channelType", NotificationUtils.ChannelType.Badge.ordinal());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SILENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    long triggerTime = System.currentTimeMillis() + delay * 1000L;

                    if (repeatInterval <= 0)
                    {
                        if (canScheduleExactAlarms(alarmManager))
                        {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        }
                        else
                        {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        }
                    }
                    else
                    {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, repeatInterval * 1000L, pendingIntent);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A bare intent to the same receiver with the same request code matches the scheduled
     * PendingIntent, because extras are not compared. The shown notification with that id is
     * removed as well.
     */
    public static void cancel (int id)
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null)
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {
                Intent intent = new Intent(context, LocalNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                {
                    notificationManager.cancel(id);
                }
            }
        }
    }

    public static void cancelAll ()
    {
        // Stored 0 skips the loop entirely; stored 103 cancels 100 through 103.
        int lastId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
        for (int i = DEFAULT_ID; i <= lastId; ++i)
        {
            cancel(i);
        }

        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.cancelAll();

                // Because the counter is now non-zero, the next add in this process increments it
                // to 101. This reset happens only when a NotificationManager was obtained.
                currentId = DEFAULT_ID;

                // Stored 0 makes a new process restart at 100 through the max in add.
                UserDefaults.putInt(PREFERENCES_CURRENT_ID, 0);
                UserDefaults.synchronize();
            }
        }
    }

    public static void cancelBadge ()
    {
        cancel(SILENT_ID);
    }

    // Looked up by reflection so older SDKs still load the class
    private static boolean canScheduleExactAlarms (AlarmManager alarmManager)
    {
        // Below Android 12 there is no permission to check, so exact alarms are always used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;

        try
        {
            if (canScheduleExactAlarms == null) canScheduleExactAlarms = AlarmManager.class.getMethod("canScheduleExactAlarms");
            return (boolean) canScheduleExactAlarms.invoke(alarmManager);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached when reflection fails, which makes callers fall back to the inexact set.
        return false;
    }
}
