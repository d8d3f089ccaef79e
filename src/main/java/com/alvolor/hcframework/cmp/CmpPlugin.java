/*
 * Bridges Google's User Messaging Platform (UMP) consent flow to a Unity scene object named
 * HCFrameworkReceiver. A lazily created singleton holds the ConsentInformation taken from the
 * application context. Each static entry point checks that object and the Unity activity, then
 * calls UMP. Outcomes go back as Unity messages: OnConsentLoaded, OnConsentShown,
 * OnConsentReceived and OnConsentFailed. The form methods depend on the status that requestConsent
 * refreshes, and they are posted to the main thread. Other helpers read stored consent values
 * straight from shared preferences.
 */
package com.alvolor.hcframework.cmp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.alvolor.hcframework.utils.Utilities;

public class CmpPlugin {
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    /**
     * Stays null if no application context existed when the singleton was built. The holder builds
     * the instance only once, so this is never retried, which is why every method that uses it
     * checks for null first.
     */
    private ConsentInformation consentInformation;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static final CmpPlugin s_Instance = new CmpPlugin();
    }

    public static CmpPlugin getInstance() {
        return SingletonHolder.s_Instance;
    }

    private CmpPlugin() {
        initialize();
    }

    private void initialize() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static void requestConsent() {
        Log.d(TAG, "CmpPlugin: Starting request.");
        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        if (unityActivity == null) {
            Log.e(TAG, "CmpPlugin.requestConsent: unityActivity = null");
            return;
        }
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.requestConsent: consentInformation = null");
            return;
        }

        // Marks the user as not under the age of consent for this request.
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();

        // UMP calls exactly one of the two listeners. On success the freshly updated status int is
        // forwarded to Unity. On failure only the numeric error code reaches Unity, as a string.
        getInstance().consentInformation.requestConsentInfoUpdate(
                unityActivity,
                params,
                () -> {
                    int status = getInstance().consentInformation.getConsentStatus();
                    consentLoaded(status);
                },
                (FormError formError) -> {
                    Log.w(TAG, String.format(
                            "CmpPlugin: ErrorCode=%s, Message=%s",
                            formError.getErrorCode(),
                            formError.getMessage()));

                    consentFailed(String.valueOf(formError.getErrorCode()));
                });
    }

    public static void showConsent() {
        // UserMessagingPlatform.loadAndShowConsentFormIfRequired() should be called on the main thread.
        runOnUiThread(() -> loadAndShowConsentFormIfRequired());
    }

    public static void loadAndShowConsentFormIfRequired() {
        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        if (unityActivity == null) {
            Log.e(TAG, "CmpPlugin.loadAndShowConsentFormIfRequired: unityActivity = null");
            return;
        }
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.loadAndShowConsentFormIfRequired: consentInformation = null");
            return;
        }

        // OnConsentShown is sent before the form loads, and only when the status is REQUIRED. In
        // other cases Unity gets only the completion message from the listener below.
        if (getInstance().consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consentShown();
        }

        // The listener receives null when consent was gathered or no form was needed, and a
        // FormError otherwise.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                unityActivity,
                (FormError formError) -> {
                    if (formError != null) {
                        Log.w(TAG, String.format(
                                "%s: %s",
                                "CmpPlugin Error: " + formError.getErrorCode(),
                                formError.getMessage()));

                        consentFailed(String.valueOf(formError.getErrorCode()));
                        return;
                    }

                    // Consent has been gathered.
                    consentGathered();
                });
    }

    /**
     * Returns false rather than throwing when UMP was never set up, so callers treat a missing
     * setup as "no ads allowed".
     */
    public static boolean canRequestAds() {
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.canRequestAds: consentInformation = null");
            return false;
        }

        return getInstance().consentInformation.canRequestAds();
    }

    public static int getCachedConsentStatus() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CmpPlugin.getCachedConsentStatus: context = null");
            return ConsentInformation.ConsentStatus.UNKNOWN;
        }
        // Reads the UMP SDK's own private preference file directly, so it needs no requestConsent
        // in this session. It falls back to UNKNOWN when the key or the context is missing.
        SharedPreferences sharedPreferences = context.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);

        return sharedPreferences.getInt("consent_status", ConsentInformation.ConsentStatus.UNKNOWN);
    }

    public static String fetchAdditionalConsent() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CmpPlugin.fetchAdditionalConsent: context = null");
            return "";
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An IAB TCF key kept in the default shared preferences. An empty string means it is
        // absent or there is no context.
        String additionalConsentString = sharedPreferences.getString("IABTCF_AddtlConsent", "");

        Log.d(TAG, "UmpPlugin: Check Additional Consent = " + additionalConsentString);
        return additionalConsentString;
    }

    public static String fetchConsent() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CmpPlugin.fetchConsent: context = null");
            return "";
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The IAB TCF purpose-consent string holds one '0' or '1' per purpose. It is empty when
        // UMP has stored nothing yet.
        String consentString = sharedPreferences.getString("IABTCF_PurposeConsents", "");

        Log.d(TAG, "CmpPlugin: Check Consent = " + consentString);
        return consentString;
    }

    /**
     * After reset, the status stays unknown until requestConsent runs again.
     */
    public static void resetConsent() {
        Log.d(TAG, "CmpPlugin: Reset Consent.");
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.resetConsent: consentInformation = null");
            return;
        }

        getInstance().consentInformation.reset();
    }

    public static boolean isPrivacyOptionsRequired() {
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.isPrivacyOptionsRequired: consentInformation = null");
            return false;
        }

        return getInstance().consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void showConsentRevocation() {
        // Also returns early when consentInformation is null, because isPrivacyOptionsRequired
        // reports false in that case.
        if (isPrivacyOptionsRequired() == false) {
            Log.d(TAG, "CmpPlugin: Privacy Option not required.");
            return;
        }
        Log.d(TAG, "CmpPlugin: Start showing consent revocation.");

        // UserMessagingPlatform.showPrivacyOptionsForm() should be called on the main thread.
        runOnUiThread(() -> showPrivacyOptionsFormRequest());
    }

    /**
     * On success Unity gets OnConsentShown followed by OnConsentReceived, which matches the order
     * the consent form uses.
     */
    private static void showPrivacyOptionsFormRequest() {
        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        if (unityActivity == null) {
            Log.e(TAG, "CmpPlugin.showPrivacyOptionsFormRequest: unityActivity = null");
            return;
        }

        UserMessagingPlatform.showPrivacyOptionsForm(
                unityActivity,
                (FormError formError) -> {
                    if (formError != null) {
                        Log.d(TAG, "showPrivacyOptionsFormRequest: formError=" + formError);
                        consentFailed(String.valueOf(formError.getErrorCode()));
                        return;
                    }

                    // Consent gathered.
                    consentShown();
                    consentGathered();
                }
        );
    }

    /**
     * Posting always defers the action to a later turn of the main looper, even when it is called
     * from the main thread.
     */
    private static void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * The UMP ConsentStatus int is sent as decimal text for the Unity side to parse.
     */
    private static void consentLoaded(int status) {
        Log.d(TAG, "CmpPlugin: Consent Loaded. consentStatus=" + status);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentLoaded", String.valueOf(status));
    }

    private static void consentShown() {
        Log.d(TAG, "CmpPlugin: Consent Shown.");
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentShown", "");
    }

    private static void consentGathered() {
        Log.d(TAG, "CmpPlugin: Consent Gathered.");
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentReceived", "");
    }

    private static void consentFailed(String error) {
        Log.d(TAG, "CmpPlugin: Consent Failed. error=" + error);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentFailed", error);
    }
};
