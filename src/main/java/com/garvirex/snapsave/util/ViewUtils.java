package com.garvirex.snapsave.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Size conversions and layout helpers for views.
 */
public class ViewUtils {

    /**
     * Converts density-independent pixels to pixels; 15 dp at density 2.0 gives 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A window laid out with FLAG_LAYOUT_NO_LIMITS and not fullscreen puts the top of its content
     * under the status bar. This moves the layout down by the status bar height so its content
     * does not shift under the bar. Other windows are left alone.
     */
    public static void addMarginToWindowToAvoidShifting(Window window, View layout, Context context) {
        int flags = window.getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0
                || (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return;
        }
        int statusBarHeight = getStatusBarHeight(context);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin += statusBarHeight;
            layout.setLayoutParams(params);
        } else {
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop() + statusBarHeight,
                    layout.getPaddingRight(), layout.getPaddingBottom());
        }
    }

    private static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
