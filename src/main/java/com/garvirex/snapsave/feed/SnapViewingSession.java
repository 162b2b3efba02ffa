/*
 * Holds the data for one viewing of a snap: the sender, the snap id, and start and stop times
 * supplied by the caller. The times are stored exactly as given and are read back through the
 * getters.
 */
package com.garvirex.snapsave.feed;

/**
 * Session class used to create, view, and store viewing session data.
 */
public class SnapViewingSession {

    public static final long SAVE_TIME = 5000;
    public static final long INITIAL_BUFFER = 2500;

    private long mStartedViewingTime;
    private long mStoppedViewingTime;

    private String mSender = "";
    private String mSnapId = "";

    /**
     * Delegates to the three-argument constructor, so the start time goes through startedViewingAt
     * before the stop time is set.
     */
    public SnapViewingSession(String sender, String snapId, long startTime, long stopTime) {
        this(sender, snapId, startTime);
        mStoppedViewingTime = stopTime;
    }

    /**
     * The stop time is left at the long default of 0 until stoppedViewingAt is called.
     */
    public SnapViewingSession(String sender, String snapId, long startTime) {
        mSender = sender;
        mSnapId = snapId;
        startedViewingAt(startTime);
    }

    public void startedViewingAt(long time) {
        mStartedViewingTime = time;
    }

    public void stoppedViewingAt(long time) {
        mStoppedViewingTime = time;
    }

    public long getStartTime() {
        return mStartedViewingTime;
    }

    public long getStopTime() {
        return mStoppedViewingTime;
    }

    public String getSender() {
        return mSender;
    }

    public String getSnapId() {
        return mSnapId;
    }
}
