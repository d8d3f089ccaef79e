package com.android.billingclient.api;

/** Test code only: sets the billing stand-in paid or unpaid, for a store account that owns nothing. */
public final class TestBilling
{
    public static void reset(boolean paid)
    {
        BillingClient.paid = paid;
        BillingClient.purchases.clear();
    }
}
