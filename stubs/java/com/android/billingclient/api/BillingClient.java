// Stand-in for the Play billing library, which needs Google Play's billing service (not here): a
// client that plays the service's part. It answers unpaid: it connects, serves product details from
// the catalogue file billing_catalogue.json (a product not in it has none), owns nothing, and ends
// each purchase flow USER_CANCELED. Only test code sets it paid; then a flow buys the product.
// Answers come later on the main thread, as the service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Whether a purchase flow is paid. Nothing but test code sets it. */
    static boolean paid = false;
    /** What the player owns, kept by the service for the whole process. */
    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    private static List<ProductDetails> catalogue;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public static final class Builder
    {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context)
        {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            // The argument is ignored, and build below makes the client with a null listener as
            // well; the Play billing library's build instead throws IllegalArgumentException when
            // pending purchases were not enabled or no purchases-updated listener was set.
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        // Connecting here always ends OK and onBillingServiceDisconnected is never called, while a
        // real connection to the billing service can fail or drop.
        post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady()
    {
        return connected;
    }

    public void endConnection()
    {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener)
    {
        post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = find(product.productId);
                if (connected && details != null && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
            detailsListener.onProductDetailsResponse(state(), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener)
    {
        post(() -> {
            List<Purchase> owned = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (connected && find(purchase.getProducts().get(0)).productType.equals(params.productType)) {
                    owned.add(purchase);
                }
            }
            purchasesListener.onQueryPurchasesResponse(state(), owned);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener)
    {
        post(() -> {
            Purchase purchase = owned(params.purchaseToken);
            BillingResult result = ownedState(purchase);
            if (result.getResponseCode() == BillingResponseCode.OK) purchases.remove(purchase);
            consumeListener.onConsumeResponse(result, params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener)
    {
        post(() -> {
            Purchase purchase = owned(params.purchaseToken);
            BillingResult result = ownedState(purchase);
            if (result.getResponseCode() == BillingResponseCode.OK) {
                try {
                    purchases.set(purchases.indexOf(purchase), purchase.acknowledged());
                } catch (JSONException e) {
                    result = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
                }
            }
            acknowledgeListener.onAcknowledgePurchaseResponse(result);
        });
    }

    /**
     * The flow "opens" at once; its end reaches the PurchasesUpdatedListener later. Unpaid it ends
     * USER_CANCELED; paid it buys the products, unless one is owned already or a subscription's
     * offer token is not one of its offers.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        // The activity argument is never used and no purchase screen is shown; the library shows
        // Google Play's purchase screen over that activity, and the flow's end depends on the
        // player's choices there.
        if (!connected) return state();

        BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        JSONArray productIds = new JSONArray();
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            ProductDetails details = item.productDetails;
            productIds.put(details.productId);
            if (!paid) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase flow was closed unpaid.");
            } else if (ProductType.SUBS.equals(details.productType) && !details.hasOffer(item.offerToken)) {
                result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No such offer: " + item.offerToken);
            } else if (ownedProduct(details.productId)) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned: " + details.productId);
            }
        }

        List<Purchase> bought = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            try {
                Purchase purchase = new Purchase(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", context.getPackageName())
                        .put("productIds", productIds)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("acknowledged", false));
                // A subscription update replaces the old subscription.
                if (params.subscriptionUpdateParams != null) {
                    purchases.remove(owned(params.subscriptionUpdateParams.oldPurchaseToken));
                }
                purchases.add(purchase);
                bought = Collections.singletonList(purchase);
            } catch (JSONException e) {
                result = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
            }
        }

        BillingResult end = result;
        List<Purchase> endPurchases = bought;
        post(() -> listener.onPurchasesUpdated(end, endPurchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private BillingResult state()
    {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the billing service.");
    }

    private BillingResult ownedState(Purchase purchase)
    {
        if (connected && purchase == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        }
        return state();
    }

    private static Purchase owned(String purchaseToken)
    {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    private static boolean ownedProduct(String productId)
    {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) return true;
        }
        return false;
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static synchronized ProductDetails find(String productId)
    {
        if (catalogue == null) {
            catalogue = new ArrayList<>();
            try (InputStream in = BillingClient.class.getResourceAsStream("/billing_catalogue.json")) {
                JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < entries.length(); i++) {
                    catalogue.add(new ProductDetails(entries.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read billing_catalogue.json", e);
            }
        }
        for (ProductDetails details : catalogue) {
            if (details.productId.equals(productId)) return details;
        }
        return null;
    }
}
