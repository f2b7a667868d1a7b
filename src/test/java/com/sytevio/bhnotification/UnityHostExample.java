/*
 * Runs every entry point in one pass, roughly in the order the game would, and prints a labelled
 * line for each result instead of asserting. Alarms are fired through UnityGame.fireAlarm, so the
 * receiver's posting and re-arming show up in the printed notification and alarm lines. State
 * builds up across steps: the channel, posted notifications, alarms and the saved permission
 * reminder all carry into later steps. The helpers at the end render notifications, intents and
 * alarm extras as single lines.
 */
package com.sytevio.bhnotification;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.protobuf.ByteString;
import com.quadeno.mps.bh.mpsultilities.MPSPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import unnamed.ByteStringStoreKt;
import unnamed.ByteStringStoreOuterClass.ByteStringStore;

/**
 * The start: calls every entry point the way the game's C# does, fires the alarms as the phone
 * would, and prints what each call gave. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playUnitysPart() throws ReflectiveOperationException {
        Activity activity = UnityGame.start();

        MPSPlugins plugins = MPSPlugins.getInstance();
        print("1 heap: max=" + plugins.getMaxHeapMemory() + " total=" + plugins.getTotalHeapMemory()
                + " reservedFree=" + plugins.getReservedHeapFreeMemory() + " used=" + plugins.getUsedHeapMemory()
                + " totalFree=" + plugins.getTotalHeapFreeMemory());
        // Printed before setContext, so this line shows the no-context fallbacks.
        print("2 device memory without context: low=" + plugins.isLowMemory() + " free=" + plugins.getFreeMemory()
                + " detail=" + plugins.getMemoryDetail());
        // No lowMemory flag is set, so the with-context line reports these figures with low left
        // false.
        ActivityManager.MemoryInfo phone = new ActivityManager.MemoryInfo();
        phone.availMem = 1_500_000_000L;
        phone.threshold = 200_000_000L;
        phone.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(phone);
        plugins.setContext(activity);
        print("2 device memory with context: low=" + plugins.isLowMemory() + " free=" + plugins.getFreeMemory()
                + " detail=" + plugins.getMemoryDetail());

        // The channel is created before any notification is built, because a UnityNotification
        // built after createNotificationChannel takes that channel, as EntryPointsTest checks.
        UnityNotificationManager.createNotificationChannel("game", "Game news", "Rewards and events");
        NotificationChannel channel = UnityGame.notifications().getNotificationChannel("game");
        print("4 channel: " + channel.getId() + " / " + channel.getName() + " / " + channel.getDescription()
                + " importance=" + channel.getImportance());

        UnityNotification now = new UnityNotification("Daily reward", "Your reward is waiting");
        // The text holds a newline, which describe escapes so the printed line stays on one line.
        UnityNotification styled = new UnityNotification("ic_stat_nicon", "Energy full", "Line one\nLine two", 2);
        styled.setLargeIcon(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2);
        styled.setNumber(3);
        styled.setWhen(1_000_000L);
        Notification built = styled.getNotification();
        print("3 built: " + describe(built) + " number=" + built.number + " when=" + built.when
                + " largeIcon=" + (built.getLargeIcon() != null) + " tap opens "
                + shadowOf(built.contentIntent).getSavedIntent().getComponent().getClassName());

        // Id 1 is posted at once, with no alarm.
        UnityNotificationManager.showNotification(1, now);
        printPosted("5 shown now");

        long trigger = System.currentTimeMillis() + 60_000;
        // Repeats hourly with a one-day range; firing it below posts id 2 and re-arms it an hour
        // after the firing.
        UnityNotificationManager.showNotification(2, styled, trigger, 3_600_000, 86_400_000);
        printAlarm("6 scheduled", 2);
        UnityGame.fireAlarm(2);
        printPosted("6 alarm fired");
        print("6 badge: " + UnityGame.badgeCount());
        printAlarm("6 re-armed", 2);

        UnityNotification morning = new UnityNotification("Morning", "Slot one");
        UnityNotification noon = new UnityNotification("Noon", "Slot two");
        UnityNotification evening = new UnityNotification("Evening", "Slot three");
        // Starts at slot 2 after five seconds, with hours 8, 12 and 20, a seven-day range, and one
        // notification per slot.
        UnityNotificationManager.ShowNotificationDaily(3, 2, 5_000, 8, 12, 20, 7 * 86_400_000L, morning, noon, evening);
        printAlarm("7 daily scheduled", 3);
        UnityGame.fireAlarm(3);
        printPosted("7 daily alarm fired");
        // Firing posts Noon for slot 2, and this line shows which slot and time were armed next.
        printAlarm("7 next slot", 3);

        // cancel removes id 3's posted notification and its re-armed alarm.
        UnityNotificationManager.cancel(3);
        printPosted("8 after cancel(3)");
        print("8 alarms left: " + UnityGame.alarms().getScheduledAlarms().size());

        UnityNotificationManager.removeAllBadger();
        print("9 badge after removeAllBadger: " + UnityGame.badgeCount());

        UnityNotificationManager.showToastMessage("Saved!");
        print("10 toast: " + ShadowToast.getTextOfLatestToast());
        UnityNotificationManager.showToastMessage(activity, "Level up");
        print("10 toast with context: " + ShadowToast.getTextOfLatestToast());

        // Nothing has granted the permission yet, so this prints false.
        print("11 has POST_NOTIFICATIONS: " + UnityNotificationManager.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS));

        UnityNotificationManager.NotifySystemPermission(Manifest.permission.POST_NOTIFICATIONS, "Notifications",
                "Allow notifications to hear about rewards", "Open settings to allow notifications");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        print("12 dialog: " + shadowOf(ask).getTitle() + " / " + shadowOf(ask).getMessage());
        // Pressing Ok makes the activity request the permission, which the next line reads back.
        UnityGame.click(ask, DialogInterface.BUTTON_POSITIVE);
        print("12 Ok requested: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Shows the reminder using the third string from the NotifySystemPermission call above.
        UnityNotificationManager.MakeSureToDenyPermission();
        AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
        print("13 dialog: " + shadowOf(remind).getTitle() + " / " + shadowOf(remind).getMessage());
        UnityGame.click(remind, DialogInterface.BUTTON_POSITIVE);
        print("13 SETTINGS started: " + describe(shadowOf(activity).getNextStartedActivity()));

        // Called directly this time, it starts the same details screen as the reminder's button.
        UnityNotificationManager.openAppSettings();
        print("14 started: " + describe(shadowOf(activity).getNextStartedActivity()));

        ByteStringStoreKt.Dsl store = ByteStringStoreKt.Dsl.Companion._create(ByteStringStore.newBuilder());
        store.setData(ByteString.copyFromUtf8("save"));
        // Prints the serialized message: tag, length, then the four UTF-8 bytes of the text.
        print("15 message bytes: " + Arrays.toString(store._build().toByteArray()));
    }

    private static String describe(Notification notification) {
        // String.valueOf turns missing text into null instead of throwing, and newlines are
        // escaped so each entry stays on one printed line.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " / " + String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", "\\n");
    }

    private static String describe(Intent intent) {
        // Shows the action and the data URI; for the settings intents the data is the package:
        // URI.
        return intent.getAction() + " " + intent.getData();
    }

    private static void printPosted(String label) {
        StringBuilder posted = new StringBuilder();
        // Lists every active notification, tagged with its id.
        for (StatusBarNotification shown : UnityGame.notifications().getActiveNotifications()) {
            posted.append(" [id ").append(shown.getId()).append(": ").append(describe(shown.getNotification())).append(']');
        }
        print(label + ":" + posted);
    }

    private static void printAlarm(String label, int id) {
        // All alarms are scanned and filtered by their id extra; if none matches, nothing prints.
        for (ShadowAlarmManager.ScheduledAlarm alarm : UnityGame.alarms().getScheduledAlarms()) {
            Intent intent = UnityGame.extrasOf(alarm);
            if (intent.getIntExtra("id", -1) != id) {
                continue;
            }
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // Notification extras go through describe; other values print with their own
                // toString.
                extras.append(' ').append(key).append('=').append(value instanceof Notification ? describe((Notification) value) : value);
            }
            // The Date prints in the default time zone.
            print(label + ": id " + id + " at " + new java.util.Date(alarm.triggerAtTime) + extras);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
