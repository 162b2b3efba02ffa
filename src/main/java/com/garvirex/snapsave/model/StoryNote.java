package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

/**
 * One view of the user's own story: who viewed it, when, and whether they took a screenshot.
 */
public class StoryNote {
    @SerializedName("viewer")
    private String mViewer;
    @SerializedName("screenshotted")
    private boolean mScreenshotted;
    @SerializedName("timestamp")
    private long mTimestamp;

    public String getViewer() {
        return mViewer;
    }

    public boolean wasScreenshot() {
        return mScreenshotted;
    }
}
