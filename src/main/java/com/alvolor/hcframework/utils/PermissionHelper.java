package com.alvolor.hcframework.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.core.UserDefaults;

/**
 * Helper class to help manage Android Permissions. Methods to facilitate in
 * 1. Checking if user has/hasn't granted permission access and to show rationale alert dialog box as needed
 * 2. Returns either true/false depending if user grants permission. Component (i.e. Service, Plugin, etc) that needs permission
 * is responsible for taking action depending on whether or not permission was granted
 * 3. Determination for when to show rationale alert is only responsible by checking if permission has already been asked, which is saved into UserDefaults
 * A convenient method to check whether the Permission was granted or not is provided that takes care of all of this flow. This class also provides
 * methods to separately check the permission status and taking specific actions on demand on its own
 */
public class PermissionHelper {

    /**
     * Passed to requestPermissions. The answer comes back asynchronously to the activity's
     * onRequestPermissionsResult with this code, so the codes must stay distinct and non-negative.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    public static final int REQUEST_AUDIO_RECORD = 113;
    public static final int REQUEST_NOTIFICATION = 114;

    /**
     * Stored as UserDefaults keys. A missing key reads as true, meaning "never asked". The flag is
     * needed because shouldShowRequestPermissionRationale returns false both before the first
     * request and after "Don't ask again"; only this flag tells the two apart.
     */
    private static final String AUDIO_FIRST_ASK = "AUDIO_PERMISSION_FIRST_ASK";
    private static final String STORAGE_FIRST_ASK = "STORAGE_PERMISSION_FIRST_ASK";
    private static final String NOTIFICATION_FIRST_ASK = "NOTIFICATION_PERMISSION_FIRST_ASK";

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call from this class. It
     * must match the object in the Unity scene.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Checks for Storage permission status. If app has permission, storagePermissionGranted
     * message is sent back to Unity with value set to true
     * Else, depending on app state will either request permission, show a rationale, or launch app's settings
     */
    public static void checkStoragePermission() {
        // Both an application context and the Unity activity are required. If either is null,
        // nothing is requested and no message reaches Unity.
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null) {
            Activity currentActivity = Utilities.getInstance().getUnityActivity();
            if (currentActivity != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Already granted, so no system dialog is shown. Unity only gets the callback.
                    storagePermissionGranted(true);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //User has previously rejected permission request
                    //This means that Permission has already been requested at least one time
                    makeStoragePermissionRequest();
                    // Rationale is true only after a plain denial, so the permission has been
                    // asked before. The flag is cleared to match.
                    UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
                    // The flag is written after the request is issued, before the user answers,
                    // because requestPermissions returns at once.
                    UserDefaults.synchronize();
                } else if (UserDefaults.getBoolean(STORAGE_FIRST_ASK, true)) {
                    //First time app is asking for permission
                    makeStoragePermissionRequest();
                    // No rationale and the flag is still true means this is the first request.
                    // Once the flag is false and there is no rationale, the user chose "Don't ask
                    // again". The system dialog would then no longer appear, so the alert that
                    // leads to the settings screen is shown instead.
                    UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
                    UserDefaults.synchronize();
                } else {
                    //Display warning that storage permission is required and user will need to take action such as go to settings, and grant access
                    AlertViewPlugin.show(
                            R.string.hcframework_permission_notification_title,
                            R.string.hcframework_permission_notification_storage_message,
                            R.string.hcframework_permission_notification_button_accept,
                            R.string.hcframework_permission_notification_button_cancel,
                            () -> openAppInfo(),
                            () -> storagePermissionGranted(false));
                }
            }
        }
    }

    /**
     * Checks for Audio recording permission status. If app has permission, audioRecordingPermissionGranted
     * message is sent back to Unity with value set to true
     * Else, depending on app state will either request permission, show a rationale, or launch app's settings
     */
    public static void checkAudioPermission() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null) {
            Activity currentActivity = Utilities.getInstance().getUnityActivity();
            if (currentActivity != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    audioRecordingPermissionGranted(true);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.RECORD_AUDIO)) {
                    //User has previously rejected permission request
                    //This means that Permission has already been requested at least one time
                    makeAudioRecordingPermissionRequest();
                    UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
                    UserDefaults.synchronize();
                } else if (UserDefaults.getBoolean(AUDIO_FIRST_ASK, true)) {
                    //First time app is asking for permission
                    makeAudioRecordingPermissionRequest();
                    UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
                    UserDefaults.synchronize();
                } else {
                    //Display warning that audio permission is required and user will need to take action such as go to settings and grant access
                    AlertViewPlugin.show(
                            R.string.hcframework_permission_notification_title,
                            R.string.hcframework_permission_notification_audio_message,
                            R.string.hcframework_permission_notification_button_accept,
                            R.string.hcframework_permission_notification_button_cancel,
                            () -> openAppInfo(),
                            () -> audioRecordingPermissionGranted(false));
                }
            }
        }
    }

    /**
     * Checks for Notification permission status. If app has permission, notificationPermissionGranted
     * message is sent back to Unity with value set to true
     * Else, depending on app state will either request permission, show a rationale, or launch app's settings
     */
    public static void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that this method does
        // nothing and sends no message to Unity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context != null) {
                Activity currentActivity = Utilities.getInstance().getUnityActivity();
                if (currentActivity != null) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationPermissionGranted(true);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.POST_NOTIFICATIONS)) {
                        //User has previously rejected permission request
                        //This means that Permission has already been requested at least one time
                        makeNotificationPermissionRequest();
                        UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
                        UserDefaults.synchronize();
                    } else if (UserDefaults.getBoolean(NOTIFICATION_FIRST_ASK, true)) {
                        //First time app is asking for permission
                        makeNotificationPermissionRequest();
                        UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
                        UserDefaults.synchronize();
                    } else {
                        //Display warning that notification permission is required and user will need to take action such as go to settings and grant access
                        AlertViewPlugin.show(
                                R.string.hcframework_permission_notification_title,
                                R.string.hcframework_permission_notification_message,
                                R.string.hcframework_permission_notification_button_accept,
                                R.string.hcframework_permission_notification_button_cancel,
                                () -> openAppInfo(),
                                () -> notificationPermissionGranted(false));
                    }
                }
            }
        }
    }

    // Storage Permission Methods

    public static boolean isStoragePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Gets the permanently denied state of write storage permission.
     *
     * @return true if write storage permission was permanently denied
     */
    public static boolean isStoragePermissionPermanentlyDenied() {
        // Also true when there is no Unity activity.
        return isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A convenient method to check if write storage permission rationale shall be shown to user
     * (i.e. the user has denied permission request, but not selected the "Don't ask again" check box)
     *
     * @return True if a rationale should be shown for the write storage permission request
     */
    public static boolean shouldShowRequestStoragePermissionRationale() {
        final Activity activity = Utilities.getInstance().getUnityActivity();
        // Without an activity the rationale cannot be queried and is reported as not needed.
        if (activity == null) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Makes the write storage permission request
     */
    public static void makeStoragePermissionRequest() {
        makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    // Audio Recording Permission methods

    public static boolean isAudioRecordingPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Makes an audio recording permission request
     */
    public static void makeAudioRecordingPermissionRequest() {
        makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
    }

    // Notification Permission methods
    public static boolean isNotificationPermissionAllowed() {
        // Below API 33 notifications need no runtime grant, so they count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isPermissionAllowed(Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    public static boolean isNotificationPermissionPermanentlyDenied() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isPermissionPermanentlyDenied(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Below API 33 nothing can be denied.
        return false;
    }

    /**
     * Returns false below API 33 or when there is no Unity activity.
     */
    public static boolean shouldShowRequestNotificationPermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity activity = Utilities.getInstance().getUnityActivity();
            if (activity != null) {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        return false;
    }

    /**
     * Does nothing below API 33.
     */
    public static void makeNotificationPermissionRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            makePermissionRequest(Manifest.permission.POST_NOTIFICATIONS, REQUEST_NOTIFICATION);
        }
    }

    public static boolean isPhoneStatePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_PHONE_STATE);
    }

    // Helper methods

    /**
     * Gets the current status of permission access
     *
     * @param permission The permission to query for the status of
     * @return true if the permission has been granted, otherwise false
     */
    private static boolean isPermissionAllowed(String permission) {
        final Context context = Utilities.getInstance().getApplicationContext();
        // A null context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gets the permanently denied state of permission: not granted and no rationale
     * should be shown. Also true when there is no activity.
     *
     * @param permission The permission to query for the status of
     * @return true if the permission has been permanently denied
     */
    private static boolean isPermissionPermanentlyDenied(String permission) {
        final Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            // With no activity the state cannot be determined, and it is reported as denied.
            return true;
        }
        // The granted check must come first. Rationale is also false for a granted permission,
        // which would otherwise read as permanently denied.
        if (isPermissionAllowed(permission)) {
            return false;
        }
        // Rationale is also false before the very first request, so a never-asked permission
        // returns true here.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Makes a permission request. This will open a new screen on Android
     * asking if the user will permit access to the app. i.e. Allow or Deny
     *
     * @param permission  the permission to make a request for
     * @param requestCode the request code associated with the request
     */
    private static void makePermissionRequest(String permission, int requestCode) {
        final Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity != null) {
            // Does nothing without an activity. The result arrives later, keyed by requestCode.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Opens the phone's app info screen where the phone user can manually change permission access.
     */
    public static void openAppInfo() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        try {
            //Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI selects this app's own details page.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Required because the activity is started from the application context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //Open the generic Apps page:
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            // If the generic page is also missing, the ActivityNotFoundException from the next
            // line reaches the caller.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void audioRecordingPermissionGranted(boolean granted) {
        // Unity receives the flag as the string "true" or "false". The method name must exist on
        // the receiver object.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnAudioRecordingPermissionGranted", granted ? "true" : "false");
    }

    public static void storagePermissionGranted(boolean granted) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnStoragePermissionGranted", granted ? "true" : "false");
    }

    public static void notificationPermissionGranted(boolean granted) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnNotificationPermissionGranted", granted ? "true" : "false");
    }
}
