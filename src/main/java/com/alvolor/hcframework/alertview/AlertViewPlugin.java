package com.alvolor.hcframework.alertview;

import android.app.Activity;
import android.app.AlertDialog;

import com.alvolor.hcframework.utils.CallbackListener;
import com.alvolor.hcframework.utils.Utilities;

/**
 * Shows a two-button alert on the Unity activity, e.g. PermissionHelper's "go to settings" alert.
 */
public class AlertViewPlugin
{
    /**
     * Does nothing without the Unity activity. The dialog is built on the UI thread, since Unity
     * calls in from its own thread; it cannot be dismissed without choosing a button.
     */
    public static void show(final int titleRes, final int messageRes, final int acceptRes, final int cancelRes,
                            final CallbackListener onAccept, final CallbackListener onCancel)
    {
        final Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(acceptRes, (dialog, which) -> { if (onAccept != null) onAccept.onCallback(); })
                .setNegativeButton(cancelRes, (dialog, which) -> { if (onCancel != null) onCancel.onCallback(); })
                .show());
    }
}
