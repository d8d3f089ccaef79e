// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// a purchase as the stand-in's BillingClient records it, kept as its JSON. The stand-in has no
// signing key, so purchases come unsigned.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final JSONObject json;

    Purchase(JSONObject json)
    {
        this.json = json;
    }

    /** The same purchase, acknowledged. */
    Purchase acknowledged() throws JSONException
    {
        return new Purchase(new JSONObject(json.toString()).put("acknowledged", true));
    }

    public List<String> getProducts()
    {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public String getOrderId()
    {
        return json.optString("orderId");
    }

    public String getPackageName()
    {
        return json.optString("packageName");
    }

    public long getPurchaseTime()
    {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState()
    {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload()
    {
        return json.optString("developerPayload");
    }

    public String getSignature()
    {
        return "";
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged");
    }

    public String getOriginalJson()
    {
        return json.toString();
    }
}
