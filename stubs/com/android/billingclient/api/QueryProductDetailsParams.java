// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

    public static final class Product {
        String id;
        public static Product newBuilder() { return new Product(); }
        public Product setProductId(String id) { this.id = id; return this; }
        /**
         * Drops the type, so lookups here match by id alone.
         */
        public Product setProductType(String type) { return this; }
        public Product build() { return this; }
    }

    List<Product> products;

    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
    public QueryProductDetailsParams setProductList(List<Product> products) { this.products = products; return this; }
    public QueryProductDetailsParams build() { return this; }
}
