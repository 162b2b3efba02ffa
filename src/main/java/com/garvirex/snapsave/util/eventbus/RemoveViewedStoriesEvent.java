package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks the friends page to drop stories that were all viewed.
 */
public class RemoveViewedStoriesEvent {
}
