/*
 * Tests that drive the older LocalyticsPlugin of this package the way a game would, and read the
 * outcome from the "Localytics" log tag. Each test starts MainActivity through Host and lifts the
 * paused uploading through the hcframework plug-in. It then opts in or out, integrates, tags
 * events and stops the activity. The tests count "integrated" log lines for integrations and
 * "upload ..." lines for what was sent.
 */
package com.alvolor.unityplugins.analytics.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.localytics.android.PushTrackingActivity;
import com.rentato.helix.Host;
import com.rentato.helix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The older plug-in, as a game that still calls it would. */
@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest
{
    private static long logged(String prefix)
    {
        // Counts the log items under the "Localytics" tag whose message starts with the prefix, so
        // a prefix such as "event Level" matches with or without attributes after it.
        return ShadowLog.getLogsForTag("Localytics").stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    private static long uploaded(String record)
    {
        return logged("upload " + record);
    }

    /** The start leaves analytics paused until the game lets it send. */
    private static MainActivity start()
    {
        MainActivity activity = Host.start();
        // The fully qualified name picks the hcframework plug-in, which has the same simple name
        // as this package's class; passing false lifts the pause that start leaves in place.
        com.alvolor.hcframework.localytics.LocalyticsPlugin.pauseDataUploading(false);
        return activity;
    }

    @Test
    public void autoIntegrateHonoursTheStoredOptOut()
    {
        MainActivity activity = start();
        LocalyticsPlugin.autoIntegrate(activity.getApplication());
        LocalyticsPlugin.setOptOut();
        // This is the baseline count of integrations, taken while opted out, before the second
        // autoIntegrate.
        long integrations = logged("integrated");
        LocalyticsPlugin.autoIntegrate(activity.getApplication());
        LocalyticsPlugin.tagEvent("WhileOut");
        // While opted out, autoIntegrate adds no "integrated" line and the "WhileOut" event is
        // never uploaded.
        assertEquals(integrations, logged("integrated"));

        LocalyticsPlugin.setOptIn();
        LocalyticsPlugin.autoIntegrate(activity.getApplication());
        assertEquals(integrations + 1, logged("integrated"));
        LocalyticsPlugin.tagEvent("WhileIn");
        // The upload lines are checked only after this stop of the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertEquals(0, uploaded("event WhileOut"));
        assertEquals(1, uploaded("event WhileIn"));
    }

    @Test
    public void eventAttributesComeFromJsonAndABadStringTagsNothing()
    {
        MainActivity activity = start();
        LocalyticsPlugin.setOptIn();
        LocalyticsPlugin.autoIntegrate(activity.getApplication());
        LocalyticsPlugin.tagEvent("Level", "{\"stars\":3,\"name\":\"Cave\"}");
        LocalyticsPlugin.tagEvent("Broken", "stars=3");
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        // The JSON object's fields become the event's attributes in the upload line.
        assertEquals(1, uploaded("event Level {name=Cave, stars=3}"));
        // "stars=3" is not JSON, so the event is not tagged at all rather than tagged without
        // attributes.
        assertEquals(0, uploaded("event Broken"));
    }

    @Test
    public void thePushTrackingIntentCountsTheTapAndOpensTheGame()
    {
        MainActivity activity = start();
        LocalyticsPlugin.setOptIn();
        LocalyticsPlugin.autoIntegrate(activity.getApplication());
        Bundle push = new Bundle();
        push.putString("campaign", "spring");
        PendingIntent tap = LocalyticsPlugin.getPushTrackingIntent(7, push);
        // The pending intent's saved intent is what a tap on the notification would deliver.
        Intent sent = shadowOf(tap).getSavedIntent();

        PushTrackingActivity tracking = Robolectric.buildActivity(PushTrackingActivity.class, sent).create().get();
        Intent launched = shadowOf(tracking).getNextStartedActivity();
        // The tracking activity passes the tap on to MainActivity and copies the push's extras,
        // such as campaign=spring, into the launch intent.
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("spring", launched.getStringExtra("campaign"));
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertEquals(1, uploaded("push opened {campaign=spring}"));

        LocalyticsPlugin.setOptOut();
        // With opt-out, no tracking intent is made for the same arguments.
        assertNull(LocalyticsPlugin.getPushTrackingIntent(7, push));
        LocalyticsPlugin.setOptIn();
    }
}
