/*
 * Event carrying a single success flag, fixed at construction and read through wasSuccessful.
 */
package com.garvirex.snapsave.util.eventbus;

public class StorySyncCompletedEvent {

    private boolean mWasSuccessful;

    public StorySyncCompletedEvent(boolean successful) {
        mWasSuccessful = successful;
    }

    public boolean wasSuccessful() {
        return mWasSuccessful;
    }
}
