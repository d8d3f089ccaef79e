// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// hears how acknowledging a purchase ended.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
