package com.alvolor.hcframework.iap;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One product of IapPlugin's productMap: its details from the billing service and the price
 * read from them. Until the details arrive, the price holds IapPlugin's fallbacks.
 */
public class IapProduct {
    private static final String TAG = "HCFramework";

    private final BillingClient billingClient;
    private final String productId;
    private final boolean isInApp;

    public volatile ProductDetails productDetails;
    public volatile boolean isPriceReady = false;
    /**
     * In micros, so getLocalizedPrice divides by 1,000,000; -1000000 gives its -1.
     */
    public long localizedPrice = -1000000;
    public String localizedPriceText = "none";
    public String priceCurrencyCode = "USD";

    public IapProduct(BillingClient billingClient, String productId, boolean isInApp) {
        this.billingClient = billingClient;
        this.productId = productId;
        this.isInApp = isInApp;
    }

    public void queryProductDetailsAsync() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(isInApp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS)
                        .build()))
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // A product the store does not sell comes back as an empty list: it keeps no details.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                Log.w(TAG, "No product details: productId=" + productId + ",result=" + billingResult.getDebugMessage());
                return;
            }

            ProductDetails details = productDetailsList.get(0);
            if (isInApp) {
                ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                if (offer != null) {
                    setPrice(offer.getPriceAmountMicros(), offer.getFormattedPrice(), offer.getPriceCurrencyCode());
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                if (offers != null && !offers.isEmpty()) {
                    // The first phase of the offer that getOfferToken names is what is paid first.
                    ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
                    setPrice(phase.getPriceAmountMicros(), phase.getFormattedPrice(), phase.getPriceCurrencyCode());
                }
            }
            productDetails = details;
            Log.d(TAG, "Product details ready: productId=" + productId + ",price=" + localizedPriceText);
        });
    }

    /**
     * The first subscription offer's token, or "" when there is none (in-app products, or no
     * details yet): IapPlugin then launches the flow without one.
     */
    public String getOfferToken() {
        if (productDetails == null) {
            return "";
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return "";
        }
        return offers.get(0).getOfferToken();
    }

    private void setPrice(long priceMicros, String priceText, String currencyCode) {
        localizedPrice = priceMicros;
        localizedPriceText = priceText;
        priceCurrencyCode = currencyCode;
        isPriceReady = true;
    }
}
