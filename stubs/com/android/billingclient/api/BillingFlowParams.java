// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    public static final class ProductDetailsParams {
        public static final class Builder {
            public Builder setProductDetails(ProductDetails details) { return this; }
            public Builder setOfferToken(String token) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
        public static Builder newBuilder() { return new Builder(); }
    }

    public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
    /**
     * Ignores the list, unlike the library, which carries the chosen product into the flow.
     */
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }
    public BillingFlowParams build() { return this; }
}
