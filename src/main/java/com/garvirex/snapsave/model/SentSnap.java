package com.garvirex.snapsave.model;

import com.garvirex.snapsave.util.FriendUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A snap the user sent to one or more recipients ("a, b"). A snap sent from this device keeps the
 * URI of its video (null for pictures and for snaps rebuilt from the server) and, once a send
 * fails, the display time it was sent with, so it can be retried.
 */
public class SentSnap extends Snap {

    @SerializedName("recipients")
    private String mRecipients;
    @SerializedName("video_uri")
    private String mVideoUriString;
    @SerializedName("display_time")
    private String mDisplayTime;
    @SerializedName("last_send_attempt")
    private long mTimeOfLastSendAttempt;

    public SentSnap(String id, long timestamp, int mediaType, ClientSnapStatus status, String recipients,
                    String videoUriString) {
        super(id, timestamp, mediaType, status);
        mRecipients = recipients;
        mVideoUriString = videoUriString;
        mTimeOfLastSendAttempt = System.currentTimeMillis();
    }

    /**
     * The recipients' display names, comma separated.
     */
    @Override
    public String getTitle() {
        if (mRecipients == null) {
            return "";
        }
        User user = User.getInstanceUnsafe();
        StringBuilder title = new StringBuilder();
        for (String recipient : mRecipients.split(",")) {
            if (title.length() > 0) {
                title.append(", ");
            }
            title.append(FriendUtils.getDisplayNameFromUsername(recipient.trim(), user));
        }
        return title.toString();
    }

    /**
     * The recipients' usernames as sent ("a, b").
     */
    public String getRecipients() {
        return mRecipients;
    }

    public String getVideoUriString() {
        return mVideoUriString;
    }

    public boolean isSending() {
        return mClientSnapStatus == ClientSnapStatus.SENDING;
    }

    public long getTimeOfLastSendAttempt() {
        return mTimeOfLastSendAttempt;
    }

    /**
     * Seconds as sent ("5"), or null when the snap never failed here.
     */
    public String getDisplayTime() {
        return mDisplayTime;
    }

    public void markSent() {
        mClientSnapStatus = ClientSnapStatus.SENT;
    }

    public void markFailed(String displayTime) {
        mDisplayTime = displayTime;
        mClientSnapStatus = ClientSnapStatus.FAILED;
    }
}
