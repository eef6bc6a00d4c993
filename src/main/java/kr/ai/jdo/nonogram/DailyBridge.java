package kr.ai.jdo.nonogram;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 하루 한 번 알림 브리지 — JS가 판을 끝냈다고 알리고, 알림을 켜고 끈다.
 * 알림 자체는 [Notify]에 있다.
 */
public class DailyBridge {

    private final Context ctx;

    public DailyBridge(Context ctx){ this.ctx = ctx; }

    // 판을 끝냈다 — 오늘 치 알림을 막고, 알림 본문에 쓸 다음 판의 번호와 제목을 적는다.
    @JavascriptInterface
    public void played(int nextNo, String nextTitle){
        Notify.markPlayed(ctx);
        // These two keys only shape the text of later notifications; a play is marked before they
        // are written.
        Notify.prefs(ctx).edit().putInt(Notify.K_NEXT_NO, nextNo).putString(Notify.K_NEXT_TITLE, nextTitle).apply();
    }

    // 알림 켬/끔 — 켜면 다음 알람을 걸고, 끄면 걸린 알람을 내려놓는다.
    @JavascriptInterface
    public void setOn(boolean on){
        Notify.prefs(ctx).edit().putBoolean(Notify.K_ON, on).apply();
        // The switch is stored before the alarm is booked or dropped, so the two agree.
        if(on) Notify.schedule(ctx); else Notify.cancel(ctx);
    }

    @JavascriptInterface
    public boolean isOn(){ return Notify.enabled(ctx); }
}
