/*
 * Event wrapping one video URI string, set in the constructor and readable through the getter or
 * directly within this package.
 */
package com.garvirex.snapsave.util.eventbus;

public class VideoUriAvailableEvent {

    String mVideoUriString;

    public VideoUriAvailableEvent(String videoUriString) {
        mVideoUriString = videoUriString;
    }

    public String getVideoUriString() {
        return mVideoUriString;
    }
}
