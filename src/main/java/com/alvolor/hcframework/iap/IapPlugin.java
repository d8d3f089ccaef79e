/*
 * Connects Google Play Billing to a Unity game. A singleton holds one BillingClient, the
 * product-id lists given at start-up, one IapProduct per regular id, and a map of owned purchases.
 * Every outcome goes to the Unity receiver object as a method name plus a JSON string. initBilling
 * must run first: it builds the client and connects, and setup then loads product details, Play
 * Pass status and purchases before OnInitSuccess is sent. A launched purchase comes back through
 * onPurchasesUpdated and is sent as OnTransactionVerify; Unity must answer with onVerifyProduct
 * before the purchase is consumed or acknowledged and OnTransactionComplete is sent.
 */
package com.alvolor.hcframework.iap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.utils.CallbackListener;
import com.alvolor.hcframework.utils.StringCallbackListener;
import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener because initialize registers this instance with setListener,
 * so the results of each launched billing flow arrive in onPurchasesUpdated.
 */
public class IapPlugin implements PurchasesUpdatedListener {
    private static final String TAG = "HCFramework";
    /**
     * Name of the Unity GameObject that receives every message. Each on* notifier near the end
     * passes it together with a method name such as OnTransactionVerify.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Built in initialize only when an application context exists. onActivityDestroy sets it back
     * to null, so the asynchronous callbacks check it for null before they use it.
     */
    private BillingClient billingClient;
    /**
     * Static guard for initBilling. onActivityDestroy never resets it, so a second initBilling
     * call in the same process does nothing.
     */
    private static boolean isInit = false;
    /**
     * Number of delayed reconnect attempts still allowed after a disconnect. Each scheduled retry
     * lowers it and nothing raises it again, so at most ten retries are ever scheduled.
     */
    private int autoReconnectCount = 10;
    /**
     * The purchase most recently sent to Unity for verification, and the one onVerifyProductEnd
     * acts on. If two purchases are sent before Unity answers, only the later one is held here.
     */
    private Purchase lastVerifyPurchase;

    /**
     * Consumable ids. They are also copied into inAppList. hasConsumableProduct checks against
     * this list to choose between consuming and acknowledging a verified purchase.
     */
    private final List<String> consumableProductList = new ArrayList<>();
    /**
     * Every one-time product id, consumables first and then non-consumables. It is used to build
     * productMap, to decide whether queryPurchases queries INAPP, and to limit consumeOwnerItem.
     */
    private final List<String> inAppList = new ArrayList<>();
    private final List<String> subscriptionList = new ArrayList<>();
    /**
     * The Play Pass lists are read only by queryPlayPassStatus, queryPurchases and
     * isPlayPassProduct. They never get a productMap entry, so buying one fails unless the id is
     * also in a regular list.
     */
    private final List<String> playPassInAppList = new ArrayList<>();
    private final List<String> playPassSubscriptionList = new ArrayList<>();
    /**
     * Product id of the last launched billing flow. onPurchasesUpdated falls back to it for
     * ITEM_ALREADY_OWNED, and getResponseFromPurchase reports it and clears it when a reply has no
     * purchase.
     */
    private String lastBuyProductId = "";
    /**
     * Result of the last Play Pass query that finished without error. hasActivePlayPass reads it
     * at any time, so it is kept in an atomic.
     */
    private final AtomicBoolean bHasActivePlayPass = new AtomicBoolean(false);
    /**
     * True while a Play Pass query is running. Overlapping calls then skip the query and run their
     * callback at once instead of starting a second pair of queries.
     */
    private volatile boolean bQueryingPlayPassStatus;
    /**
     * One IapProduct per regular id, keyed by product id. initialize fills it once, and both the
     * purchase launchers and the price getters look products up here.
     */
    private final Map<String, IapProduct> productMap = new HashMap<>();
    /**
     * Purchases in PURCHASED state, keyed by product id. It is volatile because queryPurchases
     * swaps in a whole new map while other methods read or edit the current one.
     */
    private volatile Map<String, Purchase> ownedItems = new ConcurrentHashMap<>();
    /**
     * Maps BillingResponseCode values to their names for the ErrorCodeString field of JSON
     * replies. A code that is not in the map is reported as Unknown.
     */
    private final Map<Integer, String> billingResponseCodeStringMap = new HashMap<>();
    /**
     * Raised by each queryPurchases call. A finished query installs its results only if its own
     * number is still the latest, so an older, slower query cannot overwrite a newer one.
     */
    private final AtomicInteger purchaseQueryGeneration = new AtomicInteger();

    /**
     * Lazy holder idiom: the JVM initializes this nested class, and so creates the single
     * instance, on the first getInstance call, and class loading makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final IapPlugin s_Instance = new IapPlugin();
    }

    public static IapPlugin getInstance() {
        return SingletonHolder.s_Instance;
    }



    /**
     * Each argument is one id-list string that Utilities.stringToList splits. Only the first call
     * does any work; later calls are ignored even when they pass different ids.
     */
    public static void initBilling(String subConsumableIds, String subInappIds, String subSubscriptionIds, String subPlayPassInAppIds, String subPlayPassSubscriptionIds) {
        if (!isInit) {
            //初始化各商品
            IapPlugin.getInstance().initialize(subConsumableIds, subInappIds, subSubscriptionIds, subPlayPassInAppIds, subPlayPassSubscriptionIds);
            isInit = true; //isInit表示初始化过，Init只做一次，这个变量每次app打开都会是false
        }
    }

    /**
     * All three must hold: initialization has run, the client has not been destroyed, and its
     * connection is up. Most public entry points return a default or fail when this is false.
     */
    public static boolean isReady() {
        //检测购买服务是否可用
        IapPlugin iapPlugin = IapPlugin.getInstance();
        return (isInit && iapPlugin.billingClient != null && iapPlugin.billingClient.isReady());
    }

