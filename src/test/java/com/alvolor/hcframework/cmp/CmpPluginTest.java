/*
 * Drives the consent plugin under Robolectric, where its forms appear as AlertDialogs, and checks
 * the messages it sends to the game and the status and consent strings it caches. The flows
 * covered are accept, then revoke, then reset; decline, then ask again; and asking for a form
 * after the activity has finished.
 */
package com.alvolor.hcframework.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.rentato.helix.Host;
import com.rentato.helix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CmpPluginTest
{
    /**
     * Runs every task queued on the main looper, where the plugin delivers its callbacks.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the consent dialog that is showing. */
    private static void answer(int button)
    {
        // Fails if no dialog is up. The click is followed by idle, so the answer's callbacks have
        // run before the caller checks them.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void consentIsRequestedShownAcceptedAndRevoked()
    {
        Host.start();
        CmpPlugin.requestConsent();
        idle();
        // The request loads status 2, and ads stay off until consent is given.
        assertEquals("2", Host.lastValue("OnConsentLoaded"));
        assertFalse(CmpPlugin.canRequestAds());

        CmpPlugin.showConsent();
        idle();
        // Opening the form is reported with an empty value; the received message comes only after
        // a button is pressed.
        assertEquals("", Host.lastValue("OnConsentShown"));
        assertNull(Host.lastValue("OnConsentReceived"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", Host.lastValue("OnConsentReceived"));
        assertTrue(CmpPlugin.canRequestAds());
        // Accepting caches status 3 and an 11-character consent string of all ones.
        assertEquals(3, CmpPlugin.getCachedConsentStatus());
        assertEquals("11111111111", CmpPlugin.fetchConsent());
        assertEquals("2~~dv.", CmpPlugin.fetchAdditionalConsent());

        // Once given, consent can be changed through the privacy options form.
        assertTrue(CmpPlugin.isPrivacyOptionsRequired());
        // Clearing the log empties Host.unity(), so the list checked below holds only the
        // revocation's two messages.
        ShadowLog.clear();
        CmpPlugin.showConsentRevocation();
        idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[OnConsentShown , OnConsentReceived ]", Host.unity().toString());
        // Declining in the revocation form turns every consent character to 0.
        assertEquals("00000000000", CmpPlugin.fetchConsent());

        CmpPlugin.resetConsent();
        assertEquals(0, CmpPlugin.getCachedConsentStatus());
        assertEquals("", CmpPlugin.fetchConsent());
        assertFalse(CmpPlugin.canRequestAds());
        assertFalse(CmpPlugin.isPrivacyOptionsRequired());
    }

    @Test
    public void aDeclinedConsentIsKeptAndNotAskedAgain()
    {
        Host.start();
        CmpPlugin.resetConsent();
        // With consent reset, no privacy options form is shown at all.
        CmpPlugin.showConsentRevocation();
        idle();
        assertNull(ShadowAlertDialog.getLatestDialog());

        CmpPlugin.requestConsent();
        idle();
        CmpPlugin.showConsent();
        idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("00000000000", CmpPlugin.fetchConsent());

        ShadowLog.clear();
        CmpPlugin.requestConsent();
        idle();
        CmpPlugin.showConsent();
        idle();
        // A declined consent is kept: the second request loads status 3, and showConsent reports
        // received without showing the form.
        assertEquals("[OnConsentLoaded 3, OnConsentReceived ]", Host.unity().toString());
    }

    @Test
    public void aFormOnAFinishedActivityFails()
    {
        MainActivity activity = Host.start();
        CmpPlugin.resetConsent();
        CmpPlugin.requestConsent();
        idle();
        activity.finish();
        // The form is asked for after the activity has finished; it fails with 3, and no consent
        // is received.
        CmpPlugin.showConsent();
        idle();
        assertEquals("3", Host.lastValue("OnConsentFailed"));
        assertNull(Host.lastValue("OnConsentReceived"));
    }
}
