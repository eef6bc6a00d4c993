// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
