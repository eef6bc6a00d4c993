package kr.ai.jdo.nonogram;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * 하루 한 번 알림 — 하루 한 번 들어와 풀 판을 까먹지 않게 하는 최소한의 되새김.
 * 마지막으로 판을 끝낸 시각을 읽어, 오늘 이미 풀었으면 띄우지 않고
 * 아니면 한 줄만 띄운다. 알람은 정확한 시각을 보장하지 않는 set으로 건다.
 * */
public final class Notify {

    private Notify(){ }

    // 하루 한 번 둘러보기 좋은 저녁(20시).
    static final int HOUR = 20;

    // 알림 설정을 적어 두는 SharedPreferences 파일명.
    static final String PREFS = "nonogram.notify";
    // 알림 켬/끔 — 안 적혀 있으면 켬.
    static final String K_ON = "on";
    // 마지막으로 판을 끝낸 시각(epoch ms), 0 = 아직 한 번도(= 항상 낯선 날이라 알림해야 함).
    static final String K_LAST_PLAYED = "lastPlayed";
    // 판을 끝낸 횟수 — 1000에서 더 늘지 않는다.
    static final String K_PLAYS = "opens";
    // 알림 본문에 쓰는 다음 판의 번호와 제목
    // (비면 번호 없이 제목만, 그것도 비면 그냥 초대 문구 하나).
    static final String K_NEXT_NO = "nextNo";
    static final String K_NEXT_TITLE = "nextTitle";

    // 알림 채널 id와 알람 PendingIntent의 request code.
    private static final String CHANNEL = "daily";
    static final int REQ = 4211;
    private static final int ID = 1; // 알림은 하나 — 띄워 둔 한 줄이 새 줄로 바뀐다

    static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    static boolean enabled(Context c){ return prefs(c).getBoolean(K_ON, true); }

    /**
     * 다음 번 뜰 알람 하나를 건다. 같은 PendingIntent라 이미 있으면 새 시각으로 덮어쓰고,
     * 알림을 끈 채면 걸린 알람을 내려놓기만 한다. 부팅([NotifyReceiver])과 알람이 울릴 때마다 부른다.
     * */
    static void schedule(Context c){
        final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if(am == null) return;
        final PendingIntent pi = pending(c);
        if(!enabled(c)){
            am.cancel(pi);
            return;
        }
        // set is inexact, so the alarm may fire later than nextAt; the time is worked out again
        // from the current clock on each call, so a late fire does not push later days off HOUR.
        am.set(AlarmManager.RTC_WAKEUP, nextAt(System.currentTimeMillis()), pi);
    }

    /** 알림을 껐을 때 — 이미 걸린 알람을 내려놓는다. */
    static void cancel(Context c){
        final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if(am != null) am.cancel(pending(c));
    }

    private static PendingIntent pending(Context c){
        // cancel only finds the alarm if the intent matches what schedule used: same receiver
        // class, same action and same REQ.
        final Intent i = new Intent(c, NotifyReceiver.class).setAction(NotifyReceiver.ACTION_FIRE);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, REQ, i, flags);
    }

    /**
     * 다음 알림 시각 — 오늘 HOUR시가 아직 안 지났으면 오늘, 지났으면 내일.
     * 알림을 켜는 순간이 예정을 넘긴 때여도 내일로 밀리니 켜자마자 튀지 않는다.
     * */
    static long nextAt(long now){
        // Uses the device's default time zone, so HOUR means local 20:00 and follows zone changes
        // at the next schedule.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, HOUR);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // With <=, a call at exactly 20:00:00.000 books tomorrow 20:00, while 19:59 books today
        // 20:00. DAY_OF_YEAR also rolls the month and year.
        if(c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** 같은 달력날인가 — 0 이하(아직 안 푼 날)는 늘 다르다. */
    static boolean sameDay(long a, long b){
        // A stored 0 (never finished) can never match a real day, so the notification still shows.
        if(a <= 0 || b <= 0) return false;
        final Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        // Comparing year and day of year means 23:59 and 00:01 the next day count as different
        // days, even two minutes apart.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
            && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 지금 알림해야 하는가 — 켰고, 오늘 이미 판을 끝내지 않았을 때.
     * 알람이 실제로 울릴 때 들여다본다.
     * */
    static boolean shouldNotify(Context c, long now){
        if(!enabled(c)) return false;
        // The check runs when the alarm fires, not when it is booked, so finishing a puzzle after
        // booking still suppresses the notification.
        return !sameDay(prefs(c).getLong(K_LAST_PLAYED, 0L), now);
    }

    /**
     * 판을 끝냈다 — 마지막으로 판을 끝낸 때를 지금으로 적고, 횟수를 하나 올린다(1000에서 멈춘다).
     * 오늘 이미 풀었으니 오늘 치 알림은 뜨지 않는다.
     * */
    static void markPlayed(Context c){
        final SharedPreferences p = prefs(c);
        // The read and the write are separate, so two calls at the same moment can both write
        // plays+1.
        final int plays = p.getInt(K_PLAYS, 0);
        p.edit()
            .putLong(K_LAST_PLAYED, System.currentTimeMillis())
            .putInt(K_PLAYS, plays < 1000 ? plays + 1 : plays)
            .apply();
    }

    /**
     * 알림 본문 한 줄. 적어 둔 번호·제목을 그대로 묶고,
     * 제목이 비면 초대 문구 하나로 대신한다.
     * */
    static String line(Context c){
        final SharedPreferences p = prefs(c);
        final String title = p.getString(K_NEXT_TITLE, "");
        final int no = p.getInt(K_NEXT_NO, 0);
        // Returns the invitation text when no title is stored, even if a number is.
        if(title == null || title.isEmpty()) return "오늘의 네모로직이 나왔습니다";
        // A number of 0 or less is left out, and only the title is shown.
        return no > 0 ? no + "번째 판 · " + title : title;
    }

    /**
     * 하루 한 번 알림 채널을 보장한다(멱등, O+). 중요도는 LOW — 소리 없이 조용히 뜬다.
     * */
    static void ensureChannel(Context c){
        // Channels exist only from API 26. Below that the Builder has no channel and this returns
        // early.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm == null) return;
        final NotificationChannel ch = new NotificationChannel(CHANNEL, "하루 한 번 알림", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("이어서 풀 판을 하루에 한 번 알려줍니다");
        // 앱 아이콘 배지는 달지 않는다.
        ch.setShowBadge(false);
        // Creating a channel that already exists keeps the user's chosen importance, so calling
        // this before every post is fine.
        nm.createNotificationChannel(ch);
    }

    /**
     * 한 줄을 띄운다. 누르면 게임 화면을 열고, 탭하면 알림은 사라진다(autoCancel).
     * */
    static void post(Context c){
        final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm == null) return;
        ensureChannel(c);
        // 새 task로 열되, 이미 떠 있는 MainActivity가 있으면 그 위의 화면을 걷어 내고 그것을 앞으로 가져온다.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single tap intent each time.
        final PendingIntent open = PendingIntent.getActivity(c, 0,
            new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), flags);
        final Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xFF2674C2) // 알림 강조색(파랑)
            .setContentTitle(c.getString(R.string.app_name))
            .setContentText(line(c))
            .setAutoCancel(true)
            .setContentIntent(open);
        // Some Android versions throw here when notification permission is not granted.
        try{
            nm.notify(ID, b.build());
        }catch(SecurityException ignored){
            // 알림 권한이 없으면 조용히 넘긴다.
        }
    }
}
