// Stand-in for the consent SDK's (Google User Messaging Platform) entry point, which can't be had
// here: the consent form is a plain dialog on the activity with accept and decline.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class UserMessagingPlatform
{
    public interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError formError);
    }

    private static ConsentInformation consentInformation;

    /** One per process, as the SDK's; it works on the caller's application context. */
    public static synchronized ConsentInformation getConsentInformation(Context context)
    {
        if (consentInformation == null) consentInformation = new ConsentInformation();
        consentInformation.context = context.getApplicationContext();
        return consentInformation;
    }

    /** Shows the form only while consent is required; otherwise reports at once with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener)
    {
        ConsentInformation information = getConsentInformation(activity);
        if (information.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
            return;
        }
        showForm(activity, information, listener);
    }

    /** The same form, so the user can change an earlier answer. */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener)
    {
        showForm(activity, getConsentInformation(activity), listener);
    }

    private static void showForm(Activity activity, ConsentInformation information, OnConsentFormDismissedListener listener)
    {
        if (activity.isFinishing() || activity.isDestroyed()) {
            listener.onConsentFormDismissed(new FormError(FormError.INVALID_OPERATION, "The activity is gone; no form can be shown."));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("This app and its partners use data from your device to show and measure ads. Do you agree?")
                .setCancelable(false)
                .setPositiveButton("Accept", (dialog, which) -> {
                    information.storeAnswer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Decline", (dialog, which) -> {
                    information.storeAnswer(false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
