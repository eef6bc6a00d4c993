// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private static int made = 0;

    private final String product;
    private final int state;
    private final String token = "token-" + (++made);
    boolean acknowledged = false;

    /**
     * The library builds a Purchase from store JSON and a signature, not from product and state.
     */
    public Purchase(String product, int state) { this.product = product; this.state = state; }

    public List<String> getProducts() { return Collections.singletonList(product); }
    public int getPurchaseState() { return state; }
    public String getPurchaseToken() { return token; }
    public boolean isAcknowledged() { return acknowledged; }
}
