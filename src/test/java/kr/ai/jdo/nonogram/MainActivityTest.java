package kr.ai.jdo.nonogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startLoadsThePageWithItsBridges() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(act));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Ads") instanceof AdBridge);
        assertTrue(web.getJavascriptInterface("Billing") instanceof BillingBridge);
        assertTrue(web.getJavascriptInterface("Review") instanceof ReviewBridge);
        assertTrue(web.getJavascriptInterface("Daily") instanceof DailyBridge);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The WebView that MainActivity shows. */
    static WebView web(MainActivity act) {
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }
}
