package com.garvirex.snapsave.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * What the running platform and device allow, read once from Build, and calls that fall back on
 * older platforms.
 */
public class ApiHelper {

    /** Before Ice Cream Sandwich (API 14): no TextureView, no hardware layers, older icons. */
    public static final boolean PRE_ICS =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /** ListView.setFastScrollAlwaysVisible needs Honeycomb (API 11). */
    public static final boolean SUPPORTS_ALWAYS_FASTSCROLL =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /** Camera.open(int) needs Gingerbread (API 9). */
    public static final boolean ALLOWS_ACCESS_TO_MULTIPLE_CAMERAS =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    /** Camera.getCameraInfo needs Gingerbread (API 9). */
    public static final boolean ALLOWS_ACCESS_TO_CAMERAS_ORIENTATION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    /** The camera preview uses a TextureView from Jelly Bean (API 16) on, a SurfaceView before. */
    public static final boolean SHOULD_USE_SURFACEVIEWS =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean IS_NEXUS_4 = "Nexus 4".equals(Build.MODEL);

    /**
     * Nexus devices on Android 4.2.2 need a wider camera surface to show an undistorted preview.
     */
    public static boolean NEEDS_FUCKED_UP_NEXUS_422_SETTINGS() {
        return Build.MODEL != null && Build.MODEL.startsWith("Nexus")
                && "4.2.2".equals(Build.VERSION.RELEASE);
    }

    /**
     * View.setAlpha needs Honeycomb; before that a zero-length alpha animation that stays applied
     * gives the same look.
     */
    public static void safeSetAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    /**
     * Saves in the background with apply() where it exists (API 9), otherwise with commit().
     */
    public static void safeSharedPreferencesSave(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
