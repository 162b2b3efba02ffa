package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks the friends page to redraw its list.
 */
public class FriendFeedNotifyDatasetChangedEvent {
}
