/*
 * Static entry points called from Unity for channels, immediate and scheduled notifications,
 * cancelling, badges, toasts and permission dialogs, all using UnityPlayer.currentActivity as
 * context. Scheduling packs a built Notification into an explicit intent for BHNotification. It
 * hands that intent to AlarmManager under a PendingIntent whose request code is the notification
 * id; BHNotification then posts it and re-arms later alarms from the same extras. Because each id
 * maps to one PendingIntent, scheduling an id again replaces its alarm, and cancel removes both
 * the alarm and any shown notification. mainChannel and the stored reminder text are shared static
 * state. createNotificationChannel must run before notifications are built on API 26 and up, and
 * NotifySystemPermission must run before MakeSureToDenyPermission.
 */
package com.sytevio.bhnotification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import me.leolin.shortcutbadger.ShortcutBadger;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class UnityNotificationManager {

    /**
     * At first scheduling, a daily slot closer than this is skipped.
     */
    private static int TWO_MINUTES_IN_MILLISECONDS = 1000 * 60 * 2;
    /**
     * Empty until createNotificationChannel runs on API 26 and up; UnityNotification reads it when
     * building.
     */
    public static String mainChannel = "";
    //create all Channel in here.
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(String strID, String strName, String strDesc)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainChannel = strID;
            // Creating a channel whose id already exists keeps the importance the user's device
            // already has, so changing IMPORTANCE_HIGH here does not affect existing installs.
            NotificationChannel mChannel = new NotificationChannel(strID, strName, NotificationManager.IMPORTANCE_HIGH);
            if(strDesc != "") {
                mChannel.setDescription(strDesc);
            }
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

	/**
	 * Posts immediately; an existing notification with the same id is replaced.
	 */
	public static void showNotification(int id, UnityNotification unityNotification) {
        Notification notification =  unityNotification.getNotification();

        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * triggerAfter goes straight to RTC_WAKEUP, so it is an absolute wall-clock time in epoch ms,
     * not a delay. intervalRange is a duration, turned into a deadline below.
     */
    public static void showNotification(int id, UnityNotification unityNotification, long triggerAfter, long repeatInterval, long intervalRange) {
        Context context = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        IntentFilter filter = new IntentFilter(BHNotification.ACTION);
        BHNotification receiver = new BHNotification();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps off this registration.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent notificationIntent = new Intent(context, BHNotification.class);
        notificationIntent.putExtra("id", id);
        // The notification is built now, so its content is fixed at scheduling time.
        notificationIntent.putExtra("notification", unityNotification.getNotification());

        if(repeatInterval > 0){
            notificationIntent.putExtra("interval", repeatInterval);

            if (intervalRange > 0) {
                // Converts the duration to an absolute deadline: 86400000 at noon means re-arming
                // stops after noon the next day. Without this extra, BHNotification reads -1 and,
                // on API 19 and up, fires only once.
                notificationIntent.putExtra("intervalRange", intervalRange + System.currentTimeMillis());
            }
        }

        // FLAG_UPDATE_CURRENT overwrites the extras of any alarm already pending for this id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and up only one exact alarm is set; repeats come from BHNotification
            // re-arming itself.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAfter, pendingIntent);
        } else {
            if(repeatInterval <= 0){
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAfter, pendingIntent);
            } else {
                // Below API 19 the system repeats the alarm, and BHNotification cancels the posted
                // notification once past the deadline.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAfter, repeatInterval, pendingIntent);
            }
        }
    }

    /**
     * crtId -1 means first scheduling: the slot is worked out from the hours and delayFromNow is
     * ignored. Any other crtId is stored as given, and the alarm fires delayFromNow ms from now.
     * All three notifications are built now and travel in the intent.
     */
    public static void ShowNotificationDaily(int id, int crtId, long delayFromNow, int hour1, int hour2, int hour3, long intervalRange, UnityNotification unityNotification1, UnityNotification unityNotification2, UnityNotification unityNotification3) {
        Context context = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        IntentFilter filter = new IntentFilter(BHNotification.ACTION);
        BHNotification receiver = new BHNotification();
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent notificationIntent = new Intent(context, BHNotification.class);
        notificationIntent.putExtra("alarmDaily", (byte) 0);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("hour1", hour1);
        notificationIntent.putExtra("hour2", hour2);
        notificationIntent.putExtra("hour3", hour3);
        // intervalRange is a duration from now; BHNotification stops re-arming once past this
        // deadline.
        notificationIntent.putExtra("intervalRange", System.currentTimeMillis() + intervalRange);
        notificationIntent.putExtra("notification1", unityNotification1.getNotification());
        notificationIntent.putExtra("notification2", unityNotification2.getNotification());
        notificationIntent.putExtra("notification3", unityNotification3.getNotification());

        long slotTrigger1, slotTrigger2, slotTrigger3, nextTrigger;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Slots are today at each hour, minute 1, second 0, matching how BHNotification computes
        // them.
        calendar.set(Calendar.HOUR_OF_DAY, hour1);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        slotTrigger1 = calendar.getTimeInMillis();

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(System.currentTimeMillis());
        calendar2.set(Calendar.HOUR_OF_DAY, hour2);
        calendar2.set(Calendar.MINUTE, 1);
        calendar2.set(Calendar.SECOND, 0);
        slotTrigger2 = calendar2.getTimeInMillis();

        Calendar calendar3 = Calendar.getInstance();
        calendar3.setTimeInMillis(System.currentTimeMillis());
        calendar3.set(Calendar.HOUR_OF_DAY, hour3);
        calendar3.set(Calendar.MINUTE, 1);
        calendar3.set(Calendar.SECOND, 0);
        slotTrigger3 = calendar3.getTimeInMillis();

        if (crtId == -1) {

            // Example: hours 8, 12, 18 at 11:59:30 skip the 12:01:00 slot, because 11:59:30 is not
            // before 11:59:00, and schedule 18:01.
            if (System.currentTimeMillis() < slotTrigger1 - TWO_MINUTES_IN_MILLISECONDS) {
                crtId = 1;
                nextTrigger = slotTrigger1;
            } else if (System.currentTimeMillis() < slotTrigger2 - TWO_MINUTES_IN_MILLISECONDS) {
                nextTrigger = slotTrigger2;
                crtId = 2;
            } else if (System.currentTimeMillis() < slotTrigger3 - TWO_MINUTES_IN_MILLISECONDS) {
                nextTrigger = slotTrigger3;
                crtId = 3;
            } else {
                // All slots have passed or are too close, so the next day's hour1 slot is used, 24
                // hours after today's.
                nextTrigger = slotTrigger1 + AlarmManager.INTERVAL_DAY;
                crtId = 1;
            }

        } else {
            nextTrigger = delayFromNow + System.currentTimeMillis();
        }

        // When the alarm fires, BHNotification posts the parcel with this index; 3 posts the third
        // notification.
        notificationIntent.putExtra("crtId", crtId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
        }
    }

    /**
     * The bare intent matches the scheduled PendingIntent, because matching compares component and
     * request code but not extras. Any exception is dropped without effect.
     */
    public static void cancel(int id)
    {
        try {
            Context context = UnityPlayer.currentActivity;
            Intent intent = new Intent(context, BHNotification.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Also removes the notification if it is already shown.
            notificationManager.cancel(id);
        }
        catch (Exception e)
        {

        }
	}

	public static void removeAllBadger() {
    	// Clears the badge count that BHNotification sets to 1.
    	ShortcutBadger.removeCount(UnityPlayer.currentActivity);
	}

	public static void showToastMessage(String message) {
		Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * From API 23 this returns the actual grant state. Below that it always returns true, since
     * permissions are granted at install, and it also sends "OnPermit" to the Unity object
     * "NotificationManager".
     */
    public static boolean hasPermission(Context context, final String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int permit = context.checkCallingOrSelfPermission(permission);
            if(permit != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        } else {
            UnityPlayer.UnitySendMessage("NotificationManager", "OnPermit","");
        }

        return true;
    }

    /**
     * Message for the reminder dialog; set by NotifySystemPermission and empty until then.
     */
    private static String strRemindOpenSettings = "";
    public static void NotifySystemPermission(final String permissionStr, final String popupTitle, final String popupContent, final String strRemindOpenSettings) {
        final Activity activity = UnityPlayer.currentActivity;

        SharedPreferences sharedPreference =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored true for "StopAskP" skips everything, including storing the reminder text
        // below.
        Boolean isNeverAskAgain = sharedPreference.getBoolean("StopAskP", false);
        if (isNeverAskAgain) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because dialogs must be created there; nothing is shown
                // when the permission is already granted.
                if (!hasPermission(activity,permissionStr)){

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(popupTitle).setMessage(popupContent)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override

                        public void onClick(DialogInterface dialog, int which) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Request code 0; the answer arrives in the activity's permission
                                // result callback, not here.
                                activity.requestPermissions(new String[]{permissionStr}, 0);
                            }

                        }

                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
        // Stored right after posting the runnable, whether or not a dialog ends up showing.
        UnityNotificationManager.strRemindOpenSettings = strRemindOpenSettings;

    }

    /**
     * Shows a reminder dialog offering the app settings screen; its text is whatever
     * NotifySystemPermission stored last.
     */
    public static void MakeSureToDenyPermission(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("DeadTarget").setMessage(strRemindOpenSettings)
                        .setNegativeButton("LATER", null)//Do nothing when touching the "LATER" button
                        .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Called only from API 23 up, where runtime permissions can be
                                    // switched on in that screen.
                                    openAppSettings();
                                }
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public static void openAppSettings(){
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI opens this app's details page; NO_HISTORY and EXCLUDE_FROM_RECENTS keep
        // that screen out of the back stack and the recents list.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }
}
