/*
 * Application entry point that starts logging and, through the annotation, crash reporting shown
 * to the user as a toast.
 */
package com.garvirex.snapsave;

import android.app.Application;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        mailTo = "crash-reports@mailhost.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.acra_crash)

public class SnapsaveApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Timber.initialize(this);

        try {
            // Loads and initializes the app's AsyncTask class on the thread running onCreate. A
            // missing class is only printed.
            Class.forName("com.garvirex.snapsave.util.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
