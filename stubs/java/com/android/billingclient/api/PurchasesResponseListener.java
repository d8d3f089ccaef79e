// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// hears the purchases the player owns.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
