/*
 * Connects to Play Billing for the single one-time product PRODUCT, keeps the ad-removal flag in
 * SharedPreferences, and reports state to the page as JSON through onBillingState. Billing
 * callbacks re-post their work to the main-thread handler `ui`, so `tries`, `connecting` and the
 * saved flag are changed from there. A successful connection starts a product-details query and an
 * owned-purchase query. Purchase queries and purchase updates both go through apply, which uses
 * Entitlement to pick the new flag, saves it, notifies AdsSwitch when it changes, and acknowledges
 * unacknowledged purchases.
 */
package kr.ai.jdo.nonogram;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * "remove_ads" 비소모성 인앱 결제. 웹 JS 에 구매 상태/결제 UI 를 노출하고, 광고 켜고끄기는
 * AdsSwitch 로 AdBridge 에 위임한다.
 */
public class BillingBridge implements PurchasesUpdatedListener {

    /** 광고 제거 상품 id. Play Console 등록값과 반드시 일치해야 한다. */
    public static final String PRODUCT = "remove_ads";
    /**
     * The flag lives under this preferences file and key; the static adsRemoved reads it so
     * AdBridge can start from the saved state before billing connects.
     */
    private static final String PREFS = "billing";
    private static final String KEY_NO_ADS = "no_ads";
    /**
     * retryLater stops once tries reaches this, giving delays of 5000 × 2^tries: 5s, 10s, then
     * 20s.
     */
    private static final int MAX_RETRY = 3;
    private static final long RETRY_BASE_MS = 5000L;   // 5s × 2^n

    /** 광고 제거 상태 변경을 받는 소비자(AdBridge.setAdsRemoved). */
    public interface AdsSwitch {
        void setAdsRemoved(boolean removed);
    }

    private final Activity act;
    private final WebView web;
    private final AdsSwitch ads;
    private final BillingClient client;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Set only by apply when the result code is OK, and forced false whenever the flag ends up on.
     */
    private volatile boolean pending;          // 펜딩(결제 대기) 존재 여부
    private volatile ProductDetails details;   // oneTimePurchaseOfferDetails 보유한 상품 상세
    /**
     * Counts reconnect attempts since the last successful setup; reset by a good setup and by
     * query when the client is not ready.
     */
    private int tries = 0;
    /**
     * Stops a second startConnection while one is outstanding; both listener callbacks clear it on
     * the main thread.
     */
    private boolean connecting = false;
    /**
     * Once set by onDestroy, connect and retryLater return without doing anything.
     */
    private boolean destroyed = false;

