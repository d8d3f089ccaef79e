/*
 * Tests that MainActivity passes what it receives to the framework's singletons. Starting it gives
 * Utilities the application context and the activity itself. A notification tap's extras reach
 * NotificationUtils, both in the launching intent and in a later new intent. An activity result
 * for a share reaches ShareUtils, whose reply to Unity is read through Host.lastValue.
 */
package com.rentato.helix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.ShareUtils;
import com.alvolor.hcframework.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startHandsThePluginTheContextAndTheUnityActivity()
    {
        MainActivity activity = Host.start();

        // assertSame checks that the very instances are handed over, not equal copies.
        assertSame(activity.getApplicationContext(), Utilities.getInstance().getApplicationContext());
        assertSame(activity, Utilities.getInstance().getUnityActivity());
    }

    @Test
    public void notificationTapExtrasReachNotificationUtils()
    {
        Intent localTap = new Intent(Intent.ACTION_MAIN)
                .putExtra("appLaunchType", MainActivity.LAUNCH_TYPE_LOCAL_NOTIFICATION)
                .putExtra("tag", "daily");
        // setup runs create, start and resume with the tap intent, so the extras are read during
        // the start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, localTap).setup();
        assertTrue(NotificationUtils.isTapLocalNotification());
        assertEquals("daily", NotificationUtils.getTapNotificationTag());

        // A push tap while the game runs comes as a new intent.
        controller.newIntent(new Intent()
                .putExtra("appLaunchType", MainActivity.LAUNCH_TYPE_PUSH_NOTIFICATION)
                .putExtra("tag", "news"));
        // The new intent replaces the earlier local-tap state: the local flag turns false, the
        // push flag turns true and the tag becomes "news".
        assertFalse(NotificationUtils.isTapLocalNotification());
        assertTrue(NotificationUtils.isTapPushNotification());
        assertEquals("news", NotificationUtils.getTapNotificationTag());
    }

    @Test
    public void shareResultReachesShareUtils() throws Exception
    {
        MainActivity activity = Host.start();
        File screenshot = new File(ShareUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        // The test writes no bytes; the file only needs to exist in the internal screenshot
        // folder.
        new FileOutputStream(screenshot).close();

        ShareUtils.shareImage("Look", "", screenshot.getPath());
        ShadowActivity shadow = shadowOf(activity);
        // The share intent that the activity started for a result is answered with RESULT_OK and
        // no data, as if the share screen had closed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // A RESULT_OK answer reports Completed as true in the JSON sent to OnShareScreenComplete.
        assertEquals("{\"Method\":\"\",\"Completed\":true}", Host.lastValue("OnShareScreenComplete"));
    }
}
