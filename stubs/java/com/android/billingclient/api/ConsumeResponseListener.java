// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// hears how consuming a purchase ended, with the purchase's token.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
