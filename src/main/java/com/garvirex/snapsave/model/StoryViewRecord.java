/*
 * Records a story id, a timestamp and a screenshot count, which Gson maps to id, timestamp and
 * screenshot_count. The no-argument constructor leaves the id null and both numbers zero.
 */
package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

public class StoryViewRecord {
    @SerializedName("id")
    private String mId;
    @SerializedName("timestamp")
    private long mTimestamp;
    @SerializedName("screenshot_count")
    private int mScreenshotCount;

    public StoryViewRecord() { }

    public StoryViewRecord(String storyId, long timestamp, int screenshotCount) {
        mId = storyId;
        mTimestamp = timestamp;
        mScreenshotCount = screenshotCount;
    }

    public String getId() {
        return mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getScreenshotCount() {
        return mScreenshotCount;
    }
}
