/*
 * Marker event that writes a debug log line each time one is created.
 */
package com.garvirex.snapsave.util.eventbus;

import android.util.Log;

public class StorySyncStartedEvent {

    public StorySyncStartedEvent() {
        Log.d("ZWUNK", "StorySyncStartedEvent");
    }
}
