package com.garvirex.snapsave.util.eventbus;

/**
 * Carries the ARGB color picked on the color strip.
 */
public class ColorPickedEvent {

    private int mColor;

    public ColorPickedEvent(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
