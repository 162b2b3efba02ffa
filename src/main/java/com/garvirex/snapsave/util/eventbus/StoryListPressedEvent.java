/*
 * Event carrying one int position, fixed at construction and read through getPosition.
 */
package com.garvirex.snapsave.util.eventbus;

public class StoryListPressedEvent {

    private int mPosition;

    public StoryListPressedEvent(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
