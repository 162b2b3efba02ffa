package com.garvirex.snapsave.util.eventbus;

/**
 * Carries a requested screen orientation, one of the ActivityInfo.SCREEN_ORIENTATION_* values.
 */
public class ChangeOrientationEvent {

    private int mOrientation;

    public ChangeOrientationEvent(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
