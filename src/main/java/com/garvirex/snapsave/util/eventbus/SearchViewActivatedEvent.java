package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Posted when a search view opens.
 */
public class SearchViewActivatedEvent {
}
