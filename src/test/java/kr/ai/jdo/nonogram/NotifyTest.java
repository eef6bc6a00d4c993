/*
 * Tests the daily notification end to end: DailyBridge is taken from a started MainActivity,
 * NotifyReceiver is called directly with fire, boot or other intents, and the shadow alarm and
 * notification managers show what was booked and posted. Each booking check takes the alarm off
 * again, so an empty list afterwards means the last step booked nothing. The rules test checks
 * Notify's time and text helpers at fixed times.
 */
package kr.ai.jdo.nonogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

    private DailyBridge start() {
        return MainActivityTest.bridge(MainActivityTest.start(), "Daily");
    }

    private void receive(Intent intent) { new NotifyReceiver().onReceive(app, intent); }

    private void fire() { receive(new Intent(NotifyReceiver.ACTION_FIRE)); }

    /** Takes the one booked alarm off, checking it is the next 20:00 aimed at NotifyReceiver. */
    private void assertBooked() {
        List<ShadowAlarmManager.ScheduledAlarm> booked = alarms.getScheduledAlarms();
        assertEquals(1, booked.size());
        // The expected time is worked out from the same shadow clock the code reads.
        assertEquals(Notify.nextAt(ShadowSystem.currentTimeMillis()), booked.get(0).getTriggerAtMs());
        Intent i = shadowOf(booked.get(0).operation).getSavedIntent();
        assertEquals(NotifyReceiver.class.getName(), i.getComponent().getClassName());
        assertEquals(NotifyReceiver.ACTION_FIRE, i.getAction());
        alarms.getNextScheduledAlarm();
    }

    @Test public void startBooksTheNextEightPm() {
        start();
        assertBooked();
    }

    @Test public void fireNotifiesOnlyWhenNotPlayedToday() {
        DailyBridge daily = start();
        assertBooked();
        daily.played(7, "고양이");
        // A day on the main looper also moves the clock, so the played mark is no longer today and
        // the fire may notify.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        fire();
        List<Notification> shown = notes.getAllNotifications();
        assertEquals(1, shown.size());
        // The text joins the saved next number and title, here 7 and 고양이.
        assertEquals("7번째 판 · 고양이", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // A fire books the next alarm whether or not it notified, as the check after the silent
        // fire below also shows.
        assertBooked();

        // Cleared so the count below sees only the next fire.
        app.getSystemService(NotificationManager.class).cancelAll();
        daily.played(8, "강아지");
        // Played again on the same day, so this fire shows nothing.
        fire();
        assertEquals(0, notes.size());
        assertBooked();
    }

    @Test public void bootRebooksAndSwitchingOffCancels() {
        DailyBridge daily = start();
        assertBooked();
        receive(null);
        receive(new Intent("kr.ai.jdo.nonogram.OTHER"));
        // A null intent and an unknown action book nothing and post nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notes.size());

        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertBooked();
        // Switching off below must cancel whatever this boot action booked.
        receive(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertTrue(daily.isOn());
        daily.setOn(false);
        assertFalse(daily.isOn());
        assertNull(alarms.peekNextScheduledAlarm());
        // While off, a fire neither notifies nor books again.
        fire();
        assertEquals(0, notes.size());
        assertNull(alarms.peekNextScheduledAlarm());
        daily.setOn(true);
        assertBooked();
    }

    /**
     * Calendar is lenient by default, so day 31 + 1 rolls into the next year's first day, which
     * lets the cases cross the year end; milliseconds are set too, because getInstance starts from
     * the current time.
     */
    private static long at(int dayOffset, int hour, int minute, int milli) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 31 + dayOffset, hour, minute, 0);
        c.set(Calendar.MILLISECOND, milli);
        return c.getTimeInMillis();
    }

    @Test public void rules() {
        // nextAt: today's 20:00 until it has come, then tomorrow's (across the year's end).
        assertEquals(at(0, 20, 0, 0), Notify.nextAt(at(0, 19, 59, 999)));
        // Exactly 20:00 already counts as come, so it gives tomorrow.
        assertEquals(at(1, 20, 0, 0), Notify.nextAt(at(0, 20, 0, 0)));
        assertEquals(at(1, 20, 0, 0), Notify.nextAt(at(0, 20, 0, 1)));
        // sameDay: a calendar day, not 24 hours; 0 is never a day.
        assertTrue(Notify.sameDay(at(0, 0, 1, 0), at(0, 23, 59, 0)));
        assertFalse(Notify.sameDay(at(0, 23, 59, 0), at(1, 0, 1, 0)));
        assertFalse(Notify.sameDay(0, at(0, 12, 0, 0)));
        // line: no title gives the invitation, number 0 gives the title alone.
        Notify.prefs(app).edit().putInt(Notify.K_NEXT_NO, 5).apply();
        assertEquals("오늘의 네모로직이 나왔습니다", Notify.line(app));
        Notify.prefs(app).edit().putInt(Notify.K_NEXT_NO, 0).putString(Notify.K_NEXT_TITLE, "별").apply();
        assertEquals("별", Notify.line(app));
    }
}
