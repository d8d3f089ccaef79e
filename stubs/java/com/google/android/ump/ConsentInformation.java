// Stand-in for the consent SDK's (Google User Messaging Platform) consent information, which can't
// be had here: there is no consent server, so the status lives only in the SDK's own preference
// file and the IAB TCF strings in the default preferences, where apps read them.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

public class ConsentInformation
{
    /** Ints, as the SDK hands them on (CmpPlugin sends them to Unity as numbers). */
    public static final class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String PREFERENCES_NAME = "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__";
    private static final String STATUS_KEY = "consent_status";
    private static final String TCF_PREFIX = "IABTCF_";
    /** IAB TCF 2.2 has 11 purposes; the form asks for all of them at once. */
    private static final int PURPOSE_COUNT = 11;

    /** The application context of the latest caller (UserMessagingPlatform keeps one instance). */
    Context context;

    ConsentInformation()
    {
    }

    private SharedPreferences preferences()
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getConsentStatus()
    {
        return preferences().getInt(STATUS_KEY, ConsentStatus.UNKNOWN);
    }

    /**
     * Without a server to tell where the user is, everyone is treated as a user whose consent is
     * required until the form was answered. Answers later on the main thread, as the SDK does.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
    {
        context = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getConsentStatus() == ConsentStatus.UNKNOWN) {
                preferences().edit().putInt(STATUS_KEY, ConsentStatus.REQUIRED).commit();
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds()
    {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    /** Once consent was given, the user must be able to change it. */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        switch (getConsentStatus()) {
            case ConsentStatus.UNKNOWN: return PrivacyOptionsRequirementStatus.UNKNOWN;
            case ConsentStatus.OBTAINED: return PrivacyOptionsRequirementStatus.REQUIRED;
            default: return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }

    public void reset()
    {
        preferences().edit().clear().commit();
        SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = tcf.edit();
        for (String key : tcf.getAll().keySet()) {
            if (key.startsWith(TCF_PREFIX)) editor.remove(key);
        }
        editor.commit();
    }

    /** The form's answer: every purpose granted or none; no additional providers are listed. */
    void storeAnswer(boolean accepted)
    {
        char[] purposes = new char[PURPOSE_COUNT];
        Arrays.fill(purposes, accepted ? '1' : '0');
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TCF_PREFIX + "PurposeConsents", new String(purposes))
                .putString(TCF_PREFIX + "AddtlConsent", "2~~dv.")
                .commit();
        preferences().edit().putInt(STATUS_KEY, ConsentStatus.OBTAINED).commit();
    }
}