    public static boolean hasActivePlayPass() {
        //是否存在有效Play Pass订阅
        return IapPlugin.getInstance().bHasActivePlayPass.get();
    }

    /**
     * Joins the owned product ids with commas in map order. For example, owning a and b gives
     * "a,b". It returns an empty string when nothing is owned and is not gated on readiness.
     */
    public static String getOwnedItems() {
        //根据ownedItems 的 key值(即productId)拼成一个字符串
        return TextUtils.join(",", IapPlugin.getInstance().ownedItems.keySet());
    }



    /**
     * The checks run in this order: activity, readiness, network, known product, loaded details.
     * Each failure sends OnTransactionFailed without a purchase, so the reply holds the error
     * text, plus SkuID only if lastBuyProductId is still set from an earlier flow.
     */
    public static void buyProduct(String productId) {
        IapPlugin iapPlugin = IapPlugin.getInstance();
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            Log.e(TAG, "Buy product failed! unityActivity = null");
            iapPlugin.onTransactionFailed(null, null, "unityActivity = null");
            return;
        }
        if (!isReady()) {
            Log.e(TAG, "Buy product failed! Billing client not ready! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "Billing client not ready");
            return;
        }
        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "The network is not available!");
            return;
        }
        IapProduct item = iapPlugin.productMap.get(productId);
        if (item == null) {
            Log.e(TAG, "Buy product failed! Can not find the product details! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "Can not find the product details!");
            return;
        }

        Log.d(TAG, "buyProduct: productId=" + productId);
        // Starts a new details query for this product so that a later retry can succeed. The
        // current call still reports failure and returns.
        if (item.productDetails == null) {
            Log.e(TAG, "Buy product failed! Can not find the product details! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "Can not find the product details!");
            //如果productDetails找不到，就重新抓一次
            item.queryProductDetailsAsync();
            return;
        }

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(item.productDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The result arrives later through onPurchasesUpdated. lastBuyProductId is recorded so
        // that the ITEM_ALREADY_OWNED path and replies without a purchase can name the product.
        iapPlugin.billingClient.launchBillingFlow(activity, billingFlowParams);
        iapPlugin.lastBuyProductId = productId;
    }

    /**
     * Answers only from the cached ownedItems, without querying Play. It returns true and sends
     * OnTransactionRestored when the product is owned. It returns false and sends nothing when the
     * product is not owned or billing is not ready, because isProductOwned checks readiness.
     */
    public static boolean restore(String productId) {
        //从ownedItems中根据productId拿Purchase出来
        Log.d(TAG, "restore: productId=" + productId);
        IapPlugin iapPlugin = IapPlugin.getInstance();


        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "The network is not available!");
            return false;
        }

        if (isProductOwned(productId)) {
            //ownedItems里有这个productId才回传restore，否则什么都不发生
            Log.d(TAG, "Product already owned: " + productId);
            iapPlugin.onTransactionRestored(iapPlugin.ownedItems.get(productId), null);
            return true;
        }

        return false;
    }

    /**
     * Runs the same checks and failure replies as buyProduct. The only difference is that an offer
     * token is attached when the product supplies one.
     */
    public static void subscribe(String productId) {
        IapPlugin iapPlugin = IapPlugin.getInstance();
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            Log.e(TAG, "Subscribe product failed! unityActivity = null");
            iapPlugin.onTransactionFailed(null, null, "unityActivity = null");
            return;
        }
        if (!isReady()) {
            Log.e(TAG, "Subscribe product failed! Billing client not ready! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "Billing client not ready");
            return;
        }
        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "The network is not available!");
            return;
        }


        IapProduct item = iapPlugin.productMap.get(productId);
        if (item == null) {
            Log.e(TAG, "Subscribe product failed! Can not find the product details! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "Can not find the product details!");
            return;
        }

        Log.d(TAG, "subscribe: productId=" + productId);
        if (item.productDetails == null) {
            Log.e(TAG, "Subscribe product failed! Can not find the product details! productId=" + productId);
            iapPlugin.onTransactionFailed(null, null, "Can not find the product details!");
            //如果productDetails找不到，就重新抓一次
            item.queryProductDetailsAsync();
            return;
        }

        ImmutableList productDetailsParamsList;
        String offerToken = item.getOfferToken();

        // An empty token means no offer is chosen, so the params carry only the product details;
        // otherwise the token selects which offer the flow shows.
        if (offerToken.isEmpty()) {
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(item.productDetails)
                                    .build()
                    );
        } else {
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(item.productDetails)
                                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                    // for a list of offers that are available to the user
                                    .setOfferToken(offerToken)
                                    .build()
                    );
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        iapPlugin.billingClient.launchBillingFlow(activity, billingFlowParams);
        iapPlugin.lastBuyProductId = productId;
    }

    /**
     * Swaps an owned subscription for another one. The old subscription is confirmed by a live
     * Play query in checkSubscription, so the billing flow launches from that query's callback and
     * not during this call.
     */
    public static void upgradeSubscription(String oldProductId, String productId) {
        String debugString = " oldProductId=" + oldProductId + ",newProductId=" + productId;
        IapPlugin iapPlugin = IapPlugin.getInstance();
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            Log.e(TAG, "Upgrade subscription product failed! unityActivity = null");
            iapPlugin.onTransactionFailed(null, null, "unityActivity = null");
            return;
        }
        if (!isReady()) {
            Log.e(TAG, "Upgrade subscription product failed! Billing client not ready!" + debugString);
            iapPlugin.onTransactionFailed(null, null, "Billing client not ready");
            return;
        }
        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available!" + debugString);
            iapPlugin.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        // Only the new product is looked up at this point. Whether its details are loaded is
        // checked later, inside the callback, after the old subscription is confirmed.
        IapProduct item = iapPlugin.productMap.get(productId);
        if (item == null) {
            Log.e(TAG, "Upgrade subscription product failed! Can not find the new product details!" + debugString);
            iapPlugin.onTransactionFailed(null, null, "Can not find the new product details!");
            return;
        }

        // checkSubscription first removes oldProductId from ownedItems and puts it back only when
        // Play reports it PURCHASED, so the containsKey test here agrees with the fresh query.
        iapPlugin.checkSubscription(oldProductId, (oldPurchaseToken) -> {
            if (oldPurchaseToken.isEmpty() || !iapPlugin.ownedItems.containsKey(oldProductId)) {
                Log.e(TAG, "Upgrade subscription product failed! You don't own the product! productId=" + oldProductId);
                iapPlugin.onTransactionFailed(null, null, "You don't own the product! productId=" + oldProductId);
                return;
            }

            Log.d(TAG, "upgrade subscription:" + debugString);


            if (item.productDetails == null) {
                Log.e(TAG, "Upgrade subscription product failed! Can not find the new product details!" + debugString);
                iapPlugin.onTransactionFailed(null, null, "Can not find the new product details!");
                item.queryProductDetailsAsync();
                return;
            }

            ImmutableList productDetailsParamsList;
            String offerToken = item.getOfferToken();

            if (offerToken.isEmpty()) {
                productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(item.productDetails)
                                        .build()
                        );
            } else {
                productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(item.productDetails)
                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                        // for a list of offers that are available to the user
                                        .setOfferToken(offerToken)
                                        .build()
                        );
            }

            // The old purchase token tells Play which subscription is being replaced. No
            // replacement mode is set on these params.
            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build();

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                    .build();

            iapPlugin.billingClient.launchBillingFlow(activity, billingFlowParams);
            iapPlugin.lastBuyProductId = productId;
        });
    }

    /**
     * Drops the cached entry and then queries all SUBS purchases. For the first purchase that
     * lists productId in PURCHASED state, it stores that purchase and passes its token to the
     * callback. Otherwise the callback gets "". The callback runs once per query result.
     */
    private void checkSubscription(String productId, StringCallbackListener callbackListener) {
        ownedItems.remove(productId);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getProducts()) {
                    if (sku.equals(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        ownedItems.remove(productId);
                        ownedItems.put(productId, purchase);
                        callbackListener.onCallback(purchase.getPurchaseToken());
                        return;
                    }
                }
            }
            callbackListener.onCallback("");
        });
    }

    /**
     * Does nothing when billing is not ready, and in that case no OnUpdateSubscriptionInfoEnd is
     * sent, so Unity should not wait for one.
     */
    public static void updateSubscriptions() {
        if (isReady()) {
            IapPlugin.getInstance()._updateSubscriptions();
        }
    }

    /**
     * Clears lastBuyProductId and every subscription entry, then re-adds each PURCHASED
     * subscription from a fresh SUBS query. It sends OnUpdateSubscriptionInfo per product and
     * OnUpdateSubscriptionInfoEnd once at the end. If the query does not return OK, the entries
     * stay removed and only the End message is sent.
     */
    private void _updateSubscriptions() {
        lastBuyProductId = "";

        for (String productId : IapPlugin.getInstance().subscriptionList) {
            ownedItems.remove(productId);
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (!purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        // One message goes out per matching id. A purchase listing two configured
                        // subscription ids stores the purchase under both and sends two info
                        // messages.
                        for (String sku : purchase.getProducts()) {
                            if (IapPlugin.this.subscriptionList.contains(sku)) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    ownedItems.put(sku, purchase);
                                    onUpdateSubscriptionInfo(purchase);
                                }
                            }
                        }
                    }
                }
            }

            onUpdateSubscriptionInfoEnd();
        });
    }

    public static boolean isProductOwned(String productId) {
        //判断ownedItems里面有没有这个productId
        return isReady() && getInstance().ownedItems.containsKey(productId);
    }

    /**
     * True only when every product reports isPriceReady. An empty productMap gives true, and a
     * client that is not ready gives false.
     */
    public static boolean isPriceReady() {
        //判断是否所以商品都已更新完毕
        if (isReady()) {
            for (IapProduct item : IapPlugin.getInstance().productMap.values()) {
                if (!item.isPriceReady) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Divides the stored value by one million. For example, a stored localizedPrice of 1990000
     * returns 1.99. It returns -1 when billing is not ready or the id is unknown.
     */
    public static double getLocalizedPrice(String productId) {
        //不检测price是否更新完毕，直接读取数字，默认-1表示不存在
        if (isReady()) {
            IapProduct item = getInstance().productMap.get(productId);
            if (item != null) {
                return item.localizedPrice / 1000000.0;
            }
        }

        return -1;
    }

    /**
     * Returns "none" when billing is not ready or the id has no productMap entry; otherwise it
     * returns whatever text the product holds.
     */
    public static String getLocalizedPriceText(String productId) {
        //价格含货币单位的字段。默认返回none
        if (isReady()) {
            IapProduct item = getInstance().productMap.get(productId);
            if (item != null) {
                return item.localizedPriceText;
            }
        }

        return "none";
    }

    /**
     * Returns "USD" when billing is not ready or the id is unknown, so callers cannot tell that
     * fallback from a real USD price.
     */
    public static String getPriceCurrencyCode(String productId) {
        //返回货币单位的字段，默认返回USD
        if (isReady()) {
            IapProduct item = getInstance().productMap.get(productId);
            if (item != null) {
                return item.priceCurrencyCode;
            }
        }
        return "USD";
    }

    /**
     * Sends the details' toString text to Unity as OnQueryProductDetail. Nothing is sent when
     * billing is not ready, the id is unknown, or the details are not loaded yet.
     */
    public static void unityQueryProductDetail(String productId) {
        if (isReady()) {
            IapPlugin iapPlugin = IapPlugin.getInstance();
            IapProduct item = iapPlugin.productMap.get(productId);
            if (item != null && item.productDetails != null) {
                iapPlugin.onQueryProductDetail(item.productDetails.toString());
            }
        }
    }

    /**
     * Passes no callback; the result reaches Unity only through the OnQueryPlayPassStatus message
     * sent when the query ends.
     */
    public static void unityQueryPlayPassStatus() {
        if (isReady()) {
            IapPlugin.getInstance().queryPlayPassStatus(null);
        }
    }

    /**
     * Chains the two refreshes so that owned purchases are queried after the Play Pass result is
     * in, or right away when a Play Pass query is already running.
     */
    public static void onActivityResume() {
        if (isReady()) {
            IapPlugin.getInstance().queryPlayPassStatus(() -> {
                IapPlugin.getInstance().queryPurchases();
            });
        }
    }

    /**
     * Ends the connection and drops the client, so isReady turns false and later calls fail or
     * return defaults. isInit stays true, so initBilling cannot rebuild the client.
     */
    public static void onActivityDestroy() {
        IapPlugin iapPlugin = IapPlugin.getInstance();
        synchronized (IapPlugin.class) {
            if (isReady()) {
                iapPlugin.billingClient.endConnection();
                iapPlugin.billingClient = null;
            }
        }
    }

    /**
     * Only owned one-time products are consumed; subscriptions and unknown ids are skipped. Unlike
     * consumeAsync, this path sends no message to Unity.
     */
    public static void consumeOwnerItem(String productId) {
        IapPlugin iapPlugin = IapPlugin.getInstance();
        if (isProductOwned(productId) && iapPlugin.isInApp(productId)) {
            Purchase purchase = iapPlugin.ownedItems.get(productId);
            if (purchase != null) {
                iapPlugin.onlyConsumeAsync(purchase);
            }
        }
    }

    public static void consumeOwnerItems() {
        //这个函数异步执行，返回时ownedItems不一定已更新
        if (isReady()) {
            // ownedItems is always a ConcurrentHashMap, so iterating its key set while consume
            // callbacks remove entries does not throw.
            for (String productId : IapPlugin.getInstance().ownedItems.keySet()) {
                consumeOwnerItem(productId);
            }
        }
    }

    /**
     * On an OK result it removes every product of the purchase from ownedItems. On any other
     * result it only logs, and the entries stay cached.
     */
    private void onlyConsumeAsync(Purchase purchase) {
        List<String> skus = purchase.getProducts();
        String purchaseToken = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (String productId : skus) {
                    ownedItems.remove(productId);
                    Log.d(TAG, "onlyConsumeAsync: consumeAsync ok! productId=" + productId);
                }
            }

            Log.d(TAG, "onlyConsumeAsync: consumeAsync end");
        });
    }

    /**
     * Fills the id lists, names the response codes, builds the client with pending one-time
     * purchases enabled, creates one IapProduct per regular id, and then connects. If there is no
     * application context, only the lists and names are filled and billingClient stays null.
     */
    private void initialize(String subConsumableIds, String subInappIds, String subSubscriptionIds, String subPlayPassInAppIds, String subPlayPassSubscriptionIds) {
        //拆分各个商品ID字符串，放到对应的数组去
        consumableProductList.addAll(Utilities.getInstance().stringToList(subConsumableIds));
        // Non-consumable ids are kept only inside inAppList, after the consumables. Only their
        // count is logged.
        List<String> unConsumableProductList = Utilities.getInstance().stringToList(subInappIds);

        inAppList.addAll(consumableProductList);
        inAppList.addAll(unConsumableProductList);

        subscriptionList.addAll(Utilities.getInstance().stringToList(subSubscriptionIds));

        playPassInAppList.addAll(Utilities.getInstance().stringToList(subPlayPassInAppIds));
        playPassSubscriptionList.addAll(Utilities.getInstance().stringToList(subPlayPassSubscriptionIds));

        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "SERVICE_TIMEOUT");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "FEATURE_NOT_SUPPORTED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "SERVICE_DISCONNECTED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.OK, "OK");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.USER_CANCELED, "USER_CANCELED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "BILLING_UNAVAILABLE");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "ITEM_UNAVAILABLE");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "DEVELOPER_ERROR");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ERROR, "ERROR");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "ITEM_ALREADY_OWNED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "ITEM_NOT_OWNED");

        Log.i(TAG, "Initialize consumable: " + consumableProductList.size());
        Log.i(TAG, "Initialize non consumable: " + unConsumableProductList.size());
        Log.i(TAG, "Initialize subscription: " + subscriptionList.size());
        Log.i(TAG, "Initialize Play Pass InApp: " + playPassInAppList.size());
        Log.i(TAG, "Initialize Play Pass SUBS: " + playPassSubscriptionList.size());

        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null) {
            // Pending one-time purchases are enabled, so PENDING purchases can be reported.
            // queryPurchases and handleUpdatedPurchase log them but never add them to ownedItems.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

            // One-time products are added first and subscriptions second. An id present in both
            // lists therefore ends up as a subscription IapProduct, because the later put
            // overwrites the earlier one.
            productMap.clear();
            for (String productId : inAppList) {
                productMap.put(productId, new IapProduct(billingClient, productId, true));
            }

            for (String productId : subscriptionList) {
                productMap.put(productId, new IapProduct(billingClient, productId, false));
            }

            // Setting up the connection also runs the same detail, Play Pass and purchase queries
            // from onBillingSetupFinished, which then sends OnInitSuccess.
            if (startConnection()) {
                queryProductDetails();
                queryPlayPassStatus(this::queryPurchases);
            }
        }
    }

    /**
     * Returns true only when the client is already connected. Otherwise it starts an asynchronous
     * connection and returns false, and work that waits on the connection runs in
     * onBillingSetupFinished.
     */
    private boolean startConnection() {
        if (isReady()) {
            return true;
        }

        Log.i(TAG, "IAP start connection...");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.i(TAG, "IAP setup finished.");

                // A failed setup is only logged. No retry is scheduled here and OnInitSuccess is
                // not sent.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Problem connection in-app billing: " + result.getDebugMessage());
                    return;
                }

                if (billingClient == null) {
                    return;
                }

                // The order is details, then Play Pass, then purchases, then OnInitSuccess, so
                // Unity hears of success only after ownership is loaded. This runs on every
                // successful setup, including reconnects, so OnInitSuccess can arrive more than
                // once.
                queryProductDetails();
                queryPlayPassStatus(() -> queryPurchases(() -> {
                    onInitSuccess();
                }));
                NetworkChangeHandler.getInstance().registerNetworkCallback(null);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "IAP service disconnected.");
                //When the onBillingServiceDisconnected is called, we will attempt to restart the connection after some time.
                Timer autoReconnectTimer = new Timer();
                if (autoReconnectCount > 0) {
                    autoReconnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!IapPlugin.isReady()) {
                                IapPlugin.this.startConnection();
                            }
                            autoReconnectTimer.cancel();
                        }
                    }, 20000);
                    autoReconnectCount--;
                }
            }
        });

        return false;
    }


    /**
     * Queries details only when already connected. Otherwise it starts a connection, and the
     * successful setup calls this again.
     */
    private void queryProductDetails() {
        //遍历所有的product，调用其queryProductDetailsAsync函数
        Runnable runnable = () -> {
            if (billingClient != null) {
                for (IapProduct item : productMap.values()) {
                    item.queryProductDetailsAsync();
                }
            }
        };

        if (startConnection()) {
            runnable.run();
        }
    }

    /**
     * When not connected, it starts connecting and returns without running the callback; setup
     * later runs the whole chain again. With no Play Pass ids it leaves bHasActivePlayPass
     * unchanged and reports it as is. Otherwise it queries INAPP and SUBS as needed and joins the
     * one or two answers.
     */
    private void queryPlayPassStatus(CallbackListener callback) {
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                startConnection();
                return;
            }

            //检测Play Pass订阅的商品是否有效，结果会更新在IAPPlugin的 hasActivePlayPass变量
            //實際上是依序對內購跟訂閱各自查詢一遍

            if (bQueryingPlayPassStatus) {
                if (callback != null) {
                    callback.onCallback();
                }
                return;
            }

            bQueryingPlayPassStatus = true;
            final boolean bQueryInApp = !playPassInAppList.isEmpty();
            final boolean bQuerySubscription = !playPassSubscriptionList.isEmpty();

            if (!bQueryInApp && !bQuerySubscription) {
                if (callback != null) {
                    callback.onCallback();
                }

                bQueryingPlayPassStatus = false;
                onQueryPlayPassStatus();
                return;
            }

            // These are locals of each call, shared only by the one or two responses of that call,
            // so separate calls never mix their results.
            AtomicBoolean bActivePlayPass = new AtomicBoolean(false);
            AtomicBoolean ownedItemUpdateFailed = new AtomicBoolean(false);

            Runnable runnable = new Runnable() {
                private int count = 0;
                // total is the number of queries issued, 1 or 2. For example, when both Play Pass
                // lists are non-empty, total is 2 and only the second response finishes the work.
                private final int total = (bQueryInApp ? 1 : 0) + (bQuerySubscription ? 1 : 0);

                @Override
                public void run() {
                    //如果total是2，就等两次后執行後續事件
                    if (++count == total) {
                        // If either query failed, the previous bHasActivePlayPass is kept and not
                        // overwritten with false, but the callback and the status message still
                        // run.
                        if (!ownedItemUpdateFailed.get()) {
                            //假如查詢沒意外，就反映Play Pass狀態
                            bHasActivePlayPass.set(bActivePlayPass.get());
                        }

                        if (callback != null) {
                            callback.onCallback();
                        }

                        bQueryingPlayPassStatus = false;
                        onQueryPlayPassStatus();
                    }
                }
            };

            PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null && !purchases.isEmpty()) {
                        //如果PlayPass狀態是有效的，bActivePlayPass就會被SetTrue最後反映給hasActivePlayPass
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                List<String> packNames = purchase.getProducts();
                                for (String productId : packNames) {
                                    // Any PURCHASED purchase that names a Play Pass id sets the
                                    // flag. break leaves only the loop over that purchase's
                                    // products.
                                    if (isPlayPassProduct(productId)) {
                                        bActivePlayPass.set(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    ownedItemUpdateFailed.set(true);
                }

                //流程跑完，用來判斷是否所有事件跑完了
                runnable.run();
            };


            //从后台拉取玩家当前购买记录
            if (bQueryInApp) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchasesAsync(params, purchasesResponseListener);
            }

            if (bQuerySubscription) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                billingClient.queryPurchasesAsync(params, purchasesResponseListener);
            }

        }
    }

    private void queryPurchases() {
        queryPurchases(null);
    }

    /**
     * Rebuilds ownedItems from fresh INAPP and SUBS queries and sends OnTransactionVerify for
     * purchases that still need consuming or acknowledging. When not connected, it starts a
     * connection and returns without running the callback.
     */
    private void queryPurchases(CallbackListener callback) {
        //queryPurchases：从后台拉取玩家当前购买记录
        //Pending狀態的購買代表支付未完成，不会被加到ownedItems裡面去
        //這裡發生2次query只是為了要搜尋內購和訂閱兩種類型而已
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                startConnection();
                return;
            }

            //inAppList或playPassInAppList任一非空就需要query內購
            final boolean bQueryInApp = !inAppList.isEmpty() || !playPassInAppList.isEmpty();
            //和subsciption同理，只要有一個非空就會需要query
            final boolean bQuerySubscription = !subscriptionList.isEmpty() || !playPassSubscriptionList.isEmpty();
            // For example, with one-time ids but no subscription ids of either kind, total is 1
            // and only the INAPP query runs.
            final int total = (bQueryInApp ? 1 : 0) + (bQuerySubscription ? 1 : 0);
            final int generation = purchaseQueryGeneration.incrementAndGet();

            // With no ids configured at all, the owned map becomes empty and the callback runs at
            // once.
            if (total == 0) {
                ownedItems = new ConcurrentHashMap<>();
                if (callback != null) {
                    callback.onCallback();
                }
                return;
            }


            // Purchases are collected by product id for ownedItems and by token for verification.
            // Keying by token means a purchase that lists several products is verified only once.
            final Map<String, Purchase> queriedOwnedItems = new HashMap<>();
            final Map<String, Purchase> queriedPurchasesByToken = new HashMap<>();
            final AtomicInteger count = new AtomicInteger();
            final AtomicBoolean ownedItemUpdateFailed = new AtomicBoolean(false);

            PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null) {
                        // Guards both maps, because the INAPP and SUBS responses each write into
                        // them and the snapshot below reads them.
                        synchronized (queriedOwnedItems) {
                            for (Purchase purchase : purchases) {
                                int purchaseState = purchase.getPurchaseState();
                                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    for (String productId : purchase.getProducts()) {
                                        queriedOwnedItems.put(productId, purchase);
                                    }
                                    queriedPurchasesByToken.put(purchase.getPurchaseToken(), purchase);
                                } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                                    Log.i(TAG, "queryPurchases: Pending IDs=" + Utilities.getInstance().listToString(purchase.getProducts()));
                                }
                            }
                        }
                    }
                } else {
                    ownedItemUpdateFailed.set(true);
                }

                // The counter is atomic, so exactly one response, the last of total, runs the
                // completion work.
                if (count.incrementAndGet() == total) {
                    //所有query都回來後，沒有出錯且仍是最新一次查詢才更新ownedItems
                    if (!ownedItemUpdateFailed.get() && generation == purchaseQueryGeneration.get()) {
                        Map<String, Purchase> ownedItemSnapshot;
                        List<Purchase> verifyPurchaseSnapshot;
                        synchronized (queriedOwnedItems) {
                            ownedItemSnapshot = new ConcurrentHashMap<>(queriedOwnedItems);
                            verifyPurchaseSnapshot = new ArrayList<>(queriedPurchasesByToken.values());
                        }
                        // Replaced in one assignment, so readers see either the old map or the
                        // complete new one, never a half-filled map.
                        ownedItems = ownedItemSnapshot;
                        // Consumables are verified every time they appear, because they are still
                        // unconsumed. Other purchases are verified only when unacknowledged. Each
                        // verify overwrites lastVerifyPurchase, so with several purchases only the
                        // last one is held for Unity's reply.
                        for (Purchase purchase : verifyPurchaseSnapshot) {
                            if (hasConsumableProduct(purchase.getProducts())) {
                                onTransactionVerify(purchase);
                            } else if (!purchase.isAcknowledged()) {
                                onTransactionVerify(purchase);
                            }
                        }
                    }

                    // The callback runs even when the update was skipped for an error or a newer
                    // query, so chained work always continues.
                    if (callback != null) {
                        callback.onCallback();
                    }
                }
            };

            //下面是為了分別query這兩種購物車類型，並觸發前面的ReponseListener
            if (bQueryInApp) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchasesAsync(params, purchasesResponseListener);
            }
            if (bQuerySubscription) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                billingClient.queryPurchasesAsync(params, purchasesResponseListener);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        //這個函數不用自己執行，initialize時透過setListener註冊，購買流程有結果時由BillingClient回呼
        int responseCode = billingResult.getResponseCode();
        // Only the first purchase of the list goes into cancel, failure and restore messages. The
        // OK path handles each purchase separately.
        Purchase purchase = null;
        if (list != null && !list.isEmpty()) {
            purchase = list.get(0);
        }

        // Cancellation is checked before the network, so a cancel is reported as cancelled even
        // while offline.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            onTransactionCancelled(purchase, billingResult);
            return;
        }

        // When the network is down, even an OK result is reported as a failure and its purchases
        // are not verified here.
        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            onTransactionFailed(purchase, billingResult, "The network is not available!");
            return;
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            //這裡是重點，list裡面每個purchase都會處理並回答給遊戲
            if (list != null) {
                for (Purchase p : list) {
                    handleUpdatedPurchase(p, billingResult);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //假如回應商品已擁有
            Log.i(TAG, "Product already owned: lastBuyProductId=" + lastBuyProductId);
            //假設是可消耗商品，就直接重新QueryPurchase，讓它重新走驗證和消耗流程
            if(consumableProductList.contains(lastBuyProductId)) {
                queryPurchases();
                return;
            }

            // Uses the purchase Play returned, or else the cached one. If neither exists, no
            // message is sent.
            if (purchase != null) {
                onTransactionRestored(purchase, billingResult);
            } else if (isProductOwned(lastBuyProductId)) {
                onTransactionRestored(ownedItems.get(lastBuyProductId), billingResult);
            }
        } else {
            Log.w(TAG, "onPurchasesUpdated: responseCode=" + responseCode + ",debug message=" + billingResult.getDebugMessage());
            onTransactionFailed(purchase, billingResult, null);
        }
    }

    /**
     * PURCHASED purchases are sent to verify when they are consumable or unacknowledged;
     * acknowledged non-consumables are reported as restored. PENDING purchases are only logged,
     * and any other state is ignored.
     */
    private void handleUpdatedPurchase(Purchase purchase, BillingResult billingResult) {
        //假如狀態為Purchase，就呼叫回答給遊戲即可
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (hasConsumableProduct(purchase.getProducts())) {
                onTransactionVerify(purchase);
            } else if (!purchase.isAcknowledged()) {
                onTransactionVerify(purchase);
            } else {
                onTransactionRestored(purchase, billingResult);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            Log.w(TAG, "onPurchasesUpdated: purchase=" + purchase);
        }
    }



    /**
     * Unity's entry point for returning its verdict on a purchase it received through
     * OnTransactionVerify.
     */
    public static void onVerifyProduct(String productId, boolean isSuccess) {
        IapPlugin.getInstance().onVerifyProductEnd(productId, isSuccess);
    }

    /**
     * Proceeds only when isSuccess is true and productId is one of lastVerifyPurchase's products.
     * For example, a held purchase of [p1] and onVerifyProduct("p1", true) leads to consumeAsync
     * if p1 is consumable, or to acknowledgePurchase if it is unacknowledged.
     */
    private void onVerifyProductEnd(String productId, boolean isSuccess) {
        //unity透過onVerifyProduct回傳驗證結果時呼叫这个函数
        if (isSuccess && lastVerifyPurchase != null && lastVerifyPurchase.getProducts().contains(productId)) {
            //假如購買商品是可消耗型，就直接進行可消耗處理
            if (hasConsumableProduct(lastVerifyPurchase.getProducts())) {
                consumeAsync(lastVerifyPurchase);
            } else if (!lastVerifyPurchase.isAcknowledged()) {
                acknowledgePurchase(lastVerifyPurchase);
            } else {
                Log.e(TAG, "onVerifyProductEnd: Unknown error! lastVerifyPurchase=" + lastVerifyPurchase);
                onTransactionFailed(lastVerifyPurchase, null, "IAP Unknown error!");
            }
        } else {
            // A rejected verdict or a non-matching id sends OnTransactionFailed for the held
            // purchase. If nothing is held, only the log is written.
            Log.e(TAG, "onVerifyProductEnd: IAP Verify failed! lastVerifyPurchase=" + lastVerifyPurchase);
            if (lastVerifyPurchase != null) {
                onTransactionFailed(lastVerifyPurchase, null, "IAP verify failed");
            }
        }
    }

    /**
     * On OK it removes the products from ownedItems and sends OnTransactionComplete. On any other
     * result it sends OnTransactionFailed with outToken as the error text. It does nothing once
     * the client is gone.
     */
    private void consumeAsync(Purchase purchase) {
        if (billingClient == null) {
            return;
        }

        List<String> skus = purchase.getProducts();
        String purchaseToken = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        String skuString = Utilities.getInstance().listToString(skus);
        Log.i(TAG, "Consume async start: productId=" + skuString);

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Consumption successful. productId=" + skuString);
                        for (String productId : skus) {
                            // consume一旦有成功的，只要有商品列表，從OwnerItem裡面都要清掉
                            ownedItems.remove(productId);
                        }
                        IapPlugin.this.onTransactionComplete(purchase, billingResult);
                    } else {
                        String errorMessage = "Error while consuming: productId=" + skuString + ",result=" + billingResult.getDebugMessage();
                        Log.w(TAG, errorMessage);
                        IapPlugin.this.onTransactionFailed(purchase, billingResult, outToken);
                    }

                    Log.i(TAG, "End consumption flow.");
                });
    }

    /**
     * On OK it stores the purchase under each of its products and sends OnTransactionComplete. On
     * failure the error text is the debug message, or the response code as decimal text when that
     * message is empty.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (billingClient == null) {
            return;
        }

        List<String> skus = purchase.getProducts();
        String purchaseToken = purchase.getPurchaseToken();

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        String skuString = Utilities.getInstance().listToString(skus);

        Log.i(TAG, "Acknowledge purchase start: productId=" + skuString);

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            Log.d(TAG, "Acknowledge finished. result=" + billingResult.getDebugMessage());
            // The client may have been dropped by onActivityDestroy while the call was running;
            // then nothing is reported.
            if (billingClient == null) {
                return;
            }

            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Acknowledge successful. productId=" + skuString);
                for (String productId : skus) {
                    ownedItems.remove(productId);
                    ownedItems.put(productId, purchase);
                }

                IapPlugin.this.onTransactionComplete(purchase, billingResult);
            } else {
                String debugMessage = billingResult.getDebugMessage();
                Log.w(TAG, "Error while acknowledge: responseCode=" + responseCode + ",productId=" + skuString + ",result=" + debugMessage);
                if (debugMessage.isEmpty()) {
                    IapPlugin.this.onTransactionFailed(purchase, billingResult, Integer.toString(responseCode));
                } else {
                    IapPlugin.this.onTransactionFailed(purchase, billingResult, debugMessage);
                }
            }

            Log.i(TAG, "End acknowledge flow.");
        });
    }

    /**
     * True when any product of the purchase is consumable. A purchase that mixes consumable and
     * non-consumable ids is treated as consumable.
     */
    private boolean hasConsumableProduct(List<String> skuList) {
        boolean result = false;
        for (String productConsumeId : consumableProductList) {
            if (skuList.contains(productConsumeId)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean isInApp(String productId) {
        return inAppList.contains(productId);
    }

    private boolean isSubscription(String productId) {
        return subscriptionList.contains(productId);
    }

    /**
     * True when the id is in either Play Pass list.
     */
    private boolean isPlayPassProduct(String productId) {
        return playPassInAppList.contains(productId) || playPassSubscriptionList.contains(productId);
    }

    private void onInitSuccess() {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnInitSuccess", "");
        Log.i(TAG, "IAP Init Success");
    }

    private void onQueryProductDetail(String response) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnQueryProductDetail", response);
        Log.i(TAG, "IAP QUERY PRODUCT DETAIL: " + response);
    }

    private void onQueryPlayPassStatus() {
        // Sends "1" for an active Play Pass and "0" otherwise; this reads the shared flag, not the
        // result of one particular query.
        String message = this.bHasActivePlayPass.get() ? "1" : "0";

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnQueryPlayPassStatus", message);
        Log.i(TAG, "IAP QUERY PLAY PASS STATUS: " + message);
    }

    /**
     * The JSON carries only purchase fields, with no result code or error, because both arguments
     * are null.
     */
    private void onUpdateSubscriptionInfo(Purchase purchase) {
        String response = getResponseFromPurchase(purchase, null, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfo", response);
        Log.i(TAG, "IAP UPDATE INFO: " + response);
    }

    private void onUpdateSubscriptionInfoEnd() {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfoEnd", "");
        Log.i(TAG, "IAP UPDATE INFO DONE");
    }

    private void onTransactionRestored(Purchase purchase, BillingResult billingResult) {
        String response = getResponseFromPurchase(purchase, billingResult, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionRestored", response);
        Log.i(TAG, "IAP RESTORE: " + response);
    }

    private void onTransactionCancelled(Purchase purchase, BillingResult billingResult) {
        String response = getResponseFromPurchase(purchase, billingResult, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionCancelled", response);
        Log.i(TAG, "IAP CANCELLED: " + response);
    }

    /**
     * The reply's Error field comes from error when it is given; otherwise it comes from the
     * billing result's debug message.
     */
    private void onTransactionFailed(Purchase purchase, BillingResult billingResult, String error) {
        String response = getResponseFromPurchase(purchase, billingResult, error);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionFailed", response);
        Log.i(TAG, "IAP FAILED: " + response);
    }

    /**
     * lastVerifyPurchase is set before the message goes out, so Unity's onVerifyProduct reply
     * always finds this purchase held.
     */
    private void onTransactionVerify(Purchase purchase) {
        //呼叫unity的OnTransactionVerify函数
        //之后還需要unity呼叫onVerifyProduct將結果返還這裡
        lastVerifyPurchase = purchase;
        String response = getResponseFromPurchase(purchase, null, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionVerify", response);
        Log.i(TAG, "IAP VERIFY: " + response);
    }

    private void onTransactionComplete(Purchase purchase, BillingResult billingResult) {
        String response = getResponseFromPurchase(purchase, billingResult, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionComplete", response);
        Log.i(TAG, "IAP COMPLETE: " + response);
    }

    /**
     * Builds the JSON reply from purchase fields, or from lastBuyProductId when there is no
     * purchase, then adds result-code fields and any explicit error. If put throws JSONException,
     * the trace is printed and the fields added so far are still returned.
     */
    private String getResponseFromPurchase(Purchase purchase, BillingResult billingResult, String error) {
        //把Purchase和Billing的內容彙整成JSON的字符串
        JSONObject product = new JSONObject();

        try {
            if (purchase != null) {
                List<String> skus = purchase.getProducts();

                product.put("OrderID", purchase.getOrderId());
                product.put("PackageName", purchase.getPackageName());
                product.put("SkuID", Utilities.getInstance().listToString(skus));
                product.put("PurchaseTime", purchase.getPurchaseTime());
                product.put("PurchaseState", purchase.getPurchaseState());
                product.put("DeveloperPayload", purchase.getDeveloperPayload());
                product.put("Signature", purchase.getSignature());
                product.put("PurchaseToken", purchase.getPurchaseToken());
                product.put("Receipt", purchase.getOriginalJson());

                // Price fields come from the first product found in productMap. For example, a
                // purchase listing p1 and p2 with only p2 configured reports p2's price.
                for (String productId : skus) {
                    if (productMap.containsKey(productId) && !product.has("PriceLocalized")) {
                        // These getters return -1 and "USD" when billing is not ready, so the
                        // reply still has both fields in that case.
                        product.put("PriceLocalized", getLocalizedPrice(productId));
                        product.put("PriceCurrencyCode", getPriceCurrencyCode(productId));
                    }
                }
            } else if (!lastBuyProductId.isEmpty()) {
                //沒有Purchase時用最後購買的productId
                product.put("SkuID", lastBuyProductId);
                // Cleared so that the fallback id goes into only one reply.
                lastBuyProductId = "";
            }

            if (billingResult != null) {
                int responseCode = billingResult.getResponseCode();

                // OK and ITEM_ALREADY_OWNED are not errors here, because completion and restore
                // replies pass those results.
                if (responseCode != BillingClient.BillingResponseCode.OK &&
                        responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    product.put("Error", billingResult.getDebugMessage());
                }

                // ErrorCodeString is present whenever a billing result is given, even when the
                // code is OK.
                if (billingResponseCodeStringMap.containsKey(responseCode)) {
                    product.put("ErrorCodeString", billingResponseCodeStringMap.get(responseCode));
                } else {
                    product.put("ErrorCodeString", "Unknown");
                }
            }

            // Written after the billing result, so an explicit error replaces any Error value
            // taken from the debug message.
            if (error != null) {
                product.put("Error", error);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return product.toString();
    }
}
