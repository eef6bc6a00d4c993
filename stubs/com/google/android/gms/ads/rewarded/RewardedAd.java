// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only what AdBridge calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Load hands MobileAds a new ad at once, where the SDK fetches one over the network.
 */
public class RewardedAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.deliver(callback, new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        MobileAds.play(callback, listener, new RewardItem() { });
    }
}
