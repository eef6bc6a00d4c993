/*
 * Checks BillingBridge against the stub store: products and purchases are put into BillingClient's
 * static PRODUCTS and PURCHASES, purchase updates are fed straight into onPurchasesUpdated, and
 * each outcome is read back from the script the bridge sends the page and from savedNoAds. The
 * last test calls the Entitlement rules directly.
 */
package kr.ai.jdo.nonogram;

import static kr.ai.jdo.nonogram.MainActivityTest.sent;
import static kr.ai.jdo.nonogram.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {

    private MainActivity act;
    private BillingBridge billing;

    @Before public void reset() { MainActivityTest.resetStandIns(); }

    private void open() {
        act = MainActivityTest.start();
        billing = MainActivityTest.bridge(act, "Billing");
    }

    /**
     * The page receives the state as an escaped JSON string, so event("canceled") looks for
     * \"event\":\"canceled\" with the backslashes in place.
     */
    private void event(String e) { sent(act, "\\\"event\\\":\\\"" + e + "\\\""); }

    /**
     * Adds the purchase to what later queries and acknowledgements find, and returns it for
     * checks.
     */
    private Purchase held(int state) {
        Purchase p = new Purchase(BillingBridge.PRODUCT, state);
        BillingClient.PURCHASES.add(p);
        return p;
    }

    /**
     * Calls the listener as the store would; a null purchase gives a null list.
     */
    private void update(int code, Purchase p) {
        billing.onPurchasesUpdated(new BillingResult(code), p == null ? null : Collections.singletonList(p));
    }

    @Test public void buyIsCanceledByTheUnpaidStore() throws Exception {
        BillingClient.PRODUCTS.put(BillingBridge.PRODUCT, "₩1,200");
        open();
        // Ready only after the connection and product query answers have run on the main looper.
        until(() -> billing.state().contains("\"ready\":true"));
        JSONObject state = new JSONObject(billing.state());
        assertEquals("₩1,200", state.getString("price"));
        assertFalse(state.getBoolean("noAds"));
        // The stub store always cancels a flow, so nothing is saved.
        billing.buy();
        event("canceled");
        assertFalse(billing.savedNoAds());
    }

    @Test public void buyWithoutProductDetailsFails() {
        open();
        // No product was put into PRODUCTS, so there are no details to buy with.
        billing.buy();
        event("fail");
    }

    @Test public void purchasedUpdateRemovesAds() {
        open();
        AdBridge ads = MainActivityTest.bridge(act, "Ads");
        until(() -> ads.rewardReady("hint"));
        Purchase p = held(PurchaseState.PURCHASED);
        update(BillingResponseCode.OK, p);
        event("purchased");
        assertTrue(billing.savedNoAds());
        // The acknowledgement answers through the main looper, so this waits for it; after that
        // interstitials stay off while rewards stay available.
        until(p::isAcknowledged);
        ads.interstitial();
        sent(act, "onAdClosed('inter')");
        assertEquals(0, InterstitialAd.shown);
        assertTrue(ads.rewardReady("continue"));
    }

    @Test public void pendingUpdateLeavesAdsAndAlreadyOwnedRestores() {
        open();
        update(BillingResponseCode.OK, new Purchase(BillingBridge.PRODUCT, PurchaseState.PENDING));
        event("pending");
        assertFalse(billing.savedNoAds());
        held(PurchaseState.PURCHASED);
        // This update carries no purchases, so the restored event can only come from the PURCHASED
        // one the store now holds.
        update(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        event("restored");
        assertTrue(billing.savedNoAds());
    }

    @Test public void restoreFollowsWhatTheStoreHolds() {
        open();
        billing.restore();
        event("none");
        held(PurchaseState.PENDING);
        billing.restore();
        event("pending");
        BillingClient.PURCHASES.clear();
        held(PurchaseState.PURCHASED);
        billing.restore();
        event("restored");
        assertTrue(billing.savedNoAds());
        BillingClient.PURCHASES.clear();
        billing.restore();
        event("none");
        assertFalse(billing.savedNoAds());
        // After onDestroy the same restore reports fail.
        billing.onDestroy();
        billing.restore();
        event("fail");
    }

    /**
     * With the arguments read as previous entitlement, result OK, and purchase states: a failed
     * query keeps true, an OK query finding nothing gives false, and one finding PURCHASED gives
     * true; a failed update keeps false, and an OK update with PURCHASED gives true.
     */
    @Test public void entitlementRules() {
        int[] none = {}, pending = {Entitlement.PENDING}, both = {Entitlement.PENDING, Entitlement.PURCHASED};
        // A query follows what it finds, unless it failed.
        assertTrue(Entitlement.afterQuery(true, false, none));
        assertFalse(Entitlement.afterQuery(true, true, none));
        assertTrue(Entitlement.afterQuery(false, true, both));
        // An update only turns the entitlement on, and only from a successful result.
        assertTrue(Entitlement.afterUpdate(true, true, none));
        assertFalse(Entitlement.afterUpdate(false, false, both));
        assertTrue(Entitlement.afterUpdate(false, true, both));
        assertTrue(Entitlement.hasPending(pending));
        assertFalse(Entitlement.hasPending(null));
    }
}
