// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String token;
    public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
    public AcknowledgePurchaseParams setPurchaseToken(String token) { this.token = token; return this; }
    public AcknowledgePurchaseParams build() { return this; }
}
