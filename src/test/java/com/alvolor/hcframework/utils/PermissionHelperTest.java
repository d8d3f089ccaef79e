/*
 * Drives the permission helper through the outcomes of storage, audio and notification requests:
 * asking, asking again after a denial, showing an alert that leads to the app's settings, and
 * answering at once when already granted. Outcomes reach the game as messages such as
 * "OnStoragePermissionGranted false", read through Host; answers to system requests come back
 * through the activity's onRequestPermissionsResult. Alerts are found as the latest AlertDialog
 * and clicked, with the main looper run afterwards so their handlers finish.
 */
package com.alvolor.hcframework.utils;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.rentato.helix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * Clicks the button, then runs the main looper so the listener's work is done before any
     * check.
     */
    private static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageAskedFirstAgainAfterDenialThenAlertLeadsToSettings() {
        Activity activity = Host.start();
        // Not granted and never asked: the system is asked with REQUEST_WRITE_STORAGE.
        PermissionHelper.checkStoragePermission();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionHelper.REQUEST_WRITE_STORAGE, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The answer comes back through the start to ScreenRecordingHandler.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("false", Host.lastValue("OnStoragePermissionGranted"));

        // Denied once: the system offers a rationale, and the request is made again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        PermissionHelper.checkStoragePermission();
        assertEquals(PermissionHelper.REQUEST_WRITE_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // "Don't ask again": no rationale after the first ask, so the alert shows instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        // The message count is taken so later checks can tell whether the alert's buttons send
        // anything.
        int messages = Host.unity().size();
        PermissionHelper.checkStoragePermission();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.alvolor.hcframework.R.string.hcframework_permission_notification_storage_message),
                shadowOf(alert).getMessage().toString());
        // Earlier started activities are cleared so the next one read is the one the button
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(alert, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.rentato.helix", settings.getDataString());
        // Opening settings sends the game no answer.
        assertEquals(messages, Host.unity().size());

        // The same state shows the alert again; its cancel sends the denial as the first message
        // after the count, since the settings button sent none.
        PermissionHelper.checkStoragePermission();
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("OnStoragePermissionGranted false", Host.unity().get(messages));
    }

    @Test
    public void grantedPermissionsAnswerTrueAndResultsReachUnity() {
        Activity activity = Host.start();
        // All three permissions are granted before any check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, POST_NOTIFICATIONS);
        PermissionHelper.checkStoragePermission();
        PermissionHelper.checkAudioPermission();
        PermissionHelper.checkNotificationPermission();
        // Granted permissions are not requested; each check answers true at once, in call order.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("[OnStoragePermissionGranted true, OnAudioRecordingPermissionGranted true, OnNotificationPermissionGranted true]",
                Host.unity().toString());

        // A result passed through the activity reaches the game as "true".
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_AUDIO_RECORD, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true", Host.lastValue("OnAudioRecordingPermissionGranted"));
        // A cancelled request has no results and counts as denied.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_AUDIO_RECORD, new String[]{RECORD_AUDIO}, new int[0]);
        assertEquals("false", Host.lastValue("OnAudioRecordingPermissionGranted"));

        // The notification answer reaches the game through the start, by the same rule.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_NOTIFICATION, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true", Host.lastValue("OnNotificationPermissionGranted"));
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_NOTIFICATION, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("false", Host.lastValue("OnNotificationPermissionGranted"));
    }

    @Test
    public void audioAndNotificationAlertsCancelWithTheirOwnMessage() {
        Host.start();
        // The first call asks the system; the second, with no rationale set, shows the alert,
        // whose cancel reports audio as denied.
        PermissionHelper.checkAudioPermission();
        PermissionHelper.checkAudioPermission();
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        PermissionHelper.checkNotificationPermission();
        PermissionHelper.checkNotificationPermission();
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The audio request is still unanswered, so Android cancels the notification request at
        // once (an empty answer, a denial); then the alert's cancel.
        assertEquals("[OnAudioRecordingPermissionGranted false, OnNotificationPermissionGranted false, OnNotificationPermissionGranted false]",
                Host.unity().toString());
    }
}
