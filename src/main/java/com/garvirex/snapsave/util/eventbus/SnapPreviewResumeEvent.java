package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks the snap preview to resume its media.
 */
public class SnapPreviewResumeEvent {
}
