package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Posted when the page of friends who added me is shown, so their count can be marked as seen.
 */
public class AddFriendsPageVisitedEvent {
}
