package com.garvirex.snapsave.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.DeviceSyncTask;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.cache.Storage;

/**
 * BroadcastReceiver for receiving intents from GCM services.
 * Stores new registration ids and forwards other messages as DISPLAY_MESSAGE_ACTION broadcasts
 * to this app only.
 */
public class GcmMessageReceiver extends BroadcastReceiver {
    public static final String DISPLAY_MESSAGE_ACTION = "com.garvirex.snapsave.app.NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("GCM Message occurs");
        Storage.setCacheDirectories(context.getCacheDir(), context.getExternalFilesDir(null));
        User.init(context);

        String gcmRegistrationId = intent.getStringExtra("registration_id");
        // a new registration id is stored and synced; anything else is broadcast to the application
        if (gcmRegistrationId != null && !gcmRegistrationId.equals("")) {
            NotificationRegistrar.setRegistrationId(context, gcmRegistrationId);
            new DeviceSyncTask(context, gcmRegistrationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            User user = User.getInstance(context);
            user.setNotificationId(gcmRegistrationId);
            user.save();
        }
        else {
            broadcastMessageFromGCMToApplication(context, intent);
        }
    }

    public static void broadcastMessageFromGCMToApplication(Context context, Intent gcmIntent) {
        Intent toApplicationIntent = new Intent(DISPLAY_MESSAGE_ACTION);
        // Only this app's own receivers get the push's extras
        toApplicationIntent.setPackage(context.getPackageName());
        if (gcmIntent != null) {
            toApplicationIntent.replaceExtras(gcmIntent);
        }
        context.sendOrderedBroadcast(toApplicationIntent, null);
    }
}
