// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common); the
// app is built without Play services. It reports the services present, unless the system
// property snapsave.playservices is "missing", which lets a run take the error path.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks for Play services and builds the dialog shown when they are not usable.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return "missing".equals(System.getProperty("snapsave.playservices"))
                ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling the user that the services are missing; the request code is unused, since
     * the stand-in has nothing to install.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