    /**
     * Returns false when nothing has been saved yet.
     */
    public static boolean adsRemoved(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_NO_ADS, false);
    }

    private static void saveNoAds(Context c, boolean v) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_NO_ADS, v).apply();
    }

    public BillingBridge(Activity activity, WebView webView, AdsSwitch adsSwitch) {
        act = activity;
        web = webView;
        ads = adsSwitch;
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // Connecting right away means product details and owned purchases are fetched as soon as
        // setup succeeds.
        connect();
    }

    private void connect() {
        // Guards against stacked attempts when query and retryLater both ask to connect.
        if (destroyed || connecting || client.isReady()) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                ui.post(new Runnable() { public void run() {
                    connecting = false;
                    if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        tries = 0;
                        queryDetails();
                        query(null);            // 연결 성공 시 소유 구매도 조회.
                    } else {
                        retryLater();
                    }
                }});
            }
            @Override public void onBillingServiceDisconnected() {
                ui.post(new Runnable() { public void run() {
                    // An empty event still pushes the state JSON, so the page sees `ready` turn
                    // false after a disconnect.
                    connecting = false; retryLater(); toJs("");
                }});
            }
        });
    }

    private void retryLater() {
        // Worked example: tries 0 waits 5000 ms, 1 waits 10000, 2 waits 20000; at tries 3 the
        // method returns and no more attempts are scheduled.
        if (destroyed || tries >= MAX_RETRY) return;   // 5s / 10s / 20s 후 포기.
        long delay = RETRY_BASE_MS * (1L << tries);
        tries++;
        ui.postDelayed(new Runnable() { public void run() { connect(); } }, delay);
    }

    /**
     * 상품 상세를 받아 캐시한다. UI 가격은 이 결과에서만 온다.
     */
    private void queryDetails() {
        List<QueryProductDetailsParams.Product> prods = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT).setProductType(BillingClient.ProductType.INAPP).build());
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(prods).build(),
                (r, result) -> ui.post(new Runnable() { public void run() {
                    // details changes only when a matching product with a one-time offer arrives;
                    // a failed query keeps the earlier value.
                    if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && result != null) {
                        for (ProductDetails d : result.getProductDetailsList()) {
                            if (PRODUCT.equals(d.getProductId())
                                    && d.getOneTimePurchaseOfferDetails() != null) {
                                details = d;
                            }
                        }
                    }
                    // State is sent even on failure so the page can refresh `ready` and `price`.
                    toJs("");
                }}));
    }

    /** 소유 구매 쿼리. event!=null(restore) 면 JS 콜백에 복원 결과를 통보한다. */
    private void query(final String event) {
        // Resets tries so this connect gets a full retry budget; a restore request gets "fail" at
        // once instead of waiting for the connection.
        if (!client.isReady()) {
            tries = 0; connect();
            if (event != null) toJs("fail");
            return;
        }
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (r, purchases) -> ui.post(new Runnable() { public void run() {
                    boolean queryOk = r.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    // isQuery is true here, so an OK result with no PURCHASED item turns the flag
                    // off.
                    apply(queryOk, purchases, true);
                    if (event == null) {
                        toJs("");               // 상태만 갱신.
                        return;
                    }
                    // The flag is read after apply, so "restored" reflects this query's result;
                    // "pending" is reported only when the flag stayed off.
                    String st;
                    if (!queryOk) st = "fail";
                    else if (adsRemoved(act)) st = "restored";
                    else if (pending) st = "pending";
                    else st = "none";
                    toJs(st);
                }}));
    }

    @Override
    public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        final int code = r.getResponseCode();
        ui.post(new Runnable() { public void run() {
            // USER_CANCELED 포함 어떤 경우도 apply 를 거친다.
            boolean ok = code == BillingClient.BillingResponseCode.OK;
            // Read before apply so a newly granted entitlement can be told apart from one that was
            // already on.
            boolean before = adsRemoved(act);
            apply(ok, purchases, false);
            // This code is not OK, so apply left the flag alone; the restore query then reports
            // restored, pending, none or fail.
            if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                query("restore");               // 이미 소유 → 복원으로 처리.
                return;
            }
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) { toJs("canceled"); return; }
            if (!ok) { toJs("fail"); return; }
            boolean now = adsRemoved(act);
            // Example: flag off before, purchase PURCHASED gives "purchased"; a PENDING purchase
            // leaves the flag off and sends "pending"; otherwise the event is empty.
            toJs(now && !before ? "purchased" : (pending ? "pending" : ""));
            query(null);                        // 소유 구매 재확인.
        }});
    }

    /** purchases → 권리 갱신(queryable=결과 코드 OK). 권리가 바뀌면 저장하고 AdsSwitch 에 통지한다. */
    private void apply(boolean queryable, List<Purchase> purchases, boolean isQuery) {
        // Only purchases whose product list contains PRODUCT take part.
        List<Purchase> mine = new ArrayList<Purchase>();
        if (purchases != null) {
            for (Purchase pu : purchases) {
                if (pu.getProducts().contains(PRODUCT)) mine.add(pu);
            }
        }
        // Play states are mapped to Entitlement constants; any other state becomes OTHER.
        int[] states = new int[mine.size()];
        for (int i = 0; i < mine.size(); i++) {
            int st = mine.get(i).getPurchaseState();
            states[i] = st == Purchase.PurchaseState.PURCHASED   ? Entitlement.PURCHASED
                      : st == Purchase.PurchaseState.PENDING      ? Entitlement.PENDING
                      : Entitlement.OTHER;
        }
        // On the update path a flag that is on stays on, even with an empty list. On the query
        // path an OK result with no PURCHASED entry turns it off. pending is true only when a
        // PENDING entry exists and the flag ends off.
        boolean before = adsRemoved(act);
        // 쿼리 경로는 쿼리 결과를 그대로 따르고, 구매 갱신 경로는 켜는 방향으로만 바꾼다.
        boolean now = isQuery ? Entitlement.afterQuery(before, queryable, states)
                              : Entitlement.afterUpdate(before, queryable, states);
        // pending 은 결과가 OK 일 때만 갱신한다.
        if (queryable) pending = Entitlement.hasPending(states) && !now;
        // Saving and the AdsSwitch call happen only on a real transition, so repeated queries
        // don't resend the same state.
        if (now != before) {                 // 실제 전환 시에만 저장/통지.
            saveNoAds(act, now);
            if (ads != null) ads.setAdsRemoved(now);
        }
        // Acknowledgement is attempted only for results with an OK code.
        if (queryable) {
            // PURCHASED 이고 미확인인 구매만 ack 한다.
            for (Purchase pu : mine) {
                if (pu.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !pu.isAcknowledged()) {
                    acknowledge(pu);
                }
            }
        }
    }

    private void acknowledge(Purchase pu) {
        // The result is ignored; a purchase still unacknowledged is tried again on the next OK
        // apply, because isAcknowledged is checked each time.
        client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(pu.getPurchaseToken()).build(),
                r -> { });
    }

    private String priceText() {
        ProductDetails d = details;
        // Empty until details with a one-time offer are cached, so the page gets an empty price.
        if (d == null || d.getOneTimePurchaseOfferDetails() == null) return "";
        String fp = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
        return fp == null ? "" : fp;
    }

    private String stateJson(String event) {
        try {
            JSONObject o = new JSONObject();
            // `ready` needs both a connected client and cached details, which are the same two
            // things buy checks before launching.
            o.put("ready", client.isReady() && details != null);
            o.put("price", priceText());
            o.put("noAds", adsRemoved(act));
            o.put("pending", pending);
            // The `event` key is left out for a null or empty event, as for state() and plain
            // refreshes.
            if (event != null && !event.isEmpty()) o.put("event", event);
            return o.toString();
        } catch (Exception e) { return "{}"; }   // 사실상 도달 불가.
    }

    // 현재 상태 JSON 을 반환한다.
    @JavascriptInterface
    public String state() { return stateJson(null); }

    // 저장된 광고 제거 여부를 즉시 반환한다.
    @JavascriptInterface
    public boolean savedNoAds() { return adsRemoved(act); }

    // 결제창 열기. 상품 상세가 없거나 미연결이면 fail 을 통보한다.
    @JavascriptInterface
    public void buy() {
        ui.post(new Runnable() { public void run() {
            ProductDetails d = details;
            if (d == null || !client.isReady()) { toJs("fail"); return; }
            BillingFlowParams.ProductDetailsParams.Builder pb =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
            ProductDetails.OneTimePurchaseOfferDetails offer = d.getOneTimePurchaseOfferDetails();
            // The offer token is set only when the offer provides one.
            if (offer != null && offer.getOfferToken() != null) pb.setOfferToken(offer.getOfferToken());
            BillingResult r = client.launchBillingFlow(act, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pb.build())).build());
            int code = r.getResponseCode();
            // The launch itself can report ownership; that case is treated as a restore, as in
            // onPurchasesUpdated.
            if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { query("restore"); return; }
            // OK 면 결과는 onPurchasesUpdated 로 온다.
            if (code != BillingClient.BillingResponseCode.OK) toJs("fail");
        }});
    }

    // 복원: 소유 구매를 다시 조회하고 결과를 통보한다.
    @JavascriptInterface
    public void restore() { ui.post(new Runnable() { public void run() { query("restore"); } }); }

    // 소유 구매 재조회(결과 이벤트 없이 상태만 갱신).
    public void refresh() { ui.post(new Runnable() { public void run() { query(null); } }); }

    public void onDestroy() {
        // Setting this first means a billing callback that posts work later cannot restart connect
        // or schedule retries.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        try { client.endConnection(); } catch (Exception ignored) {}
    }

    // JS onBillingState 콜백으로 현재 상태를 전달한다.
    private void toJs(final String event) {
        // The event is cut down to lowercase letters. The JSON is built now on the calling thread,
        // and JSONObject.quote turns it into a JS string literal, so onBillingState receives one
        // string argument.
        final String ev = event == null ? "" : event.replaceAll("[^a-z]", "");
        final String json = stateJson(ev);
        ui.post(new Runnable() { public void run() {
            web.evaluateJavascript("(function(){ if (typeof onBillingState === 'function') onBillingState("
                    + JSONObject.quote(json) + "); })()", null);
        }});
    }
}
