// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// hears how connecting to the service ended.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
