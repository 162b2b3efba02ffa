package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Its type alone says a saved preview state is available.
 */
public class SnapPreviewBundleAvialableEvent {
}
