// Stand-in for Google Play billing, not the real library.
// A product as the catalog in stubs/catalog.json lists it.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String name;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("productId");
        name = product.getString("name");
        JSONArray rows = product.getJSONArray("offers");
        for (int i = 0; i < rows.length(); i++) offers.add(new SubscriptionOfferDetails(rows.getJSONObject(i)));
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null here; the real method returns null for non-subscription products.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /**
     * Lacks the real base plan id and offer tags.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            offerId = offer.optString("offerId", null);
            offerToken = offer.getString("offerToken");
            JSONArray rows = offer.getJSONArray("phases");
            for (int i = 0; i < rows.length(); i++) pricingPhases.list.add(new PricingPhase(rows.getJSONObject(i)));
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    /**
     * Lacks the real price micros, currency code and cycle count.
     */
    public static final class PricingPhase {
        private final String formattedPrice;
        private final String billingPeriod;
        private final int recurrenceMode;

        PricingPhase(JSONObject phase) throws JSONException {
            formattedPrice = phase.getString("formattedPrice");
            billingPeriod = phase.getString("billingPeriod");
            recurrenceMode = phase.getInt("recurrenceMode");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }

    /**
     * Lacks the real FINITE_RECURRING and NON_RECURRING modes.
     */
    public interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
    }
}
