package kr.ai.jdo.nonogram;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 게임 화면 — WebView 하나에 광고·결제·리뷰·알림 브리지를 붙이고 assets/index.html 을 띄운다.
 */
public class MainActivity extends Activity {

    private WebView web;
    private AdBridge ads;
    private BillingBridge billing;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.bg));
        // The page can reach the bridges only with JavaScript on.
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        ads = new AdBridge(this, web);
        billing = new BillingBridge(this, web, ads); // 광고 켜고끄기는 AdBridge 가 받는다
        // Bridges are added before loadUrl, so the page's first scripts can already see them.
        web.addJavascriptInterface(ads, "Ads");
        web.addJavascriptInterface(billing, "Billing");
        web.addJavascriptInterface(new ReviewBridge(this), "Review");
        web.addJavascriptInterface(new DailyBridge(this), "Daily");
        web.loadUrl("file:///android_asset/index.html");
        Notify.schedule(this); // 하루 한 번 알림의 첫 알람을 건다
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override protected void onResume() {
        super.onResume();
        billing.refresh(); // 밖에서 끝난 결제를 돌아올 때 반영한다
    }

    @Override protected void onDestroy() {
        // Bridges are shut first, while the WebView they were given still exists.
        ads.onDestroy();
        billing.onDestroy();
        web.destroy();
        super.onDestroy();
    }
}
