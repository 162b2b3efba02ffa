package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Posted when a received snap starts or stops being viewed.
 */
public class SnapMessageViewingEvent {
}
