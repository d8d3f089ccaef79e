// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// hears the details of the products asked for (those the catalogue sells).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
