/*
 * Shares an image or video file through a system chooser and reports the outcome to the Unity
 * object HCFrameworkReceiver. Each share exposes the file through a FileProvider and builds an
 * ACTION_SEND intent. It attaches a broadcast PendingIntent so that ShareAppReceiver records the
 * chosen app's label in shareMethod. The host activity must forward its result to
 * onActivityResult, which sends a JSON of that label and a completion flag to Unity and then
 * clears shareMethod. The receiver needs to run before that result arrives; otherwise Method is
 * sent as an empty string. The class also offers helpers that resolve a cache "share" directory
 * and an external files directory.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alvolor.hcframework.R;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils {
    /**
     * The two request codes are the only way onActivityResult tells an image share from a video
     * share.
     */
    private static final int SHARE_IMAGE_REQUEST_CODE = 783;
    private static final int SHARE_VIDEO_REQUEST_CODE = 784;
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Shared state between ShareAppReceiver (writer) and onActivityResult (reader and resetter);
     * an empty value means no app was recorded.
     */
    public static String shareMethod = "";

    public static void shareImage(final String message, final String subject, final String filePath) {
        final Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        final Activity currentActivity = Utilities.getInstance().getUnityActivity();
        if (currentActivity == null) {
            return;
        }

        File imageFile = new File(filePath);
        // The authority is the package name plus ".provider"; getUriForFile throws
        // IllegalArgumentException if the file lies outside the paths configured for that
        // provider.
        final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // subject must be non-null; an empty subject is simply left out of the intent.
        if (!subject.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The MIME type is fixed to image/png whatever the file actually contains.
        shareIntent.setType("image/png");

        // The receiver gets the chosen app's component, used to record the share method
        // (the chooser fills it in, which an immutable PendingIntent would drop).
        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Image and video shares both use request code 0 with the same receiver intent, so they
        // share one PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on each call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ShareAppReceiver.class),
                flags);

        currentActivity.startActivityForResult(Intent.createChooser(shareIntent, Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app), pendingIntent.getIntentSender()), SHARE_IMAGE_REQUEST_CODE);
    }

    public static void shareVideo(final String message, final String subject, final String filePath) {
        final Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        final Activity currentActivity = Utilities.getInstance().getUnityActivity();
        if (currentActivity == null) {
            return;
        }

        final File videoFile = new File(filePath);
        final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (!subject.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The wildcard type lets targets that accept any video format appear in the chooser.
        shareIntent.setType("video/*");

        // The receiver gets the chosen app's component, used to record the share method
        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ShareAppReceiver.class),
                flags);

        currentActivity.startActivityForResult(Intent.createChooser(shareIntent, Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app), pendingIntent.getIntentSender()), SHARE_VIDEO_REQUEST_CODE);
    }

    /**
     * Request codes other than the two share codes are ignored. Completed is sent as true whenever
     * a share code matches; for example, a recorded label "Mail" produces
     * {"Method":"Mail","Completed":true}.
     */
    public static void onActivityResult(int requestCode, Intent data) {
        if (requestCode == SHARE_IMAGE_REQUEST_CODE) {
            JSONObject resultsJson = new JSONObject();
            try {
                resultsJson.put("Method", shareMethod);
                resultsJson.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareScreenComplete", resultsJson.toString());
            // Clearing the label keeps a later share, whose receiver may never fire, from
            // reporting this app again.
            shareMethod = "";
        } else if (requestCode == SHARE_VIDEO_REQUEST_CODE) {
            JSONObject resultsJson = new JSONObject();
            try {
                resultsJson.put("Method", shareMethod);
                resultsJson.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareVideoComplete", resultsJson.toString());
            shareMethod = "";
        }
    }

    /**
     * @return path of the "share" directory in the app cache, created if missing; empty if there is no context
     */
    public static String getInternalScreenshotDirectoryPath() {
        Context context = Utilities.getInstance().getApplicationContext();

        if (context != null) {
            // The path is the cache directory plus "/share"; mkdirs also creates any missing
            // parents.
            String path = context.getCacheDir().toString() + File.separator + "share";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            return file.getAbsolutePath();
        }

        return "";
    }

    /**
     * @return path of the app's external files directory, preferring the second volume if present;
     * null if external storage is not writable, empty if there is no context
     */
    public static String getExternalFilesPath() {
        // Check if we can read or write to external storage
        if (isExternalStorageWritable()) {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context == null) {
                return "";
            }

            // One entry per storage volume: index 0 is the primary volume, and any later index is
            // a secondary volume such as removable storage.
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            // With two or more volumes (for example length 2), the second volume is preferred;
            // with only one, the primary is used.
            if (files.length > 1) {
                File file = files[1];

                // The second volume may be unavailable
                if (file == null) {
                    return context.getExternalFilesDir(null).getAbsolutePath();
                }

                return file.getAbsolutePath();
            } else {
                return context.getExternalFilesDir(null).getAbsolutePath();
            }
        }
        // null here means storage is not mounted, unlike the empty string returned when there is
        // no context.
        return null;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

}
