package com.garvirex.snapsave.model;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.model.server.ServerStatus;
import com.garvirex.snapsave.util.SnapComparator;
import com.google.gson.annotations.SerializedName;

/**
 * One item of the feed: a received or sent snap, or a friend request. Snaps are equal when their
 * ids are, and sort newest first. Media type 0 is an image, 1 a video, 2 a muted video.
 */
public abstract class Snap implements Comparable<Snap> {

    /**
     * Where a snap stands as the app shows it. Received snaps go from unviewed (and unloaded,
     * loading or loaded) to viewed; sent snaps from sending to sent, delivered, opened or
     * screenshotted, or to failed.
     */
    public enum ClientSnapStatus {
        SENDING,
        SENT,
        DELIVERED,
        PENDING,
        SENT_AND_OPENED,
        SENT_AND_SCREENSHOTTED,
        FAILED,
        UNVIEWED_AND_LOAD_STATE_TBD,
        UNVIEWED_AND_UNLOADED,
        LOADING,
        UNVIEWED_AND_LOADED,
        RECEIVED_AND_VIEWED,
        FRIEND_REQUEST
    }

    private static final SnapComparator sComparator = new SnapComparator();

    @SerializedName("id")
    protected String mId;
    @SerializedName("timestamp")
    protected long mTimestamp;
    @SerializedName("media_type")
    protected int mMediaType;
    @SerializedName("status")
    protected ClientSnapStatus mClientSnapStatus;

    public Snap(String id, long timestamp, int mediaType, ClientSnapStatus status) {
        mId = id;
        mTimestamp = timestamp;
        mMediaType = mediaType;
        mClientSnapStatus = status;
    }

    /**
     * The feed row's title (parsed as HTML there).
     */
    public abstract String getTitle();

    public String getId() {
        return mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public boolean isVideo() {
        return mMediaType == 1 || mMediaType == 2;
    }

    public ClientSnapStatus getStatus() {
        return mClientSnapStatus;
    }

    public boolean failed() {
        return mClientSnapStatus == ClientSnapStatus.FAILED;
    }

    /**
     * A snap that is busy sending or loading takes no taps.
     */
    public boolean isClickable() {
        return mClientSnapStatus != ClientSnapStatus.SENDING && mClientSnapStatus != ClientSnapStatus.LOADING;
    }

    /**
     * The status as the server counts it: 0 sent, 1 delivered (unviewed), 2 opened (viewed),
     * 3 screenshotted.
     */
    public int getServerStatus() {
        if (mClientSnapStatus == null) {
            return ServerStatus.SENT;
        }
        switch (mClientSnapStatus) {
            case DELIVERED:
            case UNVIEWED_AND_LOAD_STATE_TBD:
            case UNVIEWED_AND_UNLOADED:
            case LOADING:
            case UNVIEWED_AND_LOADED:
                return ServerStatus.DELIVERED;
            case SENT_AND_OPENED:
            case RECEIVED_AND_VIEWED:
                return ServerStatus.VIEWED;
            case SENT_AND_SCREENSHOTTED:
                return ServerStatus.SCREENSHOT;
            default:
                return ServerStatus.SENT;
        }
    }

    public int getIconResource() {
        if (mClientSnapStatus == null) {
            return R.drawable.feed_icon_received_viewed;
        }
        switch (mClientSnapStatus) {
            case FAILED:
                return R.drawable.feed_icon_failed;
            case SENDING:
            case SENT:
            case DELIVERED:
            case PENDING:
                return R.drawable.feed_icon_sent;
            case SENT_AND_OPENED:
                return R.drawable.feed_icon_sent_opened;
            case SENT_AND_SCREENSHOTTED:
                return R.drawable.feed_icon_screenshot;
            case FRIEND_REQUEST:
                return R.drawable.feed_icon_friend_request;
            case RECEIVED_AND_VIEWED:
                return R.drawable.feed_icon_received_viewed;
            default:
                return isVideo() ? R.drawable.aa_feed_icon_unopened_video : R.drawable.feed_icon_unopened_image;
        }
    }

    /**
     * Newest first, as SnapComparator orders.
     */
    @Override
    public int compareTo(Snap other) {
        return sComparator.compare(this, other);
    }

    /**
     * Snaps without an id (a story still posting) only equal themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return mId != null && mId.equals(((Snap) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this) : mId.hashCode();
    }
}
