// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;
    public BillingResult(int code) { this.code = code; }
    public int getResponseCode() { return code; }
}
