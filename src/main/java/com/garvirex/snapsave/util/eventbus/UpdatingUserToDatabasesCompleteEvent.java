/*
 * Event with one success flag. The false initializer is always overwritten by the constructor
 * argument.
 */
package com.garvirex.snapsave.util.eventbus;

public class UpdatingUserToDatabasesCompleteEvent {

    private boolean mSuccess = false;

    public UpdatingUserToDatabasesCompleteEvent(boolean success) {
        mSuccess = success;
    }

    public boolean wasSuccessful() {
        return mSuccess;
    }
}
