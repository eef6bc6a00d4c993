package kr.ai.jdo.nonogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startLoadsThePageWithItsBridges() {
        MainActivity act = start();
        ShadowWebView web = shadowOf(web(act));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Ads") instanceof AdBridge);
        assertTrue(web.getJavascriptInterface("Billing") instanceof BillingBridge);
        assertTrue(web.getJavascriptInterface("Review") instanceof ReviewBridge);
        assertTrue(web.getJavascriptInterface("Daily") instanceof DailyBridge);
        // This holds only when Robolectric runs at API 33 or higher, the only level where onCreate
        // asks for this permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Empties the stand-ins' store and counters, which live on from one test to the next. */
    static void resetStandIns() {
        BillingClient.PRODUCTS.clear();
        BillingClient.PURCHASES.clear();
        MobileAds.failLoads = false;
        InterstitialAd.shown = 0;
        ReviewManagerFactory.launched = 0;
    }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** The WebView that MainActivity shows. */
    static WebView web(MainActivity act) {
        // The WebView is the content frame's only child, since onCreate passes it to
        // setContentView.
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that MainActivity registered for the page under this name. */
    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity act, String name) {
        // The cast is unchecked, so a wrong type fails only at the caller's assignment.
        return (T) shadowOf(web(act)).getJavascriptInterface(name);
    }

    /** What the bridges last sent into the page. */
    static String js(MainActivity act) { return String.valueOf(shadowOf(web(act)).getLastEvaluatedJavascript()); }

    /**
     * Runs the main looper's due tasks one at a time until cond holds, without moving its clock;
     * waits meanwhile for work that other threads (AdBridge's init) post to it.
     */
    static void until(BooleanSupplier cond) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ten seconds of real time bound the wait, so a cond that never holds fails the assertion
        // below instead of hanging.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!cond.getAsBoolean() && System.nanoTime() < end) {
            // isIdle is false only when a task is already due, so runOneTask never reaches a
            // delayed one such as an ad retry.
            if (main.isIdle()) LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
            else main.runOneTask();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Waits until the page has been sent a script holding part, then blanks it so it is seen once. */
    static void sent(MainActivity act, String part) {
        until(() -> js(act).contains(part));
        // Only the last script counts. A script replaced by a later one before this looks is never
        // seen.
        web(act).evaluateJavascript("", null);
    }
}
