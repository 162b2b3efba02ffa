/*
 * Marker event carrying no data; only its type matters to listeners.
 */
package com.garvirex.snapsave.util.eventbus;

public class UpdateFeedEvent {

    public UpdateFeedEvent() {
        // Do nothing
    }
}
