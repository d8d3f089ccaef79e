/*
 * Checks the billing plug-in's life cycle in one pass: a purchase before initBilling is refused,
 * initBilling connects once the main looper runs, and destroying the activity ends billing so
 * purchases are refused again. Each refusal is read back from the JSON the plug-in last sent as
 * OnTransactionFailed.
 */
package com.alvolor.hcframework.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rentato.helix.Host;
import com.rentato.helix.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (a config no other test has), so billing starts uninitialised.
@Config(instrumentedPackages = "com.alvolor.hcframework.iap")
public class IapInitTest
{
    /**
     * Returns the "Error" field of the last OnTransactionFailed message; optString gives "" when
     * the field is absent.
     */
    private static String error() throws Exception
    {
        return new JSONObject(Host.lastValue("OnTransactionFailed")).optString("Error");
    }

    @Test
    public void initConnectsAndDestroyEndsBilling() throws Exception
    {
        MainActivity activity = Host.start();
        IapPlugin.buyProduct("coins_100");
        assertEquals("Billing client not ready", error());

        // gems is not in the store's catalogue.
        IapPlugin.initBilling("coins_100,gems", "", "", "", "");
        // The billing connection and the product details query finish only when queued main-thread
        // work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Host.lastValue("OnInitSuccess"));
        assertTrue(IapPlugin.isReady());
        // One listed product without store details is enough to keep prices not ready.
        assertFalse(IapPlugin.isPriceReady());
        IapPlugin.buyProduct("gems");
        assertEquals("Can not find the product details!", error());

        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        assertFalse(IapPlugin.isReady());
        IapPlugin.buyProduct("coins_100");
        assertEquals("Billing client not ready", error());
    }
}
