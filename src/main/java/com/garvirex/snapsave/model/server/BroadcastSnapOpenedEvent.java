/*
 * Builds a BROADCAST_SNAP_OPENED event from a broadcast snap's id, action URL and sender, stored
 * in a string map.
 */
package com.garvirex.snapsave.model.server;

import com.garvirex.snapsave.model.BroadcastSnap;

import java.util.HashMap;

public class BroadcastSnapOpenedEvent {
    private String eventName;
    private Long ts;

    private HashMap<String, String> params = new HashMap<>();

    public BroadcastSnapOpenedEvent(BroadcastSnap snap) {
        eventName = "BROADCAST_SNAP_OPENED";
        params.put("id", snap.getId());
        params.put("url", snap.getActionUrl());
        params.put("sender", snap.getSender());
        // Integer division by 1000 drops the remainder, so 2500 becomes 2.
        ts = snap.getTimestamp() / 1000L;
    }
}
