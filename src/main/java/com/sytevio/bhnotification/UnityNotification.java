/*
 * Builds a single Notification from a title, a text and optional extras, keeping two builders
 * because the API changes at API 26. At 26 and up the platform Notification.Builder is used; it is
 * tied to UnityNotificationManager.mainChannel and always gets big-text style. Below 26 a
 * NotificationCompat.Builder gets the style chosen by the style argument. Each setter forwards to
 * whichever builder the running version uses, and several do nothing at 26 and up. getNotification
 * is the last call: it adds a tap action and builds.
 */
package com.sytevio.bhnotification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class UnityNotification {

    /**
     * Set only on API 26 and up, while mBuilder is set only below, so every setter must check the
     * same version bound.
     */
    private Notification.Builder mBuilderO;
    private NotificationCompat.Builder mBuilder;
    private  int mIconResourceId;

    public UnityNotification(String strTitle, String strDesc){
        String defaultResourceName[] =  {"icon", "app_icon"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initializeO(strTitle,  strDesc, defaultResourceName, -1);
        } else {
            initialize(strTitle, strDesc, defaultResourceName, -1);
        }
    }

    /**
     * Style 0 gives big text, 2 gives one inbox line per text line, and any other value gives no
     * style. On API 26 and up the argument is ignored and big text is used.
     */
    public UnityNotification(String iconResourceName, String strTitle, String strDesc, int style){
        String defaultResourceName[] = {iconResourceName, "icon", "app_icon"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initializeO(strTitle,  strDesc, defaultResourceName, style);
        } else {
            initialize(strTitle, strDesc, defaultResourceName, style);
        }
    }

    private void initialize(String strTitle, String strDesc, String[] defaultResourceName, int style) {
        Activity context = UnityPlayer.currentActivity;
        mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(strTitle);

        // The small icon is always this bundled drawable, whichever constructor was used.
        mBuilder.setSmallIcon(R.drawable.ic_stat_nicon);
        mBuilder.setContentText(strDesc);

        //style notification
        //style 0 is BigTextStyle
        if (style == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(strDesc);
                mBuilder.setStyle(bigStyle);
            }
        }
        //style 2 is InboxStyle.
        else if (style == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                String delims = "\\n";
                // The pattern "\\n" is the regex for a newline. So "a\n\nb" yields "a", "", "b",
                // the empty part is skipped, and two inbox lines result.
                String[] tempArray = strDesc.split(delims);

                if (tempArray != null && tempArray.length > 0){
                    for(int i=0; i < tempArray.length; ++i) {
                        if (tempArray[i].length() > 0) {
                           inboxStyle.addLine(tempArray[i]);
                        }
                    }
                } else {
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(strDesc);
                    mBuilder.setStyle(bigStyle);
                }
                // Set after the branch, so inbox style replaces any big-text style set just above.
                mBuilder.setStyle(inboxStyle);
            }

        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void initializeO(String strTitle, String strDesc, String[] defaultResourceName, int style) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity context = UnityPlayer.currentActivity;
            Notification.BigTextStyle bigStyle = new Notification.BigTextStyle()
                    .bigText(strDesc);
            // The channel id is read at build time here, so createNotificationChannel must run
            // first for the notification to appear on API 26 and up.
            mBuilderO = new Notification.Builder(context, UnityNotificationManager.mainChannel)
                    .setContentTitle(strTitle)
                    .setSmallIcon(R.drawable.ic_stat_nicon)
                    .setContentText(strDesc)
                    .setStyle(bigStyle);
        }
    }

    public void setLargeIcon( int[] pixel, int width, int height) {
        // pixel holds one ARGB int per pixel, row by row, and needs at least width*height entries
        // or createBitmap throws.
        Bitmap icon = Bitmap.createBitmap(pixel, width, height, Bitmap.Config.ARGB_8888);
        setLargeIcon(icon);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setLargeIcon(Bitmap icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilderO = mBuilderO.setLargeIcon(icon);
        } else {
            mBuilder = mBuilder.setLargeIcon(icon);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private  void setBigPicture( int[] pixel, int width, int height, String summaryBigPicture) {
        // Acts only from API 19 to 25, and replaces any style the constructor set.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Bitmap icon = Bitmap.createBitmap(pixel, width, height, Bitmap.Config.ARGB_8888);
            NotificationCompat.BigPictureStyle bigstyle = new NotificationCompat.BigPictureStyle();
            bigstyle.bigPicture(icon);
            bigstyle.setSummaryText(summaryBigPicture);
            mBuilder = mBuilder.setStyle(bigstyle);
        }
    }

    public void setContentInfo(String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = mBuilder.setContentInfo(text);
        }
    }

    public void setNumber(int number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilderO = mBuilderO.setNumber(number);
        } else {
            mBuilder = mBuilder.setNumber(number);
        }
    }

    public void setWhen(long when) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilderO = mBuilderO.setWhen(when);
        } else {
            mBuilder = mBuilder.setWhen(when);
        }
    }

    /**
     * Vibration, lights, sticky, sound and content info are all ignored on API 26 and up; there
     * vibration, lights and sound come from the channel.
     */
    public void setVibrate(long[] vibrate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = mBuilder.setVibrate(vibrate);
        }
    }

    public void setLights(int argb, int onMS, int offMS) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = mBuilder.setLights(argb, onMS, offMS);
        }
    }

    //true  ===> can't swipe left/right.
    //false ===> can swipe left/right.
    public void setSticky(boolean sticky){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Sticky true makes the notification ongoing and keeps it after a tap; false lets a
            // tap dismiss it.
            mBuilder.setAutoCancel(!sticky);
            mBuilder.setOngoing(sticky);
        }
    }

    public void enableSound(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int result = (enable)? NotificationCompat.DEFAULT_SOUND : 0;
            // setDefaults replaces the whole defaults mask. Enabling sound therefore turns off any
            // other default flags, and disabling clears them all.
            mBuilder.setDefaults(result);
        }
    }

    public Notification getNotification() {
        Activity context = UnityPlayer.currentActivity;
        // Tapping reopens the current activity class; CLEAR_TOP drops any activities above an
        // existing instance.
        Intent notIntent = new Intent(context, UnityPlayer.currentActivity.getClass());
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 0 and an equal intent, so all of them share one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilderO.setContentIntent(contentIntent);
            // Sets the channel again from the current mainChannel, in case it changed after
            // construction.
            mBuilderO.setChannelId(UnityNotificationManager.mainChannel);
            return mBuilderO.build();
        } else {
            mBuilder.setContentIntent(contentIntent);
            return mBuilder.build();
        }

    }
}
