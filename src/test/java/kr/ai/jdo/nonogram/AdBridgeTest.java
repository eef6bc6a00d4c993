/*
 * Drives AdBridge the way the page does: each test opens MainActivity through MainActivityTest's
 * helpers, takes the object registered as "Ads", calls it, and waits with sent for the script it
 * sends back. MobileAds.failLoads is set before open so the first loads fail, and the main
 * looper's clock is stepped by hand to run the retry timers.
 */
package kr.ai.jdo.nonogram;

import static kr.ai.jdo.nonogram.MainActivityTest.sent;
import static kr.ai.jdo.nonogram.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdBridgeTest {

    private MainActivity act;
    private AdBridge ads;

    @Before public void reset() { MainActivityTest.resetStandIns(); }

    private void open() {
        act = MainActivityTest.start();
        ads = MainActivityTest.bridge(act, "Ads");
    }

    @Test public void interstitialClosesAtOnceUntilLoadedThenShows() {
        MobileAds.failLoads = true;
        open();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // An empty schedule reads as zero, so this waits until the failed load has booked its
        // retry.
        until(() -> main.getNextScheduledTaskTime().toMillis() > 0);
        ads.interstitial();
        // With nothing loaded, the interstitial is closed at once and no ad is counted as shown.
        sent(act, "onAdClosed('inter')");
        assertEquals(0, InterstitialAd.shown);

        MobileAds.failLoads = false;
        // 5050 ms reaches the first retry, which the backoff test finds 5000 + 50 ms ahead, so
        // this reload succeeds and the next interstitial is shown.
        main.idleFor(Duration.ofMillis(5050));
        ads.interstitial();
        sent(act, "onAdClosed('inter')");
        assertEquals(1, InterstitialAd.shown);
    }

    @Test public void rewardsAreSentOnceEarned() {
        open();
        until(() -> ads.rewardReady("hint") && ads.rewardReady("continue"));
        ads.showReward("hint");
        sent(act, "onAdReward('hint')");
        ads.showReward("continue");
        sent(act, "onAdReward('continue')");
        // A kind with no loaded ad is answered with onAdFail instead of a reward.
        ads.showReward("extra");
        sent(act, "onAdFail('extra')");
    }

    @Test public void failedLoadsRetryFourTimesWithGrowingWaits() {
        MobileAds.failLoads = true;
        open();
        ads.showReward("hint");
        sent(act, "onAdFail('hint')");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        until(() -> main.getNextScheduledTaskTime().toMillis() > 0);
        // Each wait doubles from 5000 to 40000 ms, and the task sits 50 ms past it; idling exactly
        // that far runs the retry, which fails again.
        for (long wait : new long[] {5000, 10000, 20000, 40000}) {
            long in = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertEquals(wait + 50, in);
            main.idleFor(Duration.ofMillis(in));
        }
        // After the fourth retry nothing more is booked.
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }
}
