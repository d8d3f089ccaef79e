// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// the product type whose owned purchases are asked for. Its own builder.
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    String productType;

    public static QueryPurchasesParams newBuilder()
    {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String productType)
    {
        this.productType = productType;
        return this;
    }

    public QueryPurchasesParams build()
    {
        return this;
    }
}
