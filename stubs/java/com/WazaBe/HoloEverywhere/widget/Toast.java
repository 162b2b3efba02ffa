// Stand-in for HoloEverywhere's Toast widget (com.WazaBe.HoloEverywhere.widget.Toast), which no
// package registry serves. It hands every call on to the platform's android.widget.Toast.
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;

/**
 * A toast shown through the platform toast.
 */
public class Toast {

    public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    private final android.widget.Toast mToast;

    private Toast(android.widget.Toast toast) {
        mToast = toast;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return new Toast(android.widget.Toast.makeText(context, resId, duration));
    }

    public void show() {
        mToast.show();
    }
}
