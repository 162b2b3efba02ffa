package com.garvirex.snapsave.util.eventbus;

/**
 * Posted when the snap feed was refreshed or a snap's media loaded. The error stays null unless
 * the poster set one.
 */
public class SnapMessageFeedRefreshedEvent {

    private RefreshError mError;

    public void setError(RefreshError error) {
        mError = error;
    }

    public RefreshError getError() {
        return mError;
    }

    public enum RefreshError {
        AUTHENTICATION_ERROR,
        FAIL_TO_UPDATE,
        EXTERNAL_STORAGE_UNAVAILABLE
    }
}
