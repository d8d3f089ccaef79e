/*
 * Builds and posts app notifications, creates their channels, and holds tap state for the app.
 * getNotificationPendingIntent builds a tap intent that reopens the app's launch activity with a
 * launch type and a tag. buildNotification posts a notification with that intent. On Android O and
 * later it goes through getNotification and the channel chosen by getChannelId; below O it uses
 * NotificationCompat. createNotificationChannel covers only the Default and Badge types. A lazily
 * created singleton keeps the tap flags and tag, reached through static setters and getters.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationUtils
{
    private static final String TAG = "HCFramework";

    /**
     * The channel ids persist on the device once created; a changed id yields a new channel beside
     * the old one.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_channel";
    private static final String SILENT_NOTIFICATION_CHANNEL_ID = "silent_channel";
    private static final String SCREEN_RECORDING_NOTIFICATION_CHANNEL_ID = "screen_recording_channel";

    private static final CharSequence DEFAULT_CHANNEL_NAME = "Default Notification Channel";
    private static final CharSequence SILENT_CHANNEL_NAME = "Silent Notification Channel";
    private static final CharSequence SCREEN_RECORDING_CHANNEL_NAME = "Screen Recording Notification Channel";

    public static NotificationUtils getInstance ()
    {
        return NotificationUtils.SingletonHolder.s_Instance;
    }

    /**
     * The instance is created when getInstance first touches this holder class, under JVM
     * class-initialization rules.
     */
    private static class SingletonHolder
    {
        private static final NotificationUtils s_Instance = new NotificationUtils();
    }

    /**
     * Returns null when the context, the package info or a launch intent is missing, so callers
     * must accept null.
     */
    public PendingIntent getNotificationPendingIntent (Context context, String appLaunchType, String tag, int requestCode)
    {
        if (context == null)
        {
            Log.e(TAG, "getNotificationPendingIntent: context = null");
            return null;
        }

        String packageName = null;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "getPackageName error=" + e.getMessage());
        }

        if (packageName == null) return null;

        // This is null when the package declares no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return null;

        intent.putExtra("appLaunchType", appLaunchType);
        intent.putExtra("tag", tag);
        // setFlags replaces all flags the launch intent carried, leaving only single-top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code keeps tap intents apart; reusing a code overwrites the earlier extras.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posting again with the same notificationID replaces the notification already shown under it.
     */
    public static void buildNotification(Context context, String title, String body, PendingIntent intent, int notificationID, ChannelType channelType)
    {
        if (context == null)
        {
            Log.e(TAG, "buildNotification: context = null");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = getNotification(context, title, body, intent, channelType);
            if (notificationManager != null) notificationManager.notify(notificationID, notification);
        }
        else
        {
            // Below O, NotificationCompat ignores the channel id, so sound is requested here
            // through setDefaults instead.
            String channelId = getChannelId(channelType);
            int smallIcon = getSmallIcon(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(intent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);
            // Badge notifications skip the expanded text style and stay a single collapsed line.
            if (channelType != ChannelType.Badge) builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            if (notificationManager != null) notificationManager.notify(notificationID, builder.build());
        }
    }

    public static int getSmallIcon (Context context)
    {
        if (context == null)
        {
            Log.e(TAG, "getSmallIcon: context = null");
            return 0;
        }
        // getIdentifier returns 0 when the app has no drawable named notification_icon.
        return context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
    }

    public static String getChannelId (ChannelType channelType)
    {
        switch (channelType)
        {
            case Default:
            // The default label shares the Default branch, so any unlisted constant maps to the
            // default channel.
            default:
                return DEFAULT_NOTIFICATION_CHANNEL_ID;
            case Badge:
                return SILENT_NOTIFICATION_CHANNEL_ID;
            case ScreenRecording:
                return SCREEN_RECORDING_NOTIFICATION_CHANNEL_ID;
        }
    }

    public static CharSequence getChannelName (ChannelType channelType)
    {
        switch (channelType)
        {
            case Default:
            default:
                return DEFAULT_CHANNEL_NAME;
            case Badge:
                return SILENT_CHANNEL_NAME;
            case ScreenRecording:
                return SCREEN_RECORDING_CHANNEL_NAME;
        }
    }

    public static Notification getNotification(Context context, String title, String body, PendingIntent intent, ChannelType channelType)
    {
        // Returns null below O or without a context; buildNotification calls this only on O and
        // later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) return null;

        String channelId = getChannelId(channelType);
        int smallIcon = getSmallIcon(context);
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(intent);
        if (channelType != ChannelType.Badge) builder.setStyle(new Notification.BigTextStyle().bigText(body));
        return builder.build();
    }

    /**
     * ScreenRecording falls through to default, so this creates no channel for it. For a channel
     * id that already exists, Android applies only name and description changes from a new call.
     */
    public static void createNotificationChannel (NotificationManager notificationManager, ChannelType channelType)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        switch(channelType)
        {
            case Default:
                NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(defaultChannel);
                break;
            case Badge:
                // Minimum importance with a badge and secret lockscreen visibility, so the
                // notification shows mainly as an app-icon badge.
                NotificationChannel silentChannel = new NotificationChannel(SILENT_NOTIFICATION_CHANNEL_ID, SILENT_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
                silentChannel.setDescription(SILENT_CHANNEL_NAME.toString());
                silentChannel.setShowBadge(true);
                silentChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(silentChannel);
                break;
            default:
                break;
        }
    }

    /**
     * Instance fields on the singleton, written and read only through the static accessors below.
     */
    private boolean isTapLocalNotification;
    private boolean isTapPush;
    private String tapNotificationTag;

    public static void setIsTapLocalNotification (boolean isTapLocalNotification)
    {
        getInstance().isTapLocalNotification = isTapLocalNotification;
    }

    public static boolean isTapLocalNotification ()
    {
        return getInstance().isTapLocalNotification;
    }

    public static void setIsTapPushNotification (boolean isTapPush)
    {
        getInstance().isTapPush = isTapPush;
    }

    public static boolean isTapPushNotification ()
    {
        return getInstance().isTapPush;
    }

    public static void setTapNotificationTag (String tag)
    {
        getInstance().tapNotificationTag = tag;
    }

    public static String getTapNotificationTag ()
    {
        return getInstance().tapNotificationTag;
    }

    /**
     * Ordinals are sent as ints in alarm extras, so reordering these constants changes what
     * pending alarms carry.
     */
    public enum ChannelType
    {
        Default,
        Badge,
        ScreenRecording
    }
}
