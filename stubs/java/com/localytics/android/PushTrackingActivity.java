// Stand-in for the Localytics SDK's PushTrackingActivity, which can't be had here: a tapped push
// notification opens it; it counts the open and hands the tap's extras on to the app's launch
// activity.
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushTrackingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Localytics.handlePushNotificationOpened(getIntent());

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtras(getIntent());
            startActivity(launch);
        }
        finish();
    }
}
