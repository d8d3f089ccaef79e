package com.rentato.helix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.PhoenixUtilities;
import com.alvolor.hcframework.utils.ShareUtils;
import com.alvolor.hcframework.utils.Utilities;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity runs in it, and it hands the plug-in its context and the activity
 * callbacks the plug-in needs.
 */
public class MainActivity extends UnityPlayerActivity
{
    /** "appLaunchType" of the tap intent that LocalNotificationReceiver posts. */
    public static final String LAUNCH_TYPE_LOCAL_NOTIFICATION = "LocalNotification";
    /** "appLaunchType" of a tapped push notification. */
    public static final String LAUNCH_TYPE_PUSH_NOTIFICATION = "PushNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The engine's part comes first: it makes this activity UnityPlayer.currentActivity,
        // which the plug-in's init calls look up.
        super.onCreate(savedInstanceState);

        Utilities.getInstance().setAppCreateTime();
        Utilities.getInstance().init(getApplicationContext());
        PhoenixUtilities.getInstance().init(getApplicationContext());
        KaCrashLogger.getInstance().init(getApplicationContext());
        // The screen-capture prompt is started from this context, so it must be the activity.
        ScreenRecordingHandler.getInstance().init(this);
        // Analytics starts paused: the game unpauses it (pauseDataUploading(false)) once it may
        // send, which sets the customer id and opens the first session.
        LocalyticsPlugin.integrate(getApplication(), true);

        readNotificationTap(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        readNotificationTap(intent);
        LocalyticsPlugin.onNewIntent(this, intent);
    }

    /** A tapped notification launches the app with these extras; the game reads them later. */
    private void readNotificationTap(Intent intent)
    {
        if (intent == null) return;
        String launchType = intent.getStringExtra("appLaunchType");
        if (launchType == null) return;
        NotificationUtils.setIsTapLocalNotification(LAUNCH_TYPE_LOCAL_NOTIFICATION.equals(launchType));
        NotificationUtils.setIsTapPushNotification(LAUNCH_TYPE_PUSH_NOTIFICATION.equals(launchType));
        NotificationUtils.setTapNotificationTag(intent.getStringExtra("tag"));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LocalyticsPlugin.onActivityStarted(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalyticsPlugin.onActivityResumed(this);
        IapPlugin.onActivityResume();
    }

    @Override
    protected void onPause()
    {
        LocalyticsPlugin.onActivityPaused();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        LocalyticsPlugin.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        IapPlugin.onActivityDestroy();
        ScreenRecordingHandler.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ShareUtils.onActivityResult(requestCode, data);
        ScreenRecordingHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenRecordingHandler.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The handler takes only the recording codes; the notification answer goes to the game here.
        if (requestCode == PermissionHelper.REQUEST_NOTIFICATION)
        {
            PermissionHelper.notificationPermissionGranted(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
