package com.garvirex.snapsave.util.eventbus;

/**
 * Carries the username of the friend a double tap chose to reply to.
 */
public class ReplyDoubleTapEvent {

    private String mUsername;

    public ReplyDoubleTapEvent(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }
}
