/*
 * Drives the billing plug-in against a store whose account starts empty and either pays or
 * cancels, following purchases through verification to consume, acknowledge, restore or upgrade.
 * Every test starts the activity and initialises billing with one consumable, one non-consumable
 * and two subscriptions. Results are read from the last message the plug-in sent for a callback.
 * Store replies arrive on the main looper, so most calls are followed by idle(); checks made
 * without it rely on the plug-in answering at once. Clearing ShadowLog drops earlier messages from
 * what Host reports, so later checks see only new ones.
 */
package com.alvolor.hcframework.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.android.billingclient.api.TestBilling;
import com.rentato.helix.Host;
import com.rentato.helix.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (a config no other test has): initBilling takes effect once per process.
@Config(instrumentedPackages = "com.android.billingclient.api")
public class IapPluginTest
{
    private MainActivity activity;

    /** A store account that owns nothing; the activity's resume brings the plug-in in step with it. */
    private void start(boolean paid)
    {
        // The flag chooses whether purchases go through (true) or come back as user-cancelled
        // (false).
        TestBilling.reset(paid);
        activity = Host.start();
        // The lists act as consumables, non-consumables and subscriptions, then an empty list and
        // vip_yearly, which the Play Pass test treats as a Play Pass subscription.
        IapPlugin.initBilling("coins_100", "remove_ads", "vip_monthly,vip_yearly", "", "vip_yearly");
        idle();
        assertTrue(IapPlugin.isReady());
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resume()
    {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    private static String field(String method, String name) throws JSONException
    {
        // Parses the last JSON value sent for the callback and returns one field, or "" when that
        // field is missing.
        return new JSONObject(Host.lastValue(method)).optString(name);
    }

    /**
     * Completes a purchase the game accepts: the store reply, then the verification answer, each
     * given main-looper time to run.
     */
    private static void buyAndVerify(String productId)
    {
        IapPlugin.buyProduct(productId);
        idle();
        IapPlugin.onVerifyProduct(productId, true);
        idle();
    }

    @Test
    public void pricesComeFromTheCatalogue() throws Exception
    {
        start(false);
        assertTrue(IapPlugin.isPriceReady());
        assertEquals(0.99, IapPlugin.getLocalizedPrice("coins_100"), 1e-9);
        assertEquals("€39.99", IapPlugin.getLocalizedPriceText("vip_yearly"));
        assertEquals("EUR", IapPlugin.getPriceCurrencyCode("remove_ads"));
        // A product the game never listed.
        assertEquals(-1, IapPlugin.getLocalizedPrice("gems"), 0);
        assertEquals("none", IapPlugin.getLocalizedPriceText("gems"));
        assertEquals("USD", IapPlugin.getPriceCurrencyCode("gems"));

        // The detail is sent at once, without idling, as JSON naming the product.
        IapPlugin.unityQueryProductDetail("vip_monthly");
        assertEquals("vip_monthly", field("OnQueryProductDetail", "productId"));
    }

    @Test
    public void buyingUnpaidIsCancelled() throws Exception
    {
        start(false);
        IapPlugin.buyProduct("coins_100");
        idle();
        // A cancelled purchase reports the product as SkuID and the store's response name, and
        // leaves nothing owned.
        assertEquals("coins_100", field("OnTransactionCancelled", "SkuID"));
        assertEquals("USER_CANCELED", field("OnTransactionCancelled", "ErrorCodeString"));
        assertEquals("", IapPlugin.getOwnedItems());
    }

    @Test
    public void buyingFailsForAnUnknownProductOrOffline() throws Exception
    {
        start(true);
        IapPlugin.buyProduct("gems");
        // An unknown product fails before any store call, so no idle is needed.
        assertEquals("Can not find the product details!", field("OnTransactionFailed", "Error"));

        NetworkChangeHandler.getInstance().connectedStatus = false;
        try {
            IapPlugin.buyProduct("coins_100");
            idle();
            assertEquals("The network is not available!", field("OnTransactionFailed", "Error"));
        } finally {
            NetworkChangeHandler.getInstance().connectedStatus = true;
        }
        // Neither attempt reached the store, so verification was never requested.
        assertNull(Host.lastValue("OnTransactionVerify"));
    }

    @Test
    public void aVerifiedConsumableIsConsumed() throws Exception
    {
        start(true);
        IapPlugin.buyProduct("coins_100");
        idle();
        // A paid purchase goes to the game for verification first; completion waits for
        // onVerifyProduct.
        assertEquals("coins_100", field("OnTransactionVerify", "SkuID"));
        IapPlugin.onVerifyProduct("coins_100", true);
        idle();
        assertEquals("coins_100", field("OnTransactionComplete", "SkuID"));

        // Once consumed, coins_100 is no longer listed by the store, so the resync on resume
        // leaves it not owned.
        resume();
        assertFalse(IapPlugin.isProductOwned("coins_100"));
    }

    @Test
    public void aRefusedOrMismatchedVerificationFails() throws Exception
    {
        start(true);
        IapPlugin.buyProduct("coins_100");
        idle();
        IapPlugin.onVerifyProduct("coins_100", false);
        // A refusal is reported at once, without idling.
        assertEquals("IAP verify failed", field("OnTransactionFailed", "Error"));
        ShadowLog.clear();
        // An answer for a product the purchase does not hold.
        IapPlugin.onVerifyProduct("remove_ads", true);
        idle();
        // The failure names the purchase's own product, coins_100, not the product in the answer,
        // and completion is never reported.
        assertEquals("coins_100", field("OnTransactionFailed", "SkuID"));
        assertNull(Host.lastValue("OnTransactionComplete"));
    }

    @Test
    public void resumeSendsAnUnverifiedPurchaseToVerificationAgain()
    {
        start(true);
        IapPlugin.buyProduct("coins_100");
        idle();
        ShadowLog.clear();
        // Resume resyncs with the store: it reports Play Pass status "0" and, since coins_100 was
        // never verified, asks the game to verify it again while it stays owned.
        resume();
        assertEquals("0", Host.lastValue("OnQueryPlayPassStatus"));
        assertTrue(Host.lastValue("OnTransactionVerify").contains("coins_100"));
        assertTrue(IapPlugin.isProductOwned("coins_100"));
    }

    @Test
    public void aNonConsumableIsAcknowledgedAndRestored() throws Exception
    {
        start(true);
        buyAndVerify("remove_ads");
        assertEquals("remove_ads", field("OnTransactionComplete", "SkuID"));
        assertEquals("remove_ads", IapPlugin.getOwnedItems());

        ShadowLog.clear();
        resume();
        // An acknowledged purchase is not sent for verification again on resume.
        assertNull(Host.lastValue("OnTransactionVerify"));
        // Restore succeeds and reports only for an owned product; coins_100 was never bought here.
        assertTrue(IapPlugin.restore("remove_ads"));
        assertEquals("remove_ads", field("OnTransactionRestored", "SkuID"));
        assertFalse(IapPlugin.restore("coins_100"));

        ShadowLog.clear();
        IapPlugin.buyProduct("remove_ads");
        idle();
        // Buying an owned non-consumable comes back as ITEM_ALREADY_OWNED and is reported as a
        // restore, not a failure.
        assertEquals("ITEM_ALREADY_OWNED", field("OnTransactionRestored", "ErrorCodeString"));
    }

    @Test
    public void ownedItemsAreConsumedOnRequest()
    {
        start(true);
        buyAndVerify("remove_ads");
        // vip_monthly and coins_100 are bought but never verified; the single idle lets both store
        // replies arrive.
        IapPlugin.subscribe("vip_monthly");
        IapPlugin.buyProduct("coins_100");
        idle();
        resume();
        // coins_100 is still owned because, unverified, it was never consumed.
        assertTrue(IapPlugin.isProductOwned("coins_100"));

        // Consuming one product leaves the other owned items untouched.
        IapPlugin.consumeOwnerItem("remove_ads");
        idle();
        assertFalse(IapPlugin.isProductOwned("remove_ads"));
        assertTrue(IapPlugin.isProductOwned("coins_100"));

        // Consumes every remaining owned item, here coins_100.
        IapPlugin.consumeOwnerItems();
        idle();
        // Subscriptions are not consumed.
        assertEquals("vip_monthly", IapPlugin.getOwnedItems());
    }

    @Test
    public void subscriptionsAreBoughtListedAndUpgraded() throws Exception
    {
        start(true);
        IapPlugin.subscribe("vip_monthly");
        idle();
        assertEquals("vip_monthly", field("OnTransactionVerify", "SkuID"));
        IapPlugin.onVerifyProduct("vip_monthly", true);
        idle();

        ShadowLog.clear();
        // One owned subscription gives one info message and then an end marker with an empty
        // value, hence two messages since the log was cleared.
        IapPlugin.updateSubscriptions();
        idle();
        assertEquals(2, Host.unity().size());
        assertEquals("vip_monthly", field("OnUpdateSubscriptionInfo", "SkuID"));
        assertEquals("OnUpdateSubscriptionInfoEnd ", Host.unity().get(1));

        // The upgrade replaces the subscription: after the refresh only vip_yearly is owned.
        IapPlugin.upgradeSubscription("vip_monthly", "vip_yearly");
        idle();
        assertEquals("vip_yearly", field("OnTransactionVerify", "SkuID"));
        IapPlugin.updateSubscriptions();
        idle();
        assertEquals("vip_yearly", IapPlugin.getOwnedItems());

        // Without an offer token: a product that has no subscription offers.
        IapPlugin.subscribe("coins_100");
        idle();
        assertEquals("coins_100", field("OnTransactionVerify", "SkuID"));
    }

    @Test
    public void upgradingNeedsTheOldSubscriptionAndTheNewProduct() throws Exception
    {
        start(true);
        // Ownership is checked through the store, so this failure appears only after idling, while
        // an unknown new product fails at once.
        IapPlugin.upgradeSubscription("vip_monthly", "vip_yearly");
        idle();
        assertEquals("You don't own the product! productId=vip_monthly", field("OnTransactionFailed", "Error"));
        IapPlugin.upgradeSubscription("vip_monthly", "vip_weekly");
        assertEquals("Can not find the new product details!", field("OnTransactionFailed", "Error"));
    }

    @Test
    public void playPassIsActiveWithAPlayPassSubscription()
    {
        start(true);
        // Status is "0" while no Play Pass subscription is owned and "1" once vip_yearly is
        // bought, even before verification.
        IapPlugin.unityQueryPlayPassStatus();
        idle();
        assertEquals("0", Host.lastValue("OnQueryPlayPassStatus"));

        IapPlugin.subscribe("vip_yearly");
        idle();
        IapPlugin.unityQueryPlayPassStatus();
        idle();
        assertEquals("1", Host.lastValue("OnQueryPlayPassStatus"));
        assertTrue(IapPlugin.hasActivePlayPass());
    }
}
