/*
 * Robolectric tests for ShareUtils. Sharing an image or a video starts a chooser, for a result,
 * around a send intent whose stream is a content URI built from the file's directory. The test
 * then plays the system's part: pick fires the chooser's result sender with a chosen component,
 * and receiveResult ends the share. The outcome is read back from what the host last received.
 * pick must run before receiveResult so that the chosen app's label is known when the completion
 * is reported.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.rentato.helix.Host;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    /**
     * The Robolectric application, whose package manager and file directories the tests work with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's part: the chooser reports the picked app through its callback. */
    private void pick(Intent chooser, String packageName, String label) throws Exception {
        // Installing a package under the chosen name lets the chosen component's app label be
        // looked up, which is what ends up as the reported method.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The chooser carries its own IntentSender; sending it with EXTRA_CHOSEN_COMPONENT tells
        // the share code which app was picked.
        chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class).sendIntent(app, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(packageName, packageName + ".Main")), null, null);
        // Runs whatever the sender queued on the main looper, so the pick is recorded before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareImageThroughTheChooserReportsThePickedApp() throws Exception {
        // The started activity is the one whose for-result starts the assertions inspect.
        Activity activity = Host.start();
        // A file in the internal screenshot directory, which is served under the "share" path
        // asserted below.
        File shot = new File(ShareUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        assertTrue(shot.createNewFile());
        ShareUtils.shareImage("Look!", "My score", shot.getPath());

        // The chooser is started for a result, so a result can later be delivered back to the same
        // activity.
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://com.rentato.helix.provider/share/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Share with", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));

        // Order matters: pick records "Chat", and the OK result then reports it with Completed
        // true.
        pick(chooser.intent, "com.example.chat", "Chat");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        JSONObject result = new JSONObject(Host.lastValue("OnShareScreenComplete"));
        assertEquals("Chat", result.getString("Method"));
        assertTrue(result.getBoolean("Completed"));
        // After reporting, the stored method is reset to empty, so a later share does not reuse
        // this pick.
        assertEquals("", ShareUtils.shareMethod);
    }

    @Test
    public void shareVideoFromExternalFilesWithoutSubject() throws Exception {
        Activity activity = Host.start();
        String external = ShareUtils.getExternalFilesPath();
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), external);
        File video = new File(external, "clip.mp4");
        assertTrue(video.createNewFile());
        // An empty subject leaves EXTRA_SUBJECT off the send intent altogether.
        ShareUtils.shareVideo("Watch", "", video.getPath());

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/*", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("content://com.rentato.helix.provider/external_files/clip.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        // Nothing picked: the result still comes, with an empty method.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // No pick was made, so the cancelled result reports an empty method under the video
        // completion key.
        assertEquals("", new JSONObject(Host.lastValue("OnShareVideoComplete")).getString("Method"));

        // With external storage unmounted, the external files path is null rather than a stale
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(ShareUtils.getExternalFilesPath());
    }
}
