package com.garvirex.snapsave.util.eventbus;

/**
 * Posted with true when the snap button is held to record a video, and with false when it is
 * released.
 */
public class CameraButtonPressedEvent {

    private boolean mPressed;

    public CameraButtonPressedEvent(boolean pressed) {
        mPressed = pressed;
    }

    public boolean isPressed() {
        return mPressed;
    }
}
