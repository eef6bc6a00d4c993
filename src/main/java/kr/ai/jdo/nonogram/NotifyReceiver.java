package kr.ai.jdo.nonogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 하루 한 번 알림의 수신기. 두 갈래를 받는다:
 *  - [ACTION_FIRE]: 알람이 울렸다 — 오늘 아직 풀지 않았을 때만 알림을 띄우고,
 *    [Notify]로 다음 알람을 다시 건다(하루 한 번 반복의 끈).
 *  - 부팅(+퀵부트): 재부팅에 예약이 사라지니 새로 건다.
 * 알람 예약 자체는 [Notify]에 있다.
 * */
public class NotifyReceiver extends BroadcastReceiver {

    static final String ACTION_FIRE = "kr.ai.jdo.nonogram.DAILY"; // 하루 알람의 액션

    @Override public void onReceive(Context context, Intent intent){
        // A null intent or action matches neither branch and does nothing.
        final String action = intent == null ? null : intent.getAction();
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)){
            Notify.schedule(context); // 잃은 예약을 새로 건다
            return;
        }
        if(ACTION_FIRE.equals(action)){
            if(Notify.shouldNotify(context, System.currentTimeMillis())) Notify.post(context);
            // Rebooks even when nothing was shown, so skipping a day does not stop the chain.
            Notify.schedule(context); // 하루 한 번의 끈 — 다시 걸지 않으면 한 번으로 끝난다
        }
    }
}
