package com.alvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentato.helix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmpConsentSyncPluginTest
{
    @Test
    public void theAppSetIdIsSentAndKept()
    {
        Host.start();
        CmpConsentSyncPlugin.setConsentSyncIdentifier();
        shadowOf(Looper.getMainLooper()).idle();
        String id = Host.lastValue("OnConsentSync");
        assertFalse(id.isEmpty());

        CmpConsentSyncPlugin.setConsentSyncIdentifier();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Host.unity().stream().filter(m -> m.equals("OnConsentSync " + id)).count());
    }
}
