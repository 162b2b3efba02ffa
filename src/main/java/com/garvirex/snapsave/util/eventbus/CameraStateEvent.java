package com.garvirex.snapsave.util.eventbus;

/**
 * Asks the camera page to resume (true) or shut down (false) its camera. The field is read
 * directly.
 */
public class CameraStateEvent {

    public final boolean mResume;

    public CameraStateEvent(boolean resume) {
        mResume = resume;
    }
}
