// Stand-in for Google Play Billing, which no reachable registry serves: only what BillingBridge calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind this client holds no products and no purchases until a test's own call adds
 * them to PRODUCTS or PURCHASES. A purchase flow always answers unpaid: the user cancels.
 */
public class BillingClient {

    /** Product id to its formatted price. */
    public static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
    public static final List<Purchase> PURCHASES = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        later(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (PRODUCTS.containsKey(p.id)) found.add(new ProductDetails(p.id, PRODUCTS.get(p.id)));
        }
        final BillingResult r = result();
        later(() -> l.onProductDetailsResponse(r, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        // Hands back every held purchase whatever product type is asked for, unlike the library,
        // which lists only that type.
        final List<Purchase> held = new ArrayList<>(PURCHASES);
        final BillingResult r = result();
        later(() -> l.onQueryPurchasesResponse(r, held));
    }

    /**
     * Marks the purchase even while disconnected, when the result says SERVICE_DISCONNECTED; the
     * library acknowledges nothing without a connection.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : PURCHASES) {
            if (p.getPurchaseToken().equals(params.token)) p.acknowledged = true;
        }
        final BillingResult r = result();
        later(() -> l.onAcknowledgePurchaseResponse(r));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        later(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** Answers on the main thread after the call has returned, as the library does. */
    private static void later(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
