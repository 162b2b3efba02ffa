/*
 * A received snap that also carries a broadcast action label and a URL. The constructor hands
 * every ordinary snap field to ReceivedSnap and keeps the two extra strings, which the getters
 * return as given.
 */
package com.garvirex.snapsave.model;

import com.garvirex.snapsave.Timber;

public class BroadcastSnap extends ReceivedSnap {

    private String mActionText;
    private String mActionUrl;

    public BroadcastSnap(String fileSignature, long retrievedTimestamp, int mediaType, Snap.ClientSnapStatus status, String sender
            , int displayTime, String captionText, long captionOrientation, double captionPosition, String broadcastActionText,
                         String broadcastUrl) {
        super(fileSignature,retrievedTimestamp, mediaType, status, sender, displayTime, captionText, captionOrientation, captionPosition);
        // Logs through Timber at debug level on every construction, before the broadcast fields
        // are stored.
        Timber.d("Creating broadcastSnap!");
        mActionText = broadcastActionText;
        mActionUrl = broadcastUrl;
    }

    public String getActionText() {
        return mActionText;
    }

    public String getActionUrl() {
        return mActionUrl;
    }
}
