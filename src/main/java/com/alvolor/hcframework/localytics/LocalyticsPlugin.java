/*
 * Wraps the Localytics SDK behind static methods that share one set of flags and cached values.
 * integrate must run first, and it is skipped entirely when an opt-out was stored earlier. Nearly
 * every other method returns early until integrate has run. While uploading is paused, the push
 * token, the latest new intent and any tagged events are held back: the token and intent in
 * fields, the events as JSON strings in UserDefaults. The activity lifecycle forwarders do nothing
 * during a pause. Calling pauseDataUploading(false) runs postInitialization, which replays the
 * held items once and uploads.
 */
package com.alvolor.hcframework.localytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.Utilities;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LocalyticsPlugin {

    private static final String TAG = "HCFramework";

    /**
     * These keys name UserDefaults entries. The event cache is a string set of JSON-encoded
     * events. The opt-out flag is written by setPrivacyOptedOut and checked by integrate, and the
     * push flag is written by setEnablePushNotification.
     */
    private static final String LOCALYTICS_EVENT_CACHE_KEY = "ALVOLOR_LOCALYTICS_EVENT_CACHE";
    private static final String LOCALYTICS_OPT_OUT_KEY = "ALVOLOR_LOCALYTICS_OPT_OUT";
    private static final String ENABLE_LOCALYTICS_PUSH_KEY = "ALVOLOR_ENABLE_LOCALYTICS_PUSH";

    /**
     * Set only by integrate and never cleared. Calls made before integrate are dropped rather than
     * queued.
     */
    private static boolean mIsInitialized;
    /**
     * Lets postInitialization complete its replay at most once per process.
     */
    private static boolean mIsPostInitialized;
    /**
     * While true, the token, intent and events are cached instead of sent, and the lifecycle
     * forwarders return early.
     */
    private static boolean mUploadingPaused;

    private static Context context;
    private static boolean mDidRegisterForPush = false;
    /**
     * Holds only the latest token received while paused; a second call overwrites it.
     */
    private static String mCachedPushToken;

    /**
     * Holds the most recent activity and intent passed to onNewIntent while paused; earlier ones
     * are overwritten.
     */
    private static Intent mCachedIntent;
    private static Activity mCachedActivity;

    public static void integrate (Application context, boolean pauseDataUploading) {
        // A stored opt-out returns before anything is set, leaving mIsInitialized false so every
        // guarded method stays inert for this process.
        boolean isOptOut = UserDefaults.getBoolean(LOCALYTICS_OPT_OUT_KEY, false);
        if (isOptOut) {
            return;
        }

        LocalyticsPlugin.context = context;
        mUploadingPaused = pauseDataUploading;
        Localytics.pauseDataUploading(pauseDataUploading);
        Localytics.integrate(LocalyticsPlugin.context);
        mIsInitialized = true;
    }

    public static void setPushRegistraionId(String registraionId) {

        if (!mIsInitialized) {
            return;
        }

        // A null ID asks Localytics to register for push itself. This happens at most once per
        // process because mDidRegisterForPush is never reset.
        if (registraionId == null) {
            if (!mDidRegisterForPush) {
                mDidRegisterForPush = true;
                Localytics.registerPush();
            }

            return;
        }

        // The token is kept for postInitialization, which sends it once uploading resumes.
        if (mUploadingPaused) {
            mCachedPushToken = registraionId;
            return;
        }

        if (LocalyticsPlugin.context == null) {
            return;
        }

        Localytics.integrate(LocalyticsPlugin.context);
        Localytics.setPushRegistrationId(registraionId);
    }

    public static void tagPushReceivedEvent(Bundle bundle) {
        if (!mIsInitialized) {
            return;
        }

        Localytics.tagPushReceivedEvent(bundle);
    }

    public static void setCustomDimension(int dimension, String value){
        if (!mIsInitialized) {
            return;
        }

        Localytics.setCustomDimension(dimension, value);
    }

    /**
     * The persisted flag is what integrate checks on later launches, so storing true keeps those
     * launches from integrating at all.
     */
    public static void setPrivacyOptedOut(boolean optedOut) {
        if (!mIsInitialized) {
            return;
        }

        Localytics.setPrivacyOptedOut(optedOut);

        UserDefaults.putBoolean(LOCALYTICS_OPT_OUT_KEY, optedOut);
        UserDefaults.synchronize();
    }

    /**
     * Resuming calls postInitialization, whose own flag limits the replay to the first resume;
     * later pause cycles only toggle the SDK upload state.
     */
    public static void pauseDataUploading (boolean pause) {
        mUploadingPaused = pause;
        Localytics.pauseDataUploading(mUploadingPaused);
        if (!mUploadingPaused) {
            postInitialization();
        }
    }

    /**
     * Customer ID and session are set before the cached token, intent and events are replayed, and
     * upload runs last. pauseDataUploading(false) clears the pause flag before calling here, so
     * the replayed onNewIntent and tagEvent calls go straight to Localytics.
     */
    public static void postInitialization() {
        if (mIsPostInitialized) return;

        if (!mIsInitialized) {
            return;
        }

        Localytics.setCustomerId(Utilities.getInstance().getAndroidId());
        Localytics.openSession();

        if (mCachedPushToken != null) {
            Localytics.setPushRegistrationId(mCachedPushToken);
            mCachedPushToken = null;
        }

        if (mCachedIntent != null && mCachedActivity != null) {
            LocalyticsPlugin.onNewIntent(mCachedActivity, mCachedIntent);
            mCachedActivity = null;
            mCachedIntent = null;
        }

        // The cache is a Set, so identical event strings are kept once and replay follows the
        // set's iteration order, not necessarily tagging order. Each string decodes to Name and
        // Attributes entries for the private tagEvent.
        Set<String> eventCache = UserDefaults.getStringSet(LOCALYTICS_EVENT_CACHE_KEY);
        if (eventCache != null && eventCache.size() > 0) {
            for (String jsonString : eventCache) {
                Map<String, String> map = LocalyticsPlugin.convertJSONToMap(jsonString);
                LocalyticsPlugin.tagEvent(map);
            }

            // The cache entry is removed only after every cached event has been passed to
            // tagEvent.
            UserDefaults.remove(LOCALYTICS_EVENT_CACHE_KEY);
            UserDefaults.synchronize();
        }

        Localytics.upload();

        // Returning early when not initialized leaves this false, so a later call can still
        // perform the replay.
        mIsPostInitialized = true;
    }

    /**
     * Saves the flag read by isPushEnabled, then enabling removes the "news" topic subscription
     * and disabling adds it. The topic call completes asynchronously, and a failed task is only
     * logged.
     */
    public static void setEnablePushNotification(boolean enable) {
        try {
            UserDefaults.putBoolean(ENABLE_LOCALYTICS_PUSH_KEY, enable);
            UserDefaults.synchronize();

            if (enable) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    DebugLog.d(TAG, "news" + " unsubscribe failed");
                                }
                            }
                        });
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("news")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    DebugLog.d(TAG, "news" + " subscribe failed");
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true when setEnablePushNotification has never stored a value.
     */
    public static boolean isPushEnabled () {
        return UserDefaults.getBoolean(ENABLE_LOCALYTICS_PUSH_KEY, true);
    }

    /**
     * Unlike the other forwarders, this passes the message on without checking mIsInitialized.
     */
    public static void handleFirebaseMessage(Map<String, String> params) {
        Localytics.handleFirebaseMessage(params);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        if (intent == null) {
            return;
        }

        if (!mIsInitialized) {
            return;
        }

        Localytics.handlePushNotificationOpened(intent);
    }

    /**
     * Started opens a session and uploads; stopped closes it and uploads. All four lifecycle
     * forwarders return early before integrate or while paused, so no session is tracked during a
     * pause.
     */
    public static void onActivityStarted(Activity activity) {
        if (!mIsInitialized) {
            return;
        }

        if (mUploadingPaused) {
            return;
        }

        Localytics.openSession();
        Localytics.upload();
    }

    public static void onActivityResumed(Activity activity) {
        if (!mIsInitialized) {
            return;
        }

        if (mUploadingPaused) {
            return;
        }

        // Uses the activity's current intent on every resume for both test-mode and push-open
        // handling.
        Localytics.setInAppMessageDisplayActivity(activity);
        Localytics.handleTestMode(activity.getIntent());
        Localytics.handlePushNotificationOpened(activity.getIntent());
    }

    public static void onActivityPaused() {
        if (!mIsInitialized) {
            return;
        }

        if (mUploadingPaused) {
            return;
        }

        Localytics.dismissCurrentInAppMessage();
        Localytics.clearInAppMessageDisplayActivity();
    }

    public static void onActivityStopped(Activity activity) {
        if (!mIsInitialized) {
            return;
        }

        if (mUploadingPaused) {
            return;
        }

        Localytics.closeSession();
        Localytics.upload();
    }

    /**
     * While paused, only the latest activity and intent are kept, and postInitialization replays
     * them through this method.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        if (!mIsInitialized) {
            return;
        }

        if (mUploadingPaused) {
            mCachedActivity = activity;
            mCachedIntent = intent;
            return;
        }

        LocalyticsPlugin.handlePushNotificationOpened(intent);
        Localytics.onNewIntent(activity, intent);
    }

    /**
     * Expects "Name" and "Attributes" entries, where Attributes is JSON object text. A null or
     * unparseable Attributes value becomes an empty map, so the event is still tagged, just
     * without attributes.
     */
    private static void tagEvent(Map<String, String> map) {
        if (!mIsInitialized) {
            return;
        }

        String name = map.get("Name");

        HashMap<String, String> attributes = convertJSONToMap(map.get("Attributes"));

        // Builds a debug log line listing the name and each attribute before the event is sent.
        StringBuilder sb = new StringBuilder();

        sb.append("TagEvent : ");
        sb.append(name);
        sb.append("\n");
        sb.append("Attributes: ");

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            sb.append("Key : ");
            sb.append(key);
            sb.append(" , Value : ");
            sb.append(value);
            sb.append("\n");
        }
        DebugLog.d(TAG, sb.toString());

        Localytics.tagEvent(name, attributes);
    }

    /**
     * Events arriving before integrate are dropped. While paused, the event is wrapped as JSON and
     * added to the cache with 50 passed as the limit argument. Otherwise it goes straight to the
     * private tagEvent. For example, tagEvent("Level", "{\"n\":\"3\"}") stores
     * {"Name":"Level","Attributes":"{\"n\":\"3\"}"}; the replay turns that back into Name "Level"
     * and attribute n → "3".
     */
    public static void tagEvent(String name, String atributes) {
        if (!mIsInitialized) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("Name", name);
        map.put("Attributes", atributes);
        JSONObject jsonObject = new JSONObject(map);
        String jsonString = jsonObject.toString();

        if (mUploadingPaused) {
            UserDefaults.addToStringSet(LOCALYTICS_EVENT_CACHE_KEY, jsonString, 50);
            UserDefaults.synchronize();
        } else {
            LocalyticsPlugin.tagEvent(map);
        }
    }

    public static boolean isInitialized(){
        return mIsInitialized;
    }

    public static boolean isPostInitialized() {
        return mIsPostInitialized;
    }

    /**
     * Flattens only top-level keys. getString turns numbers and booleans into text and nested
     * objects into their JSON text. On a parse error it logs and returns what was collected, which
     * is empty for null or invalid input.
     */
    private static HashMap<String, String> convertJSONToMap(String jsonString) {
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            Iterator<String> keysItr = jsonObject.keys();

            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.getString(key);

                map.put(key, value);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Turns on test mode and logging, while enableLiveMonitor turns on logging only. No method
     * here turns either off again.
     */
    public static void enableDebugMode() {
        if (!mIsInitialized) {
            return;
        }

        Localytics.setTestModeEnabled(true);
        Localytics.setLoggingEnabled(true);
    }

    public static void enableLiveMonitor() {
        if (!mIsInitialized) {
            return;
        }

        Localytics.setLoggingEnabled(true);
    }
}
