package com.garvirex.snapsave.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.garvirex.snapsave.LandingPageActivity;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.StorySyncTask;
import com.garvirex.snapsave.api.SyncTask;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapMediaUtils;

/**
 * BroadcastReceiver for receiving intents from the application
 * Use Context.registerReceiver(BroadcastReceiver, IntentFilter, String, Handler) with an IntentFilter for DISPLAY_MESSAGE_ACTION
 */
public class NotificationReceiver extends BroadcastReceiver {
    public static final int RECEIVED_SNAP_NOTIFICATION = "2peacheszxcsnapchat88whdsb3243".hashCode();
    public static final int SCREENSHOT_NOTIFICATION = "2ballfacechillahzx8vhf8hh83243".hashCode();
    public static final int FRIEND_REQEST_NOTIFICATION = "2baaawnburb1f3dndddhh83243".hashCode();


    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean notificationsEnabled = userPreferences.getBoolean("notificationsEnabled", true);
        String currentUser = userPreferences.getString("currentUser", "");
        boolean userIsLoggedIn = userPreferences.getBoolean("snapchatUserIsLoggedIn", true);

        String username = intent.getExtras().getString("username"); // the user this notification is intended for
        String screenshottaker = intent.getExtras().getString("screenshot_taker");
        String senderUsername = intent.getExtras().getString("sender");
        String notificationMessage = intent.getExtras().getString("text");
        String friendAdder = intent.getExtras().getString("friend_adder");

        Timber.d("Notification Response: intended Rec [%s] sstaker [%s] sender [%s] messageFromServer [%s] friendAdder [%s] ",
                username, screenshottaker, senderUsername, notificationMessage, friendAdder);

