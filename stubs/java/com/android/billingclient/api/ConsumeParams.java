// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// the purchase to consume. Its own builder.
package com.android.billingclient.api;

public final class ConsumeParams
{
    String purchaseToken;

    public static ConsumeParams newBuilder()
    {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build()
    {
        return this;
    }
}
