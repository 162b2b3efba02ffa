package com.garvirex.snapsave.util.eventbus;

/**
 * Reports a stroke on the drawing canvas: one being drawn, or one just completed.
 */
public class DrawingEvent {

    private DrawingEventType mType;

    public DrawingEvent(DrawingEventType type) {
        mType = type;
    }

    public DrawingEventType getType() {
        return mType;
    }

    public enum DrawingEventType {
        DRAWING_STROKE,
        COMPLETED_STROKE
    }
}
