/*
 * Posts a status-bar notification that opens the landing screen and lights the screen if it is
 * off. generateNotification removes any notification with the same id and builds one whose tap
 * action carries sync and feed flags. It then calls wakeScreen, which takes a two-second dim wake
 * lock only when the screen is off.
 */
package com.garvirex.snapsave.projectb;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.garvirex.snapsave.LandingPageActivity;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.SnapMediaUtils;

public class NotificationManager {
    public static void generateNotification(Context context, String notificationTitle, String notificationSubtitle, int notificationId) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling first means that a repeated id replaces the earlier notification instead of
        // stacking. The receiver reuses one fixed id for its login prompt.
        notificationManager.cancel(notificationId);

        int notificationBarIcon = R.drawable.notification_ghost_sm;
        if(ApiHelper.PRE_ICS){
            notificationBarIcon = R.drawable.notifications_pre_ics;
        }

        Bitmap notificationBannerIcon =
                SnapMediaUtils.safeDecodeResource(context, R.drawable.notification_banner_icon);

        // Creates an intent for the LandingPageActivity that only launches if the activity isn't already open (CLEAR_TOP)
        Intent notificationIntent = new Intent(context, LandingPageActivity.class);
        notificationIntent.putExtra("makeSyncRequest", true);
        notificationIntent.putExtra("goToFeedFragment", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification posted here shares one
        // pending intent, and the latest call overwrites its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(notificationTitle)
                .setContentText(notificationSubtitle)
                .setSmallIcon(notificationBarIcon)
                .setLargeIcon(notificationBannerIcon)
                .setAutoCancel(true)
                .setLights(Color.YELLOW, 1000, 2000)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setTicker(notificationSubtitle);

        Notification notification = notificationBuilder.getNotification();

        notificationManager.notify(notificationId, notification);
        wakeScreen(context);
    }

    private static void wakeScreen(Context context){
        final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if(!isScreenOn)
        {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"MyLock");
            // The timed acquire releases itself after 2000 ms, so no explicit release call is
            // needed.
            wl.acquire(2000);
        }
    }
}
