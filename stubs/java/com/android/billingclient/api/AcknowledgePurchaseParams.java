// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// the purchase to acknowledge. Its own builder.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder()
    {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build()
    {
        return this;
    }
}
