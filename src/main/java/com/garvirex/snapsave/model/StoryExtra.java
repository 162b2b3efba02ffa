/*
 * Holds a story's view and screenshot counts, which Gson maps to view_count and screenshot_count.
 * The story pointer is transient, so Gson neither writes nor reads it and a deserialized instance
 * has it null.
 */
package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

public class StoryExtra {
    @SerializedName("view_count")
    private int mViewCount = 0;
    @SerializedName("screenshot_count")
    private int mScreenshotCount = 0;
    transient private StoryPointer mStoryPointer;

    public StoryExtra() {}
    public StoryExtra(int viewCount, int screenshotCount, StoryPointer pointer) {
        mViewCount = viewCount;
        mScreenshotCount = screenshotCount;
        mStoryPointer = pointer;
    }

    public int getViewCount() {
        return mViewCount;
    }

    public int getScreenshotCount() {
        return mScreenshotCount;
    }

    public StoryPointer getStoryPointer() {
        return mStoryPointer;
    }
}
