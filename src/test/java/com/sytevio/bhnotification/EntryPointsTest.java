/*
 * Exercises each plug-in entry point under Robolectric the way the game's C# calls it, and checks
 * the results through Android shadows. Before each test, UnityGame.start builds a new activity,
 * publishes it as UnityPlayer.currentActivity, and registers the launcher entry and the badge
 * receiver; the entry points then reach Android through that activity. UnityGame reads back posted
 * notifications, scheduled alarms and badge broadcasts. Alarm tests depend on UnityGame.fireAlarm
 * to cancel a due alarm and hand a copy of its intent to the declared receiver, the way the phone
 * does.
 */
package com.sytevio.bhnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.protobuf.ByteString;
import com.quadeno.mps.bh.mpsultilities.MPSPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ByteStringStoreKt;
import unnamed.ByteStringStoreOuterClass.ByteStringStore;

/** One test for each entry point, called as the game's C# calls it. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * Rebuilt for every test by startGame; tests read its shadow for requested permissions and
     * started activities.
     */
    private Activity activity;

    @Before
    public void startGame() {
        activity = UnityGame.start();
    }

    @Test
    public void heapMemoryFigures() {
        MPSPlugins plugins = MPSPlugins.getInstance();
        // Both come back as doubles, and max must equal Runtime.maxMemory exactly, so it is the
        // raw byte count with no unit conversion.
        double max = plugins.getMaxHeapMemory(), total = plugins.getTotalHeapMemory();
        assertEquals(Runtime.getRuntime().maxMemory(), max, 0);
        // The ordering checks that the figures describe one heap: used is positive and below
        // total, and total does not exceed max.
        assertTrue(plugins.getReservedHeapFreeMemory() > 0 && plugins.getUsedHeapMemory() > 0 && plugins.getUsedHeapMemory() < total && total <= max);
        // Free-to-grow plus used should add back to max; the 8e6 slack, about 8 MB, covers heap
        // that changes between the separate calls.
        assertEquals(max, plugins.getTotalHeapFreeMemory() + plugins.getUsedHeapMemory(), 8e6);
    }

    @Test
    public void deviceMemoryState() {
        MPSPlugins plugins = MPSPlugins.getInstance();
        // With no context, the device queries return fixed fallbacks rather than failing: not low,
        // -1.0 free, and the marker string.
        plugins.setContext(null);
        assertFalse(plugins.isLowMemory());
        assertEquals(-1.0, plugins.getFreeMemory(), 0);
        assertEquals("context-not-set", plugins.getMemoryDetail());

        ActivityManager.MemoryInfo phone = new ActivityManager.MemoryInfo();
        phone.lowMemory = true;
        phone.availMem = 123;
        phone.threshold = 45;
        phone.totalMem = 678;
        // The fake figures are placed in the ActivityManager shadow before setContext hands the
        // plug-in the activity.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(phone);
        plugins.setContext(activity);
        assertTrue(plugins.isLowMemory());
        assertEquals(123.0, plugins.getFreeMemory(), 0);
        // The detail string joins available memory, threshold and total as key:value pairs
        // separated by semicolons, in that order, with the keys spelled exactly as here.
        assertEquals("avaiMem:123;threshold:45;totalMem:678", plugins.getMemoryDetail());
    }

    @Test
    public void buildNotification() {
        // This four-argument form takes a drawable name for the small icon plus an int; the name
        // must resolve to R.drawable.ic_stat_nicon, as checked below.
        UnityNotification unityNotification = new UnityNotification("ic_stat_nicon", "Title", "Text", 0);
        // A 2 by 2 large icon needs width times height ARGB pixels, here four.
        unityNotification.setLargeIcon(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2);
        unityNotification.setNumber(7);
        unityNotification.setWhen(1234L);
        unityNotification.setContentInfo("info");
        unityNotification.setVibrate(new long[] {0, 100});
        unityNotification.setLights(0xFF00FF00, 100, 100);
        unityNotification.setSticky(true);
        unityNotification.enableSound(true);
        Notification notification = unityNotification.getNotification();

        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(7, notification.number);
        assertEquals(1234L, notification.when);
        assertNotNull(notification.getLargeIcon());
        assertEquals(R.drawable.ic_stat_nicon, notification.getSmallIcon().getResId());
        // The tap intent, read back from its PendingIntent, must open the launcher activity that
        // UnityGame.start registered. It must carry CLEAR_TOP so an existing instance is brought
        // forward, and the PendingIntent must be immutable.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void createChannel() {
        UnityNotificationManager.createNotificationChannel("rewards", "Rewards", "Daily rewards");
        NotificationChannel channel = UnityGame.notifications().getNotificationChannel("rewards");
        assertEquals("Rewards", channel.getName());
        assertEquals("Daily rewards", channel.getDescription());
        // Importance is not a parameter, yet the channel comes out at high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // A notification built afterwards with the two-argument constructor lands on the channel
        // just created.
        assertEquals("rewards", new UnityNotification("Title", "Text").getNotification().getChannelId());
    }

    @Test
    public void showNotificationNow() {
        // Without a time, the notification posts at once under the given id.
        UnityNotificationManager.showNotification(5, new UnityNotification("Now", "Shown"));
        assertEquals("Now", UnityGame.postedTitle(5));
    }

    @Test
    public void scheduleRepeatingNotification() throws ReflectiveOperationException {
        // The deadline check brackets the call between before and the time after it. That means
        // intervalRange holds the call time plus the range, an absolute deadline: with range
        // 86_400_000 it falls one day after the call.
        long trigger = System.currentTimeMillis() + 60_000, before = System.currentTimeMillis();
        // After the notification come the first trigger time, the repeat interval, and the range
        // measured from the call.
        UnityNotificationManager.showNotification(6, new UnityNotification("Later", "Repeats"), trigger, 3_600_000, 86_400_000);
        ShadowAlarmManager.ScheduledAlarm alarm = UnityGame.alarms().peekNextScheduledAlarm();
        Intent scheduled = UnityGame.extrasOf(alarm);
        assertEquals(trigger, alarm.triggerAtTime);
        assertEquals(6, scheduled.getIntExtra("id", -1));
        assertEquals(3_600_000, scheduled.getLongExtra("interval", -1));
        long deadline = scheduled.getLongExtra("intervalRange", -1);
        assertTrue(deadline >= before + 86_400_000 && deadline <= System.currentTimeMillis() + 86_400_000);

        // Firing posts the notification and sets the badge to 1. It also re-arms the same id one
        // interval after the firing, within a second, carrying the original deadline forward
        // unchanged.
        UnityGame.fireAlarm(6);
        assertEquals("Later", UnityGame.postedTitle(6));
        assertEquals(1, UnityGame.badgeCount());
        ShadowAlarmManager.ScheduledAlarm next = UnityGame.alarms().peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 3_600_000, next.triggerAtTime, 1000);
        assertEquals(deadline, UnityGame.extrasOf(next).getLongExtra("intervalRange", -1));
        // Both the first PendingIntent and the re-armed one must be immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable() && shadowOf(next.operation).isImmutable());
    }

    @Test
    public void dailyNotification() throws ReflectiveOperationException {
        // The arguments are id 7, slot 2 to start with, a 5 second delay, the slot hours 8, 12 and
        // 20, a one-day range, then one notification per slot.
        UnityNotificationManager.ShowNotificationDaily(7, 2, 5_000, 8, 12, 20, 86_400_000,
                new UnityNotification("One", "1"), new UnityNotification("Two", "2"), new UnityNotification("Three", "3"));
        ShadowAlarmManager.ScheduledAlarm alarm = UnityGame.alarms().peekNextScheduledAlarm();
        // A given slot with a positive delay is armed after the delay instead of at its hour, so
        // slot 2 fires about five seconds out.
        assertEquals(System.currentTimeMillis() + 5_000, alarm.triggerAtTime, 1000);
        assertEquals(2, UnityGame.extrasOf(alarm).getIntExtra("crtId", -1));

        UnityGame.fireAlarm(7);
        // Slot 2 posts the second notification, so slot numbering starts at 1.
        assertEquals("Two", UnityGame.postedTitle(7));
        assertEquals(1, UnityGame.badgeCount());
        assertTrue(shadowOf(alarm.operation).isImmutable() && shadowOf(UnityGame.alarms().peekNextScheduledAlarm().operation).isImmutable());
    }

    @Test
    public void cancelRemovesAlarmAndNotification() {
        UnityNotification unityNotification = new UnityNotification("Gone", "Soon");
        UnityNotificationManager.showNotification(8, unityNotification);
        UnityNotificationManager.showNotification(8, unityNotification, System.currentTimeMillis() + 60_000, 0, 0);
        // One cancel clears both the posted notification and the pending alarm for the id, which
        // came from the two different calls.
        UnityNotificationManager.cancel(8);
        assertTrue(UnityGame.alarms().getScheduledAlarms().isEmpty());
        assertNull(shadowOf(UnityGame.notifications()).getNotification(8));
    }

    @Test
    public void removeAllBadger() {
        // Clearing the badge broadcasts a count of zero, which badgeCount reads as the last value
        // sent.
        UnityNotificationManager.removeAllBadger();
        assertEquals(0, UnityGame.badgeCount());
    }

    @Test
    public void toast() {
        // The overload without a context shows the same toast as the one given the activity.
        UnityNotificationManager.showToastMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        UnityNotificationManager.showToastMessage(activity, "Loaded");
        assertEquals("Loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkPermission() {
        // The permission starts out not granted, so the check first returns false; granting it on
        // the application flips the answer.
        assertFalse(UnityNotificationManager.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(UnityNotificationManager.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void askForPermission() {
        // The strings are the dialog title, the message, and a reminder text kept for later; the
        // positive button makes the activity request the permission.
        UnityNotificationManager.NotifySystemPermission(Manifest.permission.POST_NOTIFICATIONS, "Allow", "Please", "Remind");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow", shadowOf(dialog).getTitle().toString());
        assertEquals("Please", shadowOf(dialog).getMessage().toString());
        // click idles the main looper so the button's handler has run before the request is read
        // back.
        UnityGame.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void remindToOpenSettings() {
        UnityNotificationManager.NotifySystemPermission(Manifest.permission.POST_NOTIFICATIONS, "Allow", "Please", "Open settings");
        // The reminder dialog uses the text saved by the NotifySystemPermission call above as its
        // message, under a fixed title; its positive button opens this app's details screen in
        // Settings.
        UnityNotificationManager.MakeSureToDenyPermission();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DeadTarget", shadowOf(dialog).getTitle().toString());
        assertEquals("Open settings", shadowOf(dialog).getMessage().toString());
        UnityGame.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openAppSettings() {
        // Settings opens for this package through a package: URI, with NEW_TASK set on the intent.
        UnityNotificationManager.openAppSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.sytevio.bhnotification", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void protobufKotlinBuilder() {
        // A Kotlin DSL wraps the Java builder. The bytes follow the protobuf wire format: tag 10
        // is field 1 with wire type 2 (length-delimited), then length 2, then the two UTF-8 bytes.
        ByteStringStoreKt.Dsl store = ByteStringStoreKt.Dsl.Companion._create(ByteStringStore.newBuilder());
        store.setData(ByteString.copyFromUtf8("ab"));
        assertArrayEquals(new byte[] {10, 2, 'a', 'b'}, store._build().toByteArray());
    }
}
