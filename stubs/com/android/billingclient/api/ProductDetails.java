// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

public class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private final String price;
        private final String token;
        OneTimePurchaseOfferDetails(String price, String token) { this.price = price; this.token = token; }
        public String getFormattedPrice() { return price; }
        public String getOfferToken() { return token; }
    }

    private final String id;
    private final OneTimePurchaseOfferDetails offer;

    /**
     * Every product gets a one-time offer with a made-up token, unlike the store's own details.
     */
    ProductDetails(String id, String price) { this.id = id; offer = new OneTimePurchaseOfferDetails(price, "offer-" + id); }

    public String getProductId() { return id; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }
}
