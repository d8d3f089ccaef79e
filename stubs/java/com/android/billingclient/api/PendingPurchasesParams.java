// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// which pending purchases the app accepts (the stand-in makes none). Its own builder.
package com.android.billingclient.api;

public final class PendingPurchasesParams
{
    public static PendingPurchasesParams newBuilder()
    {
        return new PendingPurchasesParams();
    }

    public PendingPurchasesParams enableOneTimeProducts()
    {
        return this;
    }

    public PendingPurchasesParams build()
    {
        return this;
    }
}
