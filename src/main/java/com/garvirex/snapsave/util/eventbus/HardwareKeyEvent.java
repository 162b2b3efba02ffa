package com.garvirex.snapsave.util.eventbus;

import android.view.KeyEvent;

/**
 * Passes a hardware key press of the home window on to the pages. The fields are read directly.
 */
public class HardwareKeyEvent {

    public final int keyCode;
    public final KeyEvent event;

    public HardwareKeyEvent(int keyCode, KeyEvent event) {
        this.keyCode = keyCode;
        this.event = event;
    }
}
