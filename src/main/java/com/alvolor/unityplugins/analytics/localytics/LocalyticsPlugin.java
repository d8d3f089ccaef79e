/*
 * Forwards analytics and push calls to Localytics for the Unity plugin, guarded by a flag that
 * integration sets and opt-out clears. autoIntegrate reads the stored opt-out first and stores the
 * application context that getPushTrackingIntent and the opt-in and opt-out methods use. Every SDK
 * call is wrapped so that exceptions are printed instead of propagated. setOptIn and setOptOut
 * both update the SDK and persist the choice. They also change the flag, so other calls take
 * effect or become no-ops at once.
 */
package com.alvolor.unityplugins.analytics.localytics;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Opt-out lives in the shared preferences file "com.alvolor.userdefaults". While it is set,
 * nothing integrates and every guarded call does nothing.
 */
public class LocalyticsPlugin{
    private static final String OPT_OUT_KEY = "System_OptOut";
    /**
     * Set by autoIntegrate, even when the SDK integration that follows throws.
     */
    private static Context CONTEXT;

    /**
     * True only after autoIntegrate succeeds, or after setOptIn runs while CONTEXT is set;
     * setOptOut clears it.
     */
    private static boolean mIsInitilized;

    /**
     * Loaded on the first getPreferences call and reused, so later context arguments are ignored.
     */
    private static SharedPreferences preferences;

    public static void autoIntegrate(final Application context){
        if(getPreferences(context).getBoolean(OPT_OUT_KEY, false)){
            return;
        }

        try {
            // isDebuggable returns false, so integration through this path turns test mode and
            // logging off.
            autoIntegrate(context, isDebuggable(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void autoIntegrate(final Application context, final boolean isDebug) {
        try {
            CONTEXT = context;
            Localytics.autoIntegrate(context);

            Localytics.setTestModeEnabled(isDebug);
            Localytics.setLoggingEnabled(isDebug);
            mIsInitilized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isDebuggable(final Context context){
        return false;
    }

    private static SharedPreferences getPreferences(final Context context){
        if(preferences == null){
            preferences = context.getSharedPreferences("com.alvolor.userdefaults", Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public static void setPushRegistraionId(final String registraionId){
        if(!mIsInitilized){
            return;
        }

        try {
            // Null means ask Localytics to register for push; setPushRegistrationId below passes
            // null straight through instead.
            if (registraionId == null) {
                Localytics.registerPush();
                return;
            }

            Localytics.setPushRegistrationId(registraionId);
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    public static void setPushRegistrationId(final String registrationId){
        if(!mIsInitilized){
            return;
        }

        try {
            Localytics.setPushRegistrationId(registrationId);
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    public static void setCustomDimension(final int dimensionId, final String dimensionValue){
        if(!mIsInitilized){
            return;
        }

        try {
            Localytics.setCustomDimension(dimensionId, dimensionValue);
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    public static void handlePushNotificationOpened(final Intent intent){
        if((intent != null)
            && mIsInitilized){
            try {
                Localytics.handlePushNotificationOpened(intent);
            } catch (final Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null before integration. The bundle's extras go onto an intent for
     * PushTrackingActivity. FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent
     * with the same request code, and FLAG_IMMUTABLE keeps receivers from altering it.
     */
    public static PendingIntent getPushTrackingIntent(final int requestCode, final Bundle bundle){
        if(CONTEXT == null){
            return null;
        }

        if(!mIsInitilized){
            return null;
        }

        final Intent intent = new Intent(CONTEXT, PushTrackingActivity.class);
        try {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        } catch (final Exception e){
            e.printStackTrace();
        }

        return PendingIntent.getActivity(
                CONTEXT,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void tagPushReceivedEvent(final Bundle bundle){
        if(!mIsInitilized){
            return;
        }

        try {
            Localytics.tagPushReceivedEvent(bundle);
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    public static void tagEvent(final String name){
        if(!mIsInitilized){
            return;
        }

        try {
            Localytics.tagEvent(name);
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    public static void tagEvent(final String name, final String atributes){
        if(!mIsInitilized){
            return;
        }

        // Only top-level keys are read, with values turned to text by getString. Any parse error,
        // including null attributes, skips the event entirely because tagEvent sits inside the
        // try.
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(atributes);

            Iterator<String> keysItr = jsonObject.keys();

            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.getString(key);

                map.put(key, value);
            }

            Localytics.tagEvent(name, map);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setOptIn(){
        try {
            Localytics.setOptedOut(false);
            // getPreferences reuses the preferences loaded by autoIntegrate. If none were loaded
            // and CONTEXT is null, it throws and the catch logs it, leaving the stored flag and
            // mIsInitilized unchanged although the SDK call already ran.
            getPreferences(CONTEXT).edit().putBoolean(OPT_OUT_KEY, false).apply();
            // Tracking resumes at once when this process integrated; else at the next autoIntegrate.
            mIsInitilized = CONTEXT != null;
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    public static void setOptOut(){
        try {
            Localytics.setOptedOut(true);
            getPreferences(CONTEXT).edit().putBoolean(OPT_OUT_KEY, true).apply();
            // Clearing the flag makes every guarded method a no-op for the rest of the process,
            // and the stored flag stops autoIntegrate on later launches.
            mIsInitilized = false;
        } catch (final Exception e){
            e.printStackTrace();
        }
    }
}
