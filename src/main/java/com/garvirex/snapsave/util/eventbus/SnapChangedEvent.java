package com.garvirex.snapsave.util.eventbus;

/**
 * Posted when the caption of a snap changed; the flag says whether text was added. The field is
 * read directly.
 */
public class SnapChangedEvent {

    public final boolean mNewTextEntered;

    public SnapChangedEvent(boolean newTextEntered) {
        mNewTextEntered = newTextEntered;
    }
}
