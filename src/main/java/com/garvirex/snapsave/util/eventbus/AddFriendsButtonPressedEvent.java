package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Posted when the add friends button of the send list is pressed.
 */
public class AddFriendsButtonPressedEvent {
}
