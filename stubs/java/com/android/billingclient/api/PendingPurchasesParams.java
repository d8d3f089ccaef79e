// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// which pending purchases the app accepts. The stand-in makes no pending purchases.
package com.android.billingclient.api;

public final class PendingPurchasesParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        public Builder enableOneTimeProducts()
        {
            return this;
        }

        public PendingPurchasesParams build()
        {
            return new PendingPurchasesParams();
        }
    }
}
