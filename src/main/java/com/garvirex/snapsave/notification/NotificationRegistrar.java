package com.garvirex.snapsave.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.DeviceSyncTask;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;

import java.io.IOException;
import java.sql.Timestamp;

public class NotificationRegistrar {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Replace with your Project # on Google Developers Console
    
    // Stores the registration ID and the app versionCode in the application's
    // {@code SharedPreferences}.
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";

    // Set registration expiration to one week
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    private Context mApplicationContext;
    private String mRegistrationId;

    public NotificationRegistrar(Context context) {
        this.mApplicationContext = context.getApplicationContext();
    }

    public void setupGoogleCloudManager(Activity context) {
        Timber.d("Checking reg on GCM");
        // Check device for Play Services APK.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, context, 0);
            errorDialog.show();
        } else {
            GcmRegistrationTask gcmRegistrationTask = new GcmRegistrationTask();
            gcmRegistrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // calls GCM.register(SENDER_ID)
        }
    }


    private class GcmRegistrationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(mApplicationContext);
                mRegistrationId = googleCloudMessaging.register(SENDER_ID);

                Timber.d("Device registered");
                NotificationRegistrar.setRegistrationId(mApplicationContext, mRegistrationId);

            } catch (IOException ex) {
                Timber.e("Error :" + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Registration failed: the stored id stays as it is
            if (mRegistrationId == null) {
                return;
            }
            DeviceSyncTask deviceSyncTask = new DeviceSyncTask(mApplicationContext, mRegistrationId);
            deviceSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            User user = User.getInstance(mApplicationContext);
            user.setNotificationId(mRegistrationId);
            user.save();
        }
    }

    /**
     * Checks the stored registration id for application on GCM service
     * and logs whether it is missing, outdated or expired.
     *
     * @return always an empty string.
     */
    private String getRegistrationId(Activity context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Timber.v("Registration not found.");
            return registrationId;
        }
        // The registration is stale if the app was updated or it has expired.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Timber.v("App version changed or registration expired.");
        }
        return "";
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(
                NotificationRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private boolean isRegistrationExpired(Activity context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Stores the registration id, the app versionCode, and the expiration time
     * in the application's {@code SharedPreferences}.
     *
     * @param regId registration id
     */
    public static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Timber.v("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime =
                System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Timber.v("Setting registration expiry time to " +
                new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        ApiHelper.safeSharedPreferencesSave(editor);
    }

}
