/*
 * Carries an event type and the recording file to a listener; getVideoSize reads the file's length
 * on each call, so one event object can report a growing size.
 */
package com.garvirex.snapsave.camera.cameraview;

import java.io.File;

public class VideoEvent {
    public enum Type {
        EVENT_MAX_FILE_SIZE_REACHED,
        EVENT_MAX_DURATION_REACHED,
        EVENT_FILE_SIZE_UPDATED;
    }

    private Type mVideoEventType;
    private File mVideoFile;

    public VideoEvent (Type videoEventType, File videoFile) {
        mVideoEventType = videoEventType;
        mVideoFile = videoFile;
    }

    public Type getEventType() {
        return mVideoEventType;
    }

    public long getVideoSize() {
        return mVideoFile.length();
    }
}
