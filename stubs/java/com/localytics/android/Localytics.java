// Stand-in for the Localytics analytics SDK, which can't be had here: it keeps sessions, opt-out,
// the customer id, custom dimensions, the push token and tagged events as records, holds them
// while uploading is paused, and "uploads" by logging each record under the tag "Localytics".
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Localytics
{
    private static final String TAG = "Localytics";

    private static boolean integrated;
    private static boolean uploadPaused;
    private static boolean optedOut;
    private static boolean loggingEnabled;
    private static boolean testModeEnabled;
    private static boolean sessionOpen;
    private static int sessionCount;
    private static String customerId;
    private static String pushToken;
    private static final Map<Integer, String> dimensions = new TreeMap<Integer, String>();
    private static final List<String> records = new ArrayList<String>();
    private static Application lifecycleApplication;

    public static synchronized void integrate(Context context)
    {
        integrated = true;
        Log.i(TAG, "integrated " + context.getPackageName());
    }

    /** Integrates, and sessions then follow the app's activities: open on start, close and upload on stop. */
    public static synchronized void autoIntegrate(Application application)
    {
        integrate(application);
        if (lifecycleApplication == application) return;
        lifecycleApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) { openSession(); }
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) { closeSession(); upload(); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Nothing is kept before integrate or while the user opted out. */
    private static synchronized void record(String record)
    {
        if (!integrated || optedOut) return;
        records.add(record);
        if (loggingEnabled) Log.d(TAG, "queued " + record);
    }

    /** Who the records are about: the customer id and dimensions set so far. */
    private static String profile()
    {
        return " customer " + customerId + " dimensions " + dimensions;
    }

    public static synchronized void upload()
    {
        if (uploadPaused) return;
        for (String record : records) {
            Log.i(TAG, "upload " + record);
        }
        records.clear();
    }

    public static synchronized void pauseDataUploading(boolean pause)
    {
        uploadPaused = pause;
    }

    public static synchronized void setOptedOut(boolean optOut)
    {
        optedOut = optOut;
        if (optOut) records.clear();
    }

    /** One opt-out here: the stand-in keeps nothing that a privacy opt-out would treat apart. */
    public static void setPrivacyOptedOut(boolean optOut)
    {
        setOptedOut(optOut);
    }

    public static synchronized void setCustomerId(String id)
    {
        customerId = id;
    }

    public static synchronized void setCustomDimension(int dimension, String value)
    {
        if (value == null) {
            dimensions.remove(dimension);
        } else {
            dimensions.put(dimension, value);
        }
    }

    public static synchronized void openSession()
    {
        if (sessionOpen) return;
        sessionOpen = true;
        sessionCount++;
        record("session open #" + sessionCount + profile());
    }

    public static synchronized void closeSession()
    {
        if (!sessionOpen) return;
        sessionOpen = false;
        record("session close #" + sessionCount + profile());
    }

    public static void tagEvent(String name)
    {
        tagEvent(name, new TreeMap<String, String>());
    }

    public static synchronized void tagEvent(String name, Map<String, String> attributes)
    {
        record("event " + name + " " + new TreeMap<String, String>(attributes) + profile());
    }

    public static synchronized void setPushRegistrationId(String token)
    {
        pushToken = token;
        record("push token " + token);
    }

    /** No push service gives tokens here, so the token is made on the device, once per process. */
    public static synchronized void registerPush()
    {
        if (pushToken == null) setPushRegistrationId(UUID.randomUUID().toString());
    }

    public static void tagPushReceivedEvent(Bundle bundle)
    {
        record("push received " + extras(bundle));
    }

    public static void handleFirebaseMessage(Map<String, String> message)
    {
        record("push received " + new TreeMap<String, String>(message));
    }

    /** Counts the tap of a push notification, which opens PushTrackingActivity. */
    public static void handlePushNotificationOpened(Intent intent)
    {
        if (intent == null || intent.getComponent() == null) return;
        if (!PushTrackingActivity.class.getName().equals(intent.getComponent().getClassName())) return;
        record("push opened " + extras(intent.getExtras()));
    }

    private static Map<String, String> extras(Bundle bundle)
    {
        Map<String, String> map = new TreeMap<String, String>();
        if (bundle == null) return map;
        for (String key : bundle.keySet()) {
            map.put(key, String.valueOf(bundle.get(key)));
        }
        return map;
    }

    public static synchronized void setLoggingEnabled(boolean enabled)
    {
        loggingEnabled = enabled;
    }

    public static synchronized void setTestModeEnabled(boolean enabled)
    {
        testModeEnabled = enabled;
    }

    /** A test-mode link opens campaign previews; the stand-in has no campaigns, so it only notes it. */
    public static synchronized boolean handleTestMode(Intent intent)
    {
        if (!testModeEnabled || intent == null || intent.getData() == null) return false;
        Log.i(TAG, "test mode link " + intent.getData());
        return true;
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        handleTestMode(intent);
    }

    // The stand-in has no in-app campaigns, so there is nothing to display or dismiss.
    public static void setInAppMessageDisplayActivity(Activity activity) {}

    public static void clearInAppMessageDisplayActivity() {}

    public static void dismissCurrentInAppMessage() {}
}
