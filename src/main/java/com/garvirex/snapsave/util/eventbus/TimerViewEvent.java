/*
 * Event holding one open flag. shouldClose is just its negation, so exactly one of the two getters
 * returns true.
 */
package com.garvirex.snapsave.util.eventbus;

public class TimerViewEvent {

    private boolean mOpen;

    public TimerViewEvent(boolean open) {
        mOpen = open;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public boolean shouldClose() {
        return !mOpen;
    }
}
