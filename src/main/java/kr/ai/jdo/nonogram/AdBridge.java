package kr.ai.jdo.nonogram;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

/**
 * 전면 + 보상형 광고 브리지.
 *
 *  - 전면(interstitial): 보상 없음. 닫히거나 준비되지 않았으면 onAdClosed.
 *  - 보상형(힌트/이어하기): 슬롯 2종. 시청 완료면 onAdReward, 실패/미로드면 onAdFail.
 *  - 로드 실패 시 지수 백오프로 재시도 횟수를 제한한다.
 */
public class AdBridge implements BillingBridge.AdsSwitch {

    /**
     * These ad unit ids are the fixed strings passed to the SDK; the hint and continue slots share
     * one unit id but keep separate caches and backoff.
     */
    private static final String UNIT_INTER_NEXT      = "ca-app-pub-3940256099942544/1033173712";
    private static final String UNIT_REWARD_HINT     = "ca-app-pub-3940256099942544/5224354917";
    private static final String UNIT_REWARD_CONTINUE = "ca-app-pub-3940256099942544/5224354917";
    /**
     * With 4 retries the waits are 5, 10, 20 and 40 seconds; after the fourth failure no more
     * retries are scheduled until a load is requested again.
     */
    private static final int MAX_TRIES = 4;          // 로드 실패 시 재시도 횟수(지수 백오프 캡)
    private static final long RETRY_BASE_MS = 5000L;

    private final Activity act;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Volatile because rewardReady reads it on the JavaScript bridge thread while the main thread
     * writes it.
     */
    private volatile boolean adsRemoved;       // 광고 제거(구매) 상태
    private boolean initStarted = false;
    private boolean initDone = false;
    /**
     * Only touched on the main thread, so no locking is needed; every caller of ensureInit runs
     * from a ui.post.
     */
    private final List<Runnable> afterInit = new java.util.ArrayList<Runnable>();

    // 전면 광고 캐시와 로드 상태
    private InterstitialAd inter;
    private boolean interLoading = false;
    private int interTries = 0;
    private long interNextAt = 0;

    // 보상형 슬롯(hint/continue)
    private static final class Slot {
        final String tag;
        final String unit;
        volatile RewardedAd ad;   // rewardReady reads it on the JavaScript bridge thread
        boolean loading = false;
        boolean showWhenLoaded = false;   // 로드 끝나면 자동 show
        int tries = 0;
        long nextAt = 0;
        Slot(String t, String u) { tag = t; unit = u; }
    }
    private final Slot hint = new Slot("hint", UNIT_REWARD_HINT);
    private final Slot cont = new Slot("continue", UNIT_REWARD_CONTINUE);

    private Slot slotOf(String tag) {
        if ("hint".equals(tag)) return hint;
        if ("continue".equals(tag)) return cont;
        return null;
    }

    public AdBridge(Activity activity, WebView webView) {
        act = activity;
        web = webView;
        // 저장된 구매 상태로 시작하고, 미구매면 광고를 미리 로드한다.
        adsRemoved = BillingBridge.adsRemoved(act);
        if (!adsRemoved) ui.post(this::preloadAll);
    }

    private void preloadAll() {
        ensureInit(() -> {
            loadInter();
            loadReward(hint);
            loadReward(cont);
        });
    }

