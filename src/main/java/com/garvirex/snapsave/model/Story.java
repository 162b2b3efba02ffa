package com.garvirex.snapsave.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.garvirex.snapsave.R;
import com.google.gson.annotations.SerializedName;

/**
 * A story post, read from the server's JSON (id, username, media_id, media_type,
 * caption_text_display, time in seconds, timestamp in ms, mature_content, client_id). The sender,
 * caption, display time and viewed state are the received snap's own, so the story names for them
 * (getUsername, setCaptionDisplayText, setCanonicalDisplayTime, isViewed/setViewed) read and write
 * the same state. A story lasts 24 hours from its timestamp.
 */
public class Story extends ReceivedSnap {

    public static final long STORY_LIFETIME_MS = 24L * 60L * 60L * 1000L;

    @SerializedName("media_id")
    private String mMediaId;
    @SerializedName("client_id")
    private String mClientId;
    @SerializedName("mature_content")
    private boolean mIsMature;
    @SerializedName("viewed_timestamp")
    private long mViewedTimestamp;

    /**
     * Seconds of the stories that play after this one in the viewing chain.
     */
    private transient int mSecondsLeftInChainedStories;

    /**
     * An unviewed, unloaded story made now; Gson fills in the rest.
     */
    public Story() {
        super(null, System.currentTimeMillis(), 0, ClientSnapStatus.UNVIEWED_AND_UNLOADED, null, 0, null, 0, 0);
    }

    public String getUsername() {
        return getSender();
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setCaptionDisplayText(String captionText) {
        mCaptionText = captionText;
    }

    public void setCanonicalDisplayTime(int seconds) {
        mDisplayTime = seconds;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public boolean isViewed() {
        return hasBeenViewed();
    }

    /**
     * Takes the server's viewed flag. Unviewing keeps the loaded state.
     */
    public void setViewed(boolean viewed) {
        if (viewed) {
            super.markViewed();
        } else if (hasBeenViewed()) {
            mClientSnapStatus = isLoaded() ? ClientSnapStatus.UNVIEWED_AND_LOADED : ClientSnapStatus.UNVIEWED_AND_UNLOADED;
        }
    }

    /**
     * Also records when, for the story view report.
     */
    @Override
    public void markViewed() {
        super.markViewed();
        mViewedTimestamp = System.currentTimeMillis();
    }

    public long getViewedTimestamp() {
        return mViewedTimestamp;
    }

    public void markFailed() {
        mClientSnapStatus = ClientSnapStatus.FAILED;
    }

    public boolean isFailed() {
        return failed();
    }

    public void removeFailedStatus() {
        if (failed()) {
            mClientSnapStatus = ClientSnapStatus.UNVIEWED_AND_UNLOADED;
        }
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - mTimestamp >= STORY_LIFETIME_MS;
    }

    public int getSecondsLeftInChainedStories() {
        return mSecondsLeftInChainedStories;
    }

    public void setSecondsLeftInChainedStories(int seconds) {
        mSecondsLeftInChainedStories = seconds;
    }

    /**
     * "5 minutes ago", or the moments-ago text under a minute.
     */
    public String getRelativeTimeSpan(Context context) {
        long now = System.currentTimeMillis();
        String span = DateUtils.getRelativeTimeSpanString(mTimestamp, now, DateUtils.MINUTE_IN_MILLIS).toString();
        if (Math.abs(now - mTimestamp) < DateUtils.MINUTE_IN_MILLIS) {
            span = context.getString(R.string.moments_ago);
        }
        return span;
    }

    @Override
    protected String getMediaRequestPath() {
        return "/bq/story_blob";
    }

    @Override
    protected String getMediaRequestIdParam() {
        return "story_id";
    }
}
