// Stand-in for the Play billing library, which needs Google Play's billing service (not here):
// a product as the catalogue file (billing_catalogue.json) describes it, read as the library reads
// the store's answer.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails
{
    private final JSONObject json;
    final String productId;
    final String productType;

    ProductDetails(JSONObject json)
    {
        this.json = json;
        productId = json.optString("productId");
        productType = json.optString("type");
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    boolean hasOffer(String offerToken)
    {
        List<SubscriptionOfferDetails> offers = getSubscriptionOfferDetails();
        if (offers != null) {
            for (SubscriptionOfferDetails offer : offers) {
                if (offer.getOfferToken().equals(offerToken)) return true;
            }
        }
        return false;
    }

    /** The catalogue entry, as the game is sent it. */
    @Override
    public String toString()
    {
        return json.toString();
    }

    static class Price
    {
        private final JSONObject json;

        Price(JSONObject json)
        {
            this.json = json;
        }

        public long getPriceAmountMicros()
        {
            return json.optLong("priceAmountMicros");
        }

        public String getFormattedPrice()
        {
            return json.optString("formattedPrice");
        }

        public String getPriceCurrencyCode()
        {
            return json.optString("priceCurrencyCode");
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price
    {
        OneTimePurchaseOfferDetails(JSONObject json)
        {
            super(json);
        }
    }

    public static final class PricingPhase extends Price
    {
        PricingPhase(JSONObject json)
        {
            super(json);
        }
    }

    public static final class PricingPhases
    {
        private final JSONArray phases;

        PricingPhases(JSONArray phases)
        {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList()
        {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }

    public static final class SubscriptionOfferDetails
    {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json)
        {
            this.json = json;
        }

        public String getOfferToken()
        {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases()
        {
            return new PricingPhases(json.optJSONArray("pricingPhases"));
        }
    }
}
