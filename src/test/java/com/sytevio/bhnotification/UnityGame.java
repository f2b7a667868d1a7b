package com.sytevio.bhnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the host's part under Robolectric: Unity's activity handed to the plug-in, the launcher
 * entry and badge receiver that ShortcutBadger looks for, and the phone firing a due alarm.
 */
final class UnityGame {
    static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName game = new ComponentName(activity, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(game);
        packageManager.addIntentFilterForActivity(game, launcher);
        ComponentName badgeReceiver = new ComponentName(activity, "BadgeReceiver");
        packageManager.addReceiverIfNotPresent(badgeReceiver);
        packageManager.addIntentFilterForReceiver(badgeReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        return activity;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE));
    }

    static Intent extrasOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Fires the pending alarm for id as the phone does: the one-shot alarm is dropped and a copy
     * of its intent goes to the receiver that the manifest declares for it.
     */
    static void fireAlarm(int id) throws ReflectiveOperationException {
        Activity activity = UnityPlayer.currentActivity;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = new Intent(extrasOf(alarm));
            if (intent.getIntExtra("id", -1) != id) {
                continue;
            }
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            for (ResolveInfo receiver : activity.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(activity, intent);
            }
        }
    }

    /** Presses a dialog button as the player does, and lets the main thread run its click. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The title of the notification posted under id. */
    static String postedTitle(int id) {
        return shadowOf(notifications()).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    /** The count ShortcutBadger last sent to the launcher, or -1. */
    static int badgeCount() {
        int count = -1;
        for (Intent intent : shadowOf((Application) UnityPlayer.currentActivity.getApplicationContext()).getBroadcastIntents()) {
            count = intent.getIntExtra("badge_count", count);
        }
        return count;
    }
}
