// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only what AdBridge calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** Set by a test's own call: while true, every later ad load fails with a LoadAdError. */
    public static boolean failLoads = false;

    public static void setRequestConfiguration(RequestConfiguration config) { }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // This calls back at once on the calling thread; the real SDK answers later on the main
        // thread.
        listener.onInitializationComplete(new InitializationStatus() { });
    }

    /** Answers a load on the main thread after the loading call has returned, as the SDK does. */
    public static <T> void deliver(final AdLoadCallback<T> callback, final T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failLoads) callback.onAdFailedToLoad(new LoadAdError());
            else callback.onAdLoaded(ad);
        });
    }

    /** Plays a shown ad: the reward, if any, is earned, then the ad is dismissed. */
    public static void play(final FullScreenContentCallback callback, final OnUserEarnedRewardListener reward,
                     final com.google.android.gms.ads.rewarded.RewardItem item) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reward != null) reward.onUserEarnedReward(item);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
