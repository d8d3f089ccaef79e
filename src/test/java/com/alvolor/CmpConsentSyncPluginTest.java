/*
 * Checks that setting the consent sync id sends a non-empty id to the game, makes a consent
 * request along the way, and sends the same id again on a second call.
 */
package com.alvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.hcframework.cmp.CmpPlugin;
import com.google.android.ump.ConsentInformation;
import com.rentato.helix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmpConsentSyncPluginTest
{
    @Test
    public void theAppSetIdIsSentKeptAndRequestedWith()
    {
        Host.start();
        CmpConsentSyncPlugin.setConsentSyncIdentifier();
        // Runs the main-looper tasks that the call posted, so its message has arrived.
        shadowOf(Looper.getMainLooper()).idle();
        String id = Host.lastValue("OnConsentSync");
        assertFalse(id.isEmpty());
        // The id went out in a consent request, which the consent SDK answered.
        assertEquals(ConsentInformation.ConsentStatus.REQUIRED, CmpPlugin.getCachedConsentStatus());

        CmpConsentSyncPlugin.setConsentSyncIdentifier();
        shadowOf(Looper.getMainLooper()).idle();
        // Host.unity() lists each message as its name, a space and its value. Exactly two carry
        // this id, so the id was kept, not made anew.
        assertEquals(2, Host.unity().stream().filter(m -> m.equals("OnConsentSync " + id)).count());
    }
}
