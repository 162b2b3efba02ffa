package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Posted once a drawing has enough strokes to count as a masterpiece.
 */
public class MasterpieceCreatedEvent {
}
