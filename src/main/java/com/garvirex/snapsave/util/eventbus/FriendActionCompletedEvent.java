package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Posted after a friend action or a sync changed the friend lists.
 */
public class FriendActionCompletedEvent {
}
