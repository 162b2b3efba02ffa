/*
 * Event holding one flag, fixed at construction, that tells listeners whether something is being
 * viewed.
 */
package com.garvirex.snapsave.util.eventbus;

public class SnapStoryViewingEvent {

    private boolean mBeingViewed;

    public SnapStoryViewingEvent(boolean beingViewed) {
        mBeingViewed = beingViewed;
    }

    public boolean isBeingViewed() {
        return mBeingViewed;
    }
}
