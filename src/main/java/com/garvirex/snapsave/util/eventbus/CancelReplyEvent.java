package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Its type alone says a reply was cancelled.
 */
public class CancelReplyEvent {
}
