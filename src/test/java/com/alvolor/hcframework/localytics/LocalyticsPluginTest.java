/*
 * Checks when the analytics plug-in uploads: sessions open and close with the activity's start and
 * stop, data held while uploads are paused is replayed once, opting out stops the next
 * integration, and push settings reach the topic subscription. Every check reads the messages
 * logged under the "Localytics" tag, so counts are of log lines and cover everything since the log
 * was last cleared.
 */
package com.alvolor.hcframework.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rentato.helix.Host;
import com.rentato.helix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest
{
    /** What the analytics stand-in logged under its tag, e.g. "upload event Level {}...". */
    private static List<String> localytics()
    {
        // Keeps only the message text, in the order logged.
        return ShadowLog.getLogsForTag("Localytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long count(String prefix)
    {
        // Counts by prefix, so "upload event Level" matches every Level event.
        return localytics().stream().filter(msg -> msg.startsWith(prefix)).count();
    }

    private static String last()
    {
        List<String> logs = localytics();
        // The latest Localytics line; an empty log makes get throw.
        return logs.get(logs.size() - 1);
    }

    @Test
    public void sessionsFollowTheStartAndAPushIsUploadedAtStop()
    {
        MainActivity activity = Host.start();
        LocalyticsPlugin.setPrivacyOptedOut(false);
        assertTrue(LocalyticsPlugin.isInitialized());
        LocalyticsPlugin.pauseDataUploading(false);

        // The push is not uploaded on arrival; the stop uploads it, before the session close that
        // is logged last.
        LocalyticsPlugin.handleFirebaseMessage(Collections.singletonMap("message", "New level"));
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertTrue(last().startsWith("upload session close"));
        assertEquals(1, count("upload push received {message=New level}"));

        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        assertTrue(last().startsWith("upload session open"));
    }

    @Test
    public void whilePausedEventsAndTheTokenAreHeldThenReplayedOnce() throws Exception
    {
        Host.start();
        LocalyticsPlugin.setPrivacyOptedOut(false);
        // A new process: the replay runs once per process.
        Field postInitialized = LocalyticsPlugin.class.getDeclaredField("mIsPostInitialized");
        postInitialized.setAccessible(true);
        postInitialized.setBoolean(null, false);

        LocalyticsPlugin.pauseDataUploading(true);
        // Clearing here makes the counts cover only what happens while paused and afterwards.
        ShadowLog.clear();
        // 51 events are held but only 50 are replayed; Level0 is among the replayed ones.
        for (int i = 0; i < 51; i++) {
            LocalyticsPlugin.tagEvent("Level" + i, "{\"stars\":3}");
        }
        LocalyticsPlugin.setPushRegistraionId("token-1");
        assertEquals(0, count("upload"));

        // Resuming runs the post-initialisation, which replays the held events and the token;
        // attributes are logged as a map, so {"stars":3} shows as {stars=3}.
        LocalyticsPlugin.pauseDataUploading(false);
        assertTrue(LocalyticsPlugin.isPostInitialized());
        assertEquals(50, count("upload event Level"));
        assertEquals(1, count("upload event Level0 {stars=3}"));
        assertEquals(1, count("upload push token token-1"));

        // Once post-initialised, events tagged during a later pause are not replayed on resuming.
        LocalyticsPlugin.pauseDataUploading(true);
        LocalyticsPlugin.tagEvent("Later", "{}");
        LocalyticsPlugin.pauseDataUploading(false);
        assertEquals(0, count("upload event Later"));
    }

    @Test
    public void optingOutStopsTheNextIntegrate()
    {
        MainActivity activity = Host.start();
        LocalyticsPlugin.setPrivacyOptedOut(true);
        // While opted out, the event is not uploaded, not even at the stop.
        LocalyticsPlugin.tagEvent("Hidden", "{}");
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertEquals(0, count("upload event Hidden"));

        // The start before opting out integrated and this one does not, so the count stays 1;
        // after opting in, the next start brings it to 2.
        Host.start();
        assertEquals(1, count("integrated"));
        LocalyticsPlugin.setPrivacyOptedOut(false);
        Host.start();
        assertEquals(2, count("integrated"));
    }

    @Test
    public void disablingPushStoresTheFlagAndJoinsTheNewsTopic()
    {
        Host.start();
        // Disabling push stores the flag and subscribes to the news topic; enabling again leaves
        // the topic list empty.
        LocalyticsPlugin.setEnablePushNotification(false);
        assertFalse(LocalyticsPlugin.isPushEnabled());
        List<ShadowLog.LogItem> topics = ShadowLog.getLogsForTag("FirebaseMessaging");
        assertEquals("topics [news]", topics.get(topics.size() - 1).msg);

        LocalyticsPlugin.setEnablePushNotification(true);
        assertTrue(LocalyticsPlugin.isPushEnabled());
        topics = ShadowLog.getLogsForTag("FirebaseMessaging");
        assertEquals("topics []", topics.get(topics.size() - 1).msg);
    }
}