    /**
     * MobileAds 초기화를 한 번만 시작하고, 초기화가 끝난 뒤 then 을 실행한다.
     * 초기화 전에 들어온 요청은 afterInit 에 모아 두었다가 완료 시 차례로 실행한다.
     */
    private void ensureInit(final Runnable then) {
        // A null then only starts initialization without queueing any work.
        if (then != null) {
            if (initDone) { then.run(); return; }
            afterInit.add(then);
        }
        if (initStarted) return;
        initStarted = true;
        // 에뮬레이터에서는 테스트 기기로 등록한다.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(emulatorTestIds()).build());
        // 초기화는 백그라운드 스레드에서 시작하고, 완료 콜백은 메인 스레드로 넘긴다.
        // The completion callback hops back to the main thread so initDone and afterInit are only
        // changed there.
        new Thread(new Runnable() {
            public void run() {
                MobileAds.initialize(act, new OnInitializationCompleteListener() {
                    public void onInitializationComplete(InitializationStatus status) {
                        ui.post(new Runnable() {
                            public void run() {
                                initDone = true;
                                // The queue is copied before running so a task that calls
                                // ensureInit again cannot modify the list being iterated.
                                List<Runnable> pending = new java.util.ArrayList<Runnable>(afterInit);
                                afterInit.clear();
                                for (Runnable r : pending) r.run();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    // 자동 감지: 빌드 fingerprint/하드웨어로 에뮬레이터면 안드로이드 ID(android_id)의 MD5 해시를 반환.
    private List<String> emulatorTestIds() {
        String fp = String.valueOf(Build.FINGERPRINT), hw = String.valueOf(Build.HARDWARE);
        // If the fingerprint or hardware name matches a known emulator marker, this device id is
        // registered as a test device.
        boolean emu = fp.startsWith("generic") || fp.contains("emulator") || fp.contains("sdk_gphone")
                || hw.contains("ranchu") || hw.contains("goldfish");
        if (!emu) return java.util.Collections.emptyList();
        try {
            String aid = android.provider.Settings.Secure.getString(act.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID throws here and falls through to the empty list.
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(aid.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Uppercase hex, two digits per byte, so a 16-byte digest gives 32 characters.
            for (byte b : d) sb.append(String.format("%02X", b));
            return java.util.Collections.singletonList(sb.toString());
        } catch (Exception e) { return java.util.Collections.emptyList(); }
    }

    /** 광고 제거 상태 변경: 켜지면 전면 캐시를 버리고, 꺼지면 백오프를 초기화하고 다시 로드한다. */
    @Override
    public void setAdsRemoved(boolean on) {
        // Posted so all ad state changes stay on the main thread, because BillingBridge can call
        // this from its own callbacks.
        ui.post(new Runnable() { public void run() {
            adsRemoved = on;
            if (on) {
                // Only the interstitial cache is dropped; loaded rewarded ads are kept because
                // they can still be shown on request while ads are removed.
                inter = null;
            } else {
                // Resetting the backoff lets ads come back at once instead of waiting out a
                // previous failure.
                interTries = 0; interNextAt = 0;
                preloadAll();
            }
        }});
    }

    /** 5s × 2^tries 백오프(5/10/20/40s). */
    private long backoff(int tries) { return RETRY_BASE_MS * (1L << tries); }

    private void loadInter() {
        if (adsRemoved) return;                 // 무광고 상태면 로드하지 않는다.
        // 캐시가 없고, 로딩 중이 아니고, 백오프가 끝났을 때만 로드를 시작한다.
        if (inter != null || interLoading) return;
        // This also blocks loads triggered by a dismiss while a backoff wait is still running.
        if (System.currentTimeMillis() < interNextAt) return;
        interLoading = true;
        InterstitialAd.load(act, UNIT_INTER_NEXT, new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) {
                    inter = ad; interLoading = false; interTries = 0; interNextAt = 0;
                }
                @Override public void onAdFailedToLoad(LoadAdError err) {
                    inter = null; interLoading = false;
                    // When the retries run out, interTries is not reset, so later loads retry only
                    // once interNextAt has passed and are never scheduled again.
                    if (interTries < MAX_TRIES) {
                        long wait = backoff(interTries++);
                        interNextAt = System.currentTimeMillis() + wait;
                        // The extra 50 ms makes sure the delayed call sees the time past
                        // interNextAt and is not skipped by the check above.
                        ui.postDelayed(new Runnable() { public void run() { loadInter(); } }, wait + 50);
                    }
                }
            });
    }

    // JS 요청 → 준비됐으면 보여주고 닫힐 때 onAdClosed, 아니면 즉시 onAdClosed.
    @JavascriptInterface
    public void interstitial() {            // 무광고면 광고 없이 즉시 onAdClosed.
        ui.post(new Runnable() { public void run() {
            // The JS side always gets onAdClosed, so its game flow goes on whether or not an ad
            // was shown.
            if (adsRemoved) { inter = null; toJs("onAdClosed", "inter"); return; }
            InterstitialAd ad = inter;
            // If nothing is cached, a load starts for next time and the caller is not kept
            // waiting.
            if (ad == null) { ensureInit(new Runnable() { public void run() { loadInter(); } }); toJs("onAdClosed", "inter"); return; }
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // The cache is cleared before reloading because loadInter skips work while inter
                // is non-null.
                @Override public void onAdDismissedFullScreenContent() { inter = null; loadInter(); toJs("onAdClosed", "inter"); }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) { inter = null; loadInter(); toJs("onAdClosed", "inter"); }
            });
            ad.show(act);
        }});
    }

    /* ===================== 보상형 슬롯 ===================== */

    /** 슬롯 로드 시도. 이미 있거나 로딩 중이거나 백오프 중이면 건너뛴다. */
    private void loadReward(final Slot s) {
        if (s.ad != null || s.loading) return;
        if (System.currentTimeMillis() < s.nextAt) return;   // 백오프 중이면 스킵
        s.loading = true;
        RewardedAd.load(act, s.unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(RewardedAd ad) {
                s.ad = ad; s.loading = false; s.tries = 0; s.nextAt = 0;
                // 보여주기 대기 중이었으면 로드 끝나자마자 표시한다.
                if (s.showWhenLoaded) { s.showWhenLoaded = false; show(s); }
            }
            @Override public void onAdFailedToLoad(LoadAdError err) {
                s.ad = null; s.loading = false;
                // A caller waiting on this load gets a single onAdFail and no retries are
                // scheduled for this failure.
                if (s.showWhenLoaded) {
                    // 보여주기 대기 중인데 로드 실패 → 보상 없이 진행.
                    s.showWhenLoaded = false;
                    toJs("onAdFail", s.tag);
                    return;
                }
                // With ads removed, retries are not scheduled; a new showReward request loads the
                // slot again.
                if (adsRemoved) return;          // 무광고면 재시도하지 않는다.
                if (s.tries < MAX_TRIES) {
                    long wait = backoff(s.tries++);
                    s.nextAt = System.currentTimeMillis() + wait;
                    ui.postDelayed(new Runnable() { public void run() { loadReward(s); } }, wait + 50);
                }
            }
        });
    }

    // JS 사전 확인: 보상형이 준비됐으면 true. 무광고면 항상 true. 미준비면 로드를 요청한다.
    @JavascriptInterface
    public boolean rewardReady(String tag) {
        Slot s = slotOf(tag);
        if (s == null) return false;
        // When ads are removed, showReward still plays a rewarded ad after loading it, so the
        // reward stays available.
        if (adsRemoved) return true;
        if (s.ad == null) {
            // Called off the main thread, so loading is posted to the UI thread and only s.ad is
            // read here.
            ui.post(new Runnable() { public void run() { ensureInit(new Runnable() {
                public void run() { loadReward(s); } }); } });
        }
        return s.ad != null;                // 이번 호출로 시작된 로드는 다음 확인부터 반영된다.
    }

    // JS 보여주기: 준비됐으면 즉시 표시. 무광고면 로드 후 자동 표시, 그 외 미로드면 로드를 요청하고 onAdFail.
    @JavascriptInterface
    public void showReward(String tag) {
        ui.post(new Runnable() { public void run() {
            final Slot s = slotOf(tag);
            if (s == null) { toJs("onAdFail", tag); return; }
            if (s.ad != null) { show(s); return; }
            if (adsRemoved) {
                // onAdLoaded shows the ad, and a load failure reports onAdFail, so the caller gets
                // exactly one result.
                s.showWhenLoaded = true;    // 로드 완료 시 onAdLoaded 가 show() 호출
                s.nextAt = 0;               // 백오프 무시
                ensureInit(new Runnable() { public void run() { loadReward(s); } });
                return;
            }
            ensureInit(new Runnable() { public void run() { loadReward(s); } });
            // The fail is sent at once; the load started above only helps the next request.
            toJs("onAdFail", tag);
        }});
    }

    private void show(final Slot s) {
        final RewardedAd ad = s.ad;
        if (ad == null) { toJs("onAdFail", s.tag); return; }
        // The slot is cleared before showing so one loaded ad is never shown twice and loadReward
        // can refill it.
        s.ad = null;
        // A one-element array lets the reward listener set a flag that the dismiss callback reads
        // later.
        final boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                loadReward(s);   // 다음 회차 로드
                // The reward counts only if the user earned it before dismissing; closing early
                // sends onAdFail.
                toJs(earned[0] ? "onAdReward" : "onAdFail", s.tag);
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError err) {
                loadReward(s);
                toJs("onAdFail", s.tag);
            }
        });
        ad.show(act, new OnUserEarnedRewardListener() {
            @Override public void onUserEarnedReward(RewardItem item) { earned[0] = true; }
        });
    }

    private void toJs(final String fn, final String tag) {
        // Only lowercase letters are kept so the tag can go inside the quoted script literal.
        final String t = tag == null ? "" : tag.replaceAll("[^a-z]", "");
        ui.post(new Runnable() { public void run() {
            // The typeof check skips the call when the page does not define the function.
            web.evaluateJavascript("(function(){ if (typeof " + fn + " === 'function') " + fn + "('" + t + "'); })()", null);
        }});
    }

    public void onDestroy() {
        // This cancels pending retries and JS callbacks; SDK callbacks already in flight can still
        // post new work afterwards.
        ui.removeCallbacksAndMessages(null);
    }
}
