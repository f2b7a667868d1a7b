/*
 * Posts alarm-delivered notifications and re-arms the next alarm for the two schedules set up by
 * UnityNotificationManager. Intents carrying "alarmDaily" take the daily path. There the "crtId"
 * extra picks which of three stored parcels to post, and the next of three hour slots is computed
 * and scheduled. Other intents with "id" and "notification" extras post that notification. On API
 * 19 and up they then re-arm themselves every "interval" ms until the "intervalRange" deadline.
 * Each re-armed alarm uses the id as request code with FLAG_UPDATE_CURRENT, so it replaces the
 * pending alarm for that id rather than adding a second one.
 */
package com.sytevio.bhnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Calendar;

public class BHNotification extends BroadcastReceiver
{
    public static final String ACTION = "com.sytevio.bhnotification.NOTIFICATION_ALARM";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only the presence of "alarmDaily" selects the daily path; its value is never read.
        if(intent.hasExtra("alarmDaily"))
        {
            onReceiveDailyAlarm(context, intent);
        }
        else if(intent.hasExtra("id") && intent.hasExtra("notification"))
        {
            int id = intent.getIntExtra("id", -1);
            // A missing "interval" reads as -1, so one-shot alarms skip the repeat block below.
            long interval = intent.getLongExtra("interval", -1);
            Notification notification = intent.getParcelableExtra("notification");
            // Stamps the delivery time, so the shown time is when the alarm fired, not when the
            // notification was built.
            notification.when = Calendar.getInstance().getTimeInMillis();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
            // The badge count is set to 1, not incremented, however many notifications are
            // showing.
            ShortcutBadger.applyCount(context, 1);

            if(interval > 0)
            {
                long intervalRange = intent.getLongExtra("intervalRange", -1);

                // intervalRange is an absolute deadline in epoch ms. When it was never stored it
                // reads as -1, this test fails, and the alarm is not re-armed.
                if(System.currentTimeMillis() < intervalRange)
                {
                    ScheduleNextTime(context, id, notification, interval, intervalRange);
                }
                else
                {
                    // Below API 19, repetition comes from setRepeating and ScheduleNextTime does
                    // nothing. Past the deadline, only the notification just posted is removed.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    {
                        notificationManager.cancel(id);
                    }
                }
            }
        }
    }

    /**
     * Re-arms one interval after this delivery with the same extras and request code, so the next
     * firing repeats the whole flow. Example: an interval of 3600000 delivered at 10:00:05
     * schedules 11:00:05, so delivery delays accumulate. Below API 19 it does nothing, since
     * setRepeating keeps firing there.
     */
    private void ScheduleNextTime(Context context, int id, Notification notification, long interval, long intervalRange)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, BHNotification.class);
            notificationIntent.putExtra("id", id);
            notificationIntent.putExtra("notification", notification);
            notificationIntent.putExtra("interval", interval);
            notificationIntent.putExtra("intervalRange", intervalRange);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }

    private void onReceiveDailyAlarm(Context context, Intent data)
    {
        if(!data.hasExtra("id"))
            return;

        int id = data.getIntExtra("id", -1);

        int crtId = data.getIntExtra("crtId", -1);

        // crtId selects which stored parcel to post: crtId 2 reads "notification2".
        Notification notification = data.getParcelableExtra("notification"+crtId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notification);
        ShortcutBadger.applyCount(context, 1);

        long intervalRange = data.getLongExtra("intervalRange", -1);
        // Past the deadline no further daily alarm is set; the current alarm was one-shot, so the
        // chain ends here.
        if (System.currentTimeMillis() < intervalRange)
        {
            ScheduleDailyNext(id, context, data);
        }
    }

    /**
     * Recomputes the next slot from the current time alone; the incoming crtId is read but always
     * overwritten below.
     */
    private void ScheduleDailyNext(int id, Context context, Intent data)
    {

        int crtId = data.getIntExtra("crtId", -1);
        int time1 = data.getIntExtra("hour1",-1), time2 = data.getIntExtra("hour2",-1), time3 = data.getIntExtra("hour3",-1);
        long intervalRange = data.getLongExtra("intervalRange", -1);

        Notification notification1 = data.getParcelableExtra("notification1");
        Notification notification2 = data.getParcelableExtra("notification2");
        Notification notification3 = data.getParcelableExtra("notification3");

        long slotTrigger1= 0, slotTrigger2= 0, slotTrigger3 = 0, nextTrigger = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Each slot is today at the given hour, minute 1, second 0; the millisecond field keeps
        // its current value.
        calendar.set(Calendar.HOUR_OF_DAY, time1);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        slotTrigger1 = calendar.getTimeInMillis();

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(System.currentTimeMillis());
        calendar2.set(Calendar.HOUR_OF_DAY, time2);
        calendar2.set(Calendar.MINUTE, 1);
        calendar2.set(Calendar.SECOND, 0);
        slotTrigger2 = calendar2.getTimeInMillis();

        Calendar calendar3 = Calendar.getInstance();
        calendar3.setTimeInMillis(System.currentTimeMillis());
        calendar3.set(Calendar.HOUR_OF_DAY, time3);
        calendar3.set(Calendar.MINUTE, 1);
        calendar3.set(Calendar.SECOND, 0);
        slotTrigger3 = calendar3.getTimeInMillis();

        // The checks run in order 1, 2, 3, so with ascending hours the earliest slot still ahead
        // wins. Example: hours 9, 13, 20 at 14:30 give slot 3 at 20:01. At 21:00 no slot is ahead,
        // and the else branch picks 9:01 the next day.
        if (System.currentTimeMillis() < slotTrigger1) {
            crtId = 1;
            nextTrigger = slotTrigger1;
        } else if (System.currentTimeMillis() < slotTrigger2) {
            nextTrigger = slotTrigger2;
            crtId = 2;
        } else if (System.currentTimeMillis() < slotTrigger3) {
            nextTrigger = slotTrigger3;
            crtId = 3;
        } else {
            // One day after today's hour1 slot.
            nextTrigger = slotTrigger1 + AlarmManager.INTERVAL_DAY;
            // INTERVAL_DAY is a fixed 24 hours, so across a daylight-saving change the alarm lands
            // an hour off the set hour.
            crtId = 1;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, BHNotification.class);
        // The byte value is only a marker. All three hours and parcels are copied so the next
        // delivery can repeat this computation.
        notificationIntent.putExtra("alarmDaily", (byte) 0);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("crtId", crtId);
        notificationIntent.putExtra("hour1", time1);
        notificationIntent.putExtra("hour2", time2);
        notificationIntent.putExtra("hour3", time3);
        notificationIntent.putExtra("intervalRange", intervalRange);
        notificationIntent.putExtra("notification1", notification1);
        notificationIntent.putExtra("notification2", notification2);
        notificationIntent.putExtra("notification3", notification3);

        // Uses the same request code as the alarm now firing, so FLAG_UPDATE_CURRENT swaps the new
        // crtId into the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
        } else {
            // Below API 19, set may be batched by the system and deliver late.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
        }
    }
}
