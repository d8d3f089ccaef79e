// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// the products whose details are asked for, each by id and type. Each is its own builder.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams
{
    List<Product> productList;

    public static QueryProductDetailsParams newBuilder()
    {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> productList)
    {
        this.productList = productList;
        return this;
    }

    public QueryProductDetailsParams build()
    {
        return this;
    }

    public static final class Product
    {
        String productId;
        String productType;

        public static Product newBuilder()
        {
            return new Product();
        }

        public Product setProductId(String productId)
        {
            this.productId = productId;
            return this;
        }

        public Product setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        public Product build()
        {
            return this;
        }
    }
}
