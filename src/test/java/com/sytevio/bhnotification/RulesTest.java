/*
 * Pins down the rules behind the notification entry points: which daily slot gets armed, when
 * repeating and daily alarms re-arm or stop, which broadcasts the receiver ignores, and when the
 * permission prompt is skipped. Daily tests fix the wall clock by swapping the default time zone
 * through clockReads. restoreZone puts the original zone back after each test, so later tests see
 * the real clock.
 */
package com.sytevio.bhnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules the entry points rest on: slot choice, re-arming and its end, ignored intents, skipped prompts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private Activity activity;
    /**
     * Captured when the test instance is created, before any test changes the zone, so restoreZone
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startGame() {
        activity = UnityGame.start();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Picks a time zone whose wall clock reads hour:minute:second now, and returns now. */
    private static long clockReads(int hour, int minute, int second) {
        long sinceMidnight = ((hour * 60L + minute) * 60 + second) * 1000;
        // Epoch millis modulo DAY is the UTC time of day, so this is the zone offset that moves
        // now onto the wanted time. Values past half a day become negative, keeping the offset
        // within twelve hours either way. Example: wanting 12:59:30 at 14:00:00 UTC gives floorMod
        // of -1:00:30, which is 22:59:30, and that becomes -1:00:30.
        long offset = Math.floorMod(sinceMidnight - System.currentTimeMillis(), DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "game"));
        return System.currentTimeMillis();
    }

    private static void daily(int id, int crtId, long delay, int hour1, int hour2, int hour3, long range) {
        UnityNotificationManager.ShowNotificationDaily(id, crtId, delay, hour1, hour2, hour3, range,
                new UnityNotification("One", "1"), new UnityNotification("Two", "2"), new UnityNotification("Three", "3"));
    }

    private static void assertNextAlarm(int crtId, long at) {
        ShadowAlarmManager.ScheduledAlarm alarm = UnityGame.alarms().peekNextScheduledAlarm();
        assertEquals(crtId, UnityGame.extrasOf(alarm).getIntExtra("crtId", -1));
        assertEquals(at, alarm.triggerAtTime, 2000);
    }

    @Test
    public void dailySlotChoiceWhenScheduled() {
        long now = clockReads(12, 59, 30);
        daily(1, -1, 0, 9, 13, 21, DAY);
        // With hours 9, 13 and 21 and no slot given, 12:59:30 passes over slot 2 and arms slot 3
        // at 21:01:00, 8 h 1 min 30 s ahead, one minute past its hour.
        assertNextAlarm(3, now + (8 * 60 + 1) * 60_000 + 30_000);

        now = clockReads(22, 0, 0);
        daily(1, -1, 0, 8, 12, 20, DAY);
        // At 22:00 every slot has passed, so the choice wraps to slot 1 at 08:01 the next day.
        assertNextAlarm(1, now + (10 * 60 + 1) * 60_000);

        now = System.currentTimeMillis();
        // A given slot with a delay is armed after the delay, whatever the clock reads.
        daily(1, 2, 90_000, 8, 12, 20, DAY);
        assertNextAlarm(2, now + 90_000);
    }

    @Test
    public void dailyAlarmPostsItsSlotAndArmsTheNext() throws ReflectiveOperationException {
        long now = clockReads(19, 59, 30);
        daily(2, 1, 0, 8, 12, 20, DAY);
        UnityGame.fireAlarm(2);
        assertEquals("One", UnityGame.postedTitle(2));
        // After slot 1 fires at 19:59:30, the next alarm is slot 3 at 20:01:00, ninety seconds on,
        // not slot 2, whose hour is past.
        assertNextAlarm(3, now + 90_000);

        // A negative range posts the slot once and leaves nothing armed.
        daily(2, 3, 0, 8, 12, 20, -1);
        UnityGame.fireAlarm(2);
        assertEquals("Three", UnityGame.postedTitle(2));
        assertTrue(UnityGame.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void repetitionEndsAtTheDeadlineWithoutARangeAndForOneShots() throws Exception {
        UnityNotification unityNotification = new UnityNotification("Title", "Text");
        UnityNotificationManager.showNotification(3, unityNotification, System.currentTimeMillis(), 60_000, 1);
        // The sleep lets id 3's one-millisecond range run out before it fires, so it is not
        // re-armed.
        Thread.sleep(5);
        UnityNotificationManager.showNotification(4, unityNotification, System.currentTimeMillis(), 60_000, 0);
        // A range of 0 and an interval of 0 also leave no alarm behind after firing.
        UnityNotificationManager.showNotification(5, unityNotification, System.currentTimeMillis(), 0, 0);
        for (int id = 3; id <= 5; id++) {
            UnityGame.fireAlarm(id);
            assertEquals("Title", UnityGame.postedTitle(id));
        }
        assertTrue(UnityGame.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void intentsWithoutTheirExtrasAreIgnored() {
        // An intent carrying only one of the expected extras produces neither a notification nor
        // an alarm.
        new BHNotification().onReceive(activity, new Intent(activity, BHNotification.class).putExtra("id", 6));
        new BHNotification().onReceive(activity, new Intent(activity, BHNotification.class).putExtra("alarmDaily", (byte) 0));
        assertTrue(shadowOf(UnityGame.notifications()).getAllNotifications().isEmpty());
        assertTrue(UnityGame.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void permissionPromptSkippedWhenStoppedOrHeld() {
        // commit writes synchronously, so the flag is in place before the prompt call.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("StopAskP", true).commit();
        UnityNotificationManager.NotifySystemPermission(Manifest.permission.CAMERA, "Allow", "Please", "Remind");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("StopAskP", false).commit();
        // With the flag cleared but the permission already held, the prompt is skipped as well.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UnityNotificationManager.NotifySystemPermission(Manifest.permission.CAMERA, "Allow", "Please", "Remind");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
