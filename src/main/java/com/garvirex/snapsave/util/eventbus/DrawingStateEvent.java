package com.garvirex.snapsave.util.eventbus;

/**
 * Says whether drawing on the snap preview was turned on or off.
 */
public class DrawingStateEvent {

    private boolean mEnabled;

    public DrawingStateEvent(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
