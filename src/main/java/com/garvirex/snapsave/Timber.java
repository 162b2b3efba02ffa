package com.garvirex.snapsave;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;

/**
 * Static wrapper around Android's Log. Every level method logs only in DEBUG mode, and the tag is
 * the simple name of the calling class.
 */
public class Timber {

    private static int SPLIT_STRING_LENGTH = 3800;

    /**
     * Stays DEBUG unless initialize finds ALPHA or BETA, or a version name with none of the three
     * markers, which is PRODUCTION. A failed version lookup keeps DEBUG.
     */
    private static releaseMode RELEASE_MODE = releaseMode.DEBUG; // set DEBUG default

    public enum releaseMode {
        DEBUG, ALPHA, BETA, PRODUCTION
    }

    /**
     * Reads the release mode from the version name and sets up crash reporting for DEBUG and ALPHA builds.
     */
    public static void initialize(SnapsaveApplication application) {
        String versionName = null;
        try {
            versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("Timber", "getPackageName failed.");
        }

        if (versionName != null) {
            versionName = versionName.toUpperCase();

            // The first match wins after uppercasing, so a name like "1.0-debug-beta" counts as
            // DEBUG.
            if (versionName.contains("DEBUG")) {
                RELEASE_MODE = releaseMode.DEBUG;
                ACRA.init(application); // init crash reporting if DEBUG release
            } else if (versionName.contains("ALPHA")) {
                RELEASE_MODE = releaseMode.ALPHA;
                ACRA.init(application); // init crash reporting if ALPHA release
            } else if (versionName.contains("BETA")) {
                RELEASE_MODE = releaseMode.BETA;
            } else {
                RELEASE_MODE = releaseMode.PRODUCTION;
            }
        }
    }

    /**
     * Checks if app is in Debug release.
     */
    public static boolean debugMode() {
        return RELEASE_MODE == releaseMode.DEBUG;
    }

    /**
     * Checks if app is in a non-production release (Debug, Alpha or Beta).
     */
    public static boolean betaMode() {
        return RELEASE_MODE != releaseMode.PRODUCTION;
    }

    /**
     * Util method to determine the calling class name
     */
    private static final Pattern anonymousClass = Pattern.compile("\\$\\d+$");
    private static String className() {

        // Index 4 reaches the caller only when a level method calls className directly and the
        // caller calls that level method directly. Any extra wrapper shifts the tag.
        String className = Thread.currentThread().getStackTrace()[4].getClassName(); // the 4th stacktrace item is for the calling class

        Matcher matcher = anonymousClass.matcher(className);
        // Strips a trailing "$<digits>", so "Foo$1" logs as "Foo", while "Foo$Bar" keeps "$Bar".
        // The substring then drops the package, so "a.b.Foo" becomes "Foo".
        if (matcher != null && matcher.find()) {
            className = matcher.replaceAll("");
        }

        return className.substring(className.lastIndexOf('.') + 1);
    }


    /**** Wrappers for Android Log class ****/

    /*
    Just like Android's
    Log.d(String tag, String message) but with a formatted message.
     */
    public static void d(String message, Object... args) {
        if (debugMode()) {
            // String.format throws when the specifiers don't match args, including a stray "%" in
            // the message.
            Log.d(className(), String.format(message, args));
        }
    }

    /**
     * Just like Android's
     * Log.e(String tag, String message); the message is logged without formatting.
     */
    public static void f(String message, Object... args) {
        if (debugMode()) {
            // The args are ignored.
            Log.e(className(), message);
        }
    }

    /**
     * Just like Android's
     * Log.e(String tag, String message) but with a formatted message.
     */
    public static void e(String message, Object... args) {
        if (debugMode()) {
            Log.e(className(), String.format(message, args));
        }
    }

    /**
     * Just like Android's
     * Log.i(String tag, String message) but with a formatted message.
     */
    public static void i(String message, Object... args) {
        if (debugMode()) {
            Log.i(className(), String.format(message, args));
        }
    }

    /**
     * Just like Android's
     * Log.w(String tag, String message) but with a formatted message.
     */
    public static void w(String message, Object... args) {
        if (debugMode()) {
            Log.w(className(), String.format(message, args));
        }
    }

    /**
     * Just like Android's
     * Log.v(String tag, String message) but with a formatted message.
     */
    public static void v(String message, Object... args) {
        if (debugMode()) {
            Log.v(className(), String.format(message, args));
        }
    }

    /**
     * Splits a long string into smaller sequential strings of length SPLIT_STRING_LENGTH = 3800;
     * @param longMessage
     * @return an ArrayList of the split strings
     */
    public static List<String> splitString(String longMessage){
        ArrayList<String> splitStrings= new ArrayList<String>();


        // Example: 8000 chars become chunks of 3800, 3800 and 400. An empty string gives an empty
        // list.
        for(int i = 0; i < longMessage.length(); i = i + SPLIT_STRING_LENGTH){
            if(i + SPLIT_STRING_LENGTH < longMessage.length()){
                splitStrings.add(longMessage.substring(i, i + SPLIT_STRING_LENGTH));
            }
            else{
                splitStrings.add(longMessage.substring(i, longMessage.length()));
            }

        }

        return splitStrings;
    }

}
