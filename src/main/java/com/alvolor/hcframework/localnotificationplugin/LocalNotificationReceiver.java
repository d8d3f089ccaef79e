package com.alvolor.hcframework.localnotificationplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.notification.NotificationUtils;

/**
 * Receives the alarms that LocalNotificationPlugin schedules and posts their notification. A tap
 * launches the app with appLaunchType "LocalNotification" and the alarm's tag.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
    private static final String APP_LAUNCH_TYPE = "LocalNotification";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context == null) return;

        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String tag = intent.getStringExtra("tag");
        // The request code doubles as the notification id, so cancel(id) removes both.
        int requestCode = intent.getIntExtra("requestCode", LocalNotificationPlugin.DEFAULT_ID);
        NotificationUtils.ChannelType channelType = NotificationUtils.ChannelType.values()[
                intent.getIntExtra("channelType", NotificationUtils.ChannelType.Default.ordinal())];

        PendingIntent pendingIntent = NotificationUtils.getInstance().getNotificationPendingIntent(context, APP_LAUNCH_TYPE, tag, requestCode);
        NotificationUtils.buildNotification(context, title, content, pendingIntent, requestCode, channelType);
    }
}
