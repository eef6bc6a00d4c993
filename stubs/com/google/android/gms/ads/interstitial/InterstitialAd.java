// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only what AdBridge calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {

    /** How many interstitials were shown, for a test to read. */
    public static int shown = 0;

    private FullScreenContentCallback callback;

    /**
     * The unit and request are ignored, unlike the SDK, which loads that unit.
     */
    public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.deliver(callback, new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        shown++;
        MobileAds.play(callback, null, null);
    }
}
