/*
 * Callback through which the recorder reports size updates and reached limits.
 */
package com.garvirex.snapsave.camera.cameraview;

public interface VideoEventListener {
    public void onVideoEvent(VideoEvent videoEvent);
}
