package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks an open search view to close, and is posted again by the view that closed.
 */
public class DeactivateSearchViewEvent {
}