        // Only notify if the feature is enabled and the notification is intended for the logged in user.
        if (notificationsEnabled == true && currentUser.equals(username) && userIsLoggedIn == true) {
            // Screenshot Notification
            if (screenshottaker != null) {
                generateNotification(context, "Snapchat",
                        context.getString(R.string.notification_screenshot, screenshottaker),
                        context.getString(R.string.notification_screenshot, screenshottaker),
                        userPreferences,
                        SCREENSHOT_NOTIFICATION);
            }
            // Friend Request
            else if (friendAdder != null){
                if (notificationMessage != null && !notificationMessage.equals("")) {
                    generateNotification(context, "Snapchat",
                            context.getString(R.string.notification_friend_request, friendAdder),
                            context.getString(R.string.notification_friend_request, friendAdder),
                            userPreferences, FRIEND_REQEST_NOTIFICATION);
                }
            }
            //Generic Received Snap message
            else {
                generateReceivedSnapNotification(context, userPreferences, senderUsername);
            }
        }
    }

    /**
     * Displays the notification based on the parameters.
     * Called by onReceive() and generateReceivedSnapNotification().
     *
     * @param context
     * @param notificationTitle
     * @param notificationSubtitle
     * @param tickerText
     * @param userPreferences  Retrieved in onReceive and passed around so it only has to be retrieved once.
     */
    public static void generateNotification(Context context, String notificationTitle, String notificationSubtitle, String tickerText, SharedPreferences userPreferences, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        int notificationBarIcon = R.drawable.notification_ghost_sm;

        if (ApiHelper.PRE_ICS) {
            notificationBarIcon = R.drawable.notifications_pre_ics;  // uses a different icon on pre-ICS versions
        }

        if (notificationId == SCREENSHOT_NOTIFICATION) {
            notificationBarIcon = R.drawable.notification_screenshot_sm;

            if (ApiHelper.PRE_ICS) {
                notificationBarIcon = R.drawable.notification_screenshot_pre_ics;
            }
        }

        Bitmap notificationBannerIcon;
        if (notificationId == SCREENSHOT_NOTIFICATION) {
            notificationBannerIcon = SnapMediaUtils.safeDecodeResource(context, R.drawable.notification_screenshot_banner_icon);
        } else if (notificationTitle.equals("Snapchat")) {
            notificationBannerIcon = SnapMediaUtils.safeDecodeResource(context, R.drawable.notification_banner_icon);  // Notification from Snapchat
        } else {
            notificationBannerIcon = SnapMediaUtils.safeDecodeResource(context, R.drawable.notification_ghost_multiple);  // Notification for multiple snaps
        }

        /*//////////////////////////
        Start build notification pending Intent Object
        ///////////////////////////*/
        Intent notificationIntent = new Intent(context, LandingPageActivity.class);
        notificationIntent.putExtra("makeSyncRequest", true);
        notificationIntent.putExtra("goToFeedFragment", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The pattern passed into setVibrate() looks like: pause for 0ms, vibrate for 50ms, pause for 100ms, vibrate for 180ms.
        long[] vibrate = {0, 50, 100, 180};

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(notificationTitle)
                .setContentText(notificationSubtitle)
                .setSmallIcon(notificationBarIcon)
                .setLargeIcon(notificationBannerIcon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setTicker(tickerText);

        // Retrieves new user setting values.
        // Vibration and sound fall back to the legacy combined setting; LED lights are enabled by default.
        boolean shouldSoundVibrate = userPreferences.getBoolean("notificationSoundVibration", false); // defaults to false if does not exist.
        boolean shouldVibrate = userPreferences.getBoolean("notificationVibration", shouldSoundVibrate);
        if (shouldVibrate) {
            notificationBuilder.setVibrate(vibrate);
        }

        boolean shouldSound = userPreferences.getBoolean("notificationSound", shouldSoundVibrate);
        if (shouldSound) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND); // Plays the notification's default sound.
        }

        boolean shouldLed = userPreferences.getBoolean("notificationLed", true);
        if (shouldLed) {
            notificationBuilder.setLights(0xffffff00, 1000, 2000);
        }

        Notification notification = notificationBuilder.getNotification();
        notificationManager.notify(notificationId, notification);

        boolean wakeScreen = userPreferences.getBoolean("notificationWakeScreen", true);
        if (wakeScreen) {
            wakeScreen(context);
        }
    }

    private static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if (!isScreenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
            wl.acquire(2000);
        }
    }

    /**
     * Updates the latest notification information in sharedPreferences.
     * Generates a single or multiple snap notification. Calls generateNotification() to display it.
     * Calls SyncTask and StorySyncTask to sync in the background.
     *
     * @param context
     * @param userPreferences  Retrieved in onReceive and passed around so it only has to be retrieved once.
     */
    private void generateReceivedSnapNotification(Context context, SharedPreferences userPreferences, String senderUsername) {
        SharedPreferences.Editor sharedPrefEditor = userPreferences.edit();

        int snapsSinceLastOpened = userPreferences.getInt("snapsSinceLastOpened", 0);
        String sendersSinceLastOpened = userPreferences.getString("sendersSinceLastOpened", "");

        String notificationTitle = "Snapchat";
        String notificationSubtitle = context.getResources().getString(R.string.notification_single, senderUsername);
        String notificationTickerText = context.getResources().getString(R.string.notification_single, senderUsername);

        snapsSinceLastOpened++;

        if (!sendersSinceLastOpened.equals("")) { // more than one snap received
            // Adds the sender if it's not already in the list.
            if (!senderIsInListOfSendersSinceLastOpened(senderUsername, sendersSinceLastOpened)) {
                sendersSinceLastOpened = senderUsername + ", " + sendersSinceLastOpened;
            }
            notificationTitle = context.getResources().getString(R.string.notification_multiple, snapsSinceLastOpened);
            notificationSubtitle = sendersSinceLastOpened;
        } else {
            sendersSinceLastOpened = senderUsername;
        }

        // Generates the notification.
        NotificationReceiver.generateNotification(context, notificationTitle, notificationSubtitle, notificationTickerText, userPreferences, RECEIVED_SNAP_NOTIFICATION);

        // Updates the latest notification information in sharedPreferences.
        sharedPrefEditor.putInt("snapsSinceLastOpened", snapsSinceLastOpened);
        sharedPrefEditor.putString("sendersSinceLastOpened", sendersSinceLastOpened);
        ApiHelper.safeSharedPreferencesSave(sharedPrefEditor);

        SyncTask syncTask = new SyncTask(context);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // sync snaps that were just received

        StorySyncTask storySyncTask = StorySyncTask.getInstance(context);
        if (storySyncTask != null) {
            storySyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean senderIsInListOfSendersSinceLastOpened(String senderUsername, String sendersSinceLastOpened) {
        return (sendersSinceLastOpened.contains(senderUsername) && sendersSinceLastOpened.length() == senderUsername.length()) ||
                sendersSinceLastOpened.indexOf(senderUsername + ",") == 0 || (sendersSinceLastOpened + ",").contains(", " + senderUsername + ",");
    }
}
