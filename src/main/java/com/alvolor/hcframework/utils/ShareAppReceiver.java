/*
 * Receives the broadcast that the share chooser's PendingIntent in ShareUtils fires once an app is
 * picked, and turns the chosen component's package into an app label. It writes that label into
 * the static ShareUtils.shareMethod, which ShareUtils.onActivityResult later reads and clears. Any
 * failure only logs and leaves the previous value in place.
 */
package com.alvolor.hcframework.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

// Records the label of the app chosen in the share chooser into ShareUtils.shareMethod
public class ShareAppReceiver extends BroadcastReceiver {
    private static final String TAG = "HCFramework";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Walks every extra and treats each value as a ComponentName; when several keys
            // resolve, the label from the last one wins.
            for (String key : Objects.requireNonNull(bundle).keySet()) {
                try {
                    // A value that is not a ComponentName throws ClassCastException, which the
                    // catch below absorbs so the loop moves on to the next key.
                    ComponentName componentInfo = (ComponentName) intent.getExtras()
                            .get(key);
                    // A null value ends the whole receive, so keys after it are never examined.
                    if (componentInfo == null) {
                        Log.i(TAG, "ShareAppReceiver.onReceive: componentInfo=null");
                        return;
                    }

                    final PackageManager packageManager = context.getPackageManager();
                    // getApplicationInfo throws NameNotFoundException for an unknown package, and
                    // the label is cast from CharSequence to String; both failures land in the
                    // catch.
                    ShareUtils.shareMethod = (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(componentInfo.getPackageName(),
                            PackageManager.GET_META_DATA));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i(TAG, "ShareAppReceiver.onReceive: getExtras=null");
            try {
                // Reads the chosen component from the standard EXTRA_CHOSEN_COMPONENT extra
                // instead of scanning keys.
                ComponentName componentInfo = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                if (componentInfo == null) {
                    Log.i(TAG, "ShareAppReceiver.onReceive: componentInfo=null");
                    return;
                }

                final PackageManager packageManager = context.getPackageManager();
                ShareUtils.shareMethod = (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(componentInfo.getPackageName(),
                        PackageManager.GET_META_DATA));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
