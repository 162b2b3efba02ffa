package com.garvirex.snapsave.model;

import android.os.Bundle;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.SnapchatServer;
import com.garvirex.snapsave.util.FriendUtils;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.google.gson.annotations.SerializedName;

/**
 * A snap sent to the user. Its media is downloaded (encrypted) from the server, decrypted and kept
 * in the snap image or video cache under the snap's id. Being loaded and being viewed are separate:
 * a viewed snap stays loaded. The viewing timer runs while time is left and the snap is not viewed.
 */
public class ReceivedSnap extends Snap {

    @SerializedName("username")
    protected String mSender;
    @SerializedName("time")
    protected double mDisplayTime;
    @SerializedName("caption_text_display")
    protected String mCaptionText;
    @SerializedName("caption_orientation")
    protected long mCaptionOrientation;
    @SerializedName("caption_position")
    protected double mCaptionPosition;
    @SerializedName("loaded")
    private boolean mIsLoaded;

    /**
     * Seconds left on the viewing timer.
     */
    private transient double mTimeLeft;

    public ReceivedSnap(String id, long timestamp, int mediaType, ClientSnapStatus status, String sender,
                        int displayTime, String captionText, long captionOrientation, double captionPosition) {
        super(id, timestamp, mediaType, status);
        mSender = sender;
        mDisplayTime = displayTime;
        mCaptionText = captionText;
        mCaptionOrientation = captionOrientation;
        mCaptionPosition = captionPosition;
    }

    /**
     * The sender's display name, or the username when the user has none for them.
     */
    @Override
    public String getTitle() {
        return FriendUtils.getDisplayNameFromUsername(mSender, User.getInstanceUnsafe());
    }

    public String getSender() {
        return mSender;
    }

    public String getCaptionText() {
        return mCaptionText;
    }

    /**
     * Seconds the media is shown for.
     */
    public double getCanonicalDisplayTime() {
        return mDisplayTime;
    }

    public boolean hasBeenViewed() {
        return mClientSnapStatus == ClientSnapStatus.RECEIVED_AND_VIEWED;
    }

    /**
     * Opened once viewing has started.
     */
    public boolean hasBeenOpened() {
        return hasBeenViewed() || isTimerRunning();
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isLoading() {
        return mClientSnapStatus == ClientSnapStatus.LOADING;
    }

    public boolean isTimerRunning() {
        return mTimeLeft > 0 && !hasBeenViewed();
    }

    public double getTimeLeft() {
        return mTimeLeft;
    }

    public void setTimeLeft(double timeLeft) {
        mTimeLeft = timeLeft;
    }

    /**
     * Whole seconds left, rounded up: 2.1 s shows "3".
     */
    public String getTimeLeftString() {
        return Integer.toString((int) Math.ceil(mTimeLeft));
    }

    public void markLoading() {
        mClientSnapStatus = ClientSnapStatus.LOADING;
    }

    public void markUnviewedAndLoaded() {
        mIsLoaded = true;
        mClientSnapStatus = ClientSnapStatus.UNVIEWED_AND_LOADED;
    }

    public void markUnviewedAndUnloaded() {
        mIsLoaded = false;
        mTimeLeft = 0;
        mClientSnapStatus = ClientSnapStatus.UNVIEWED_AND_UNLOADED;
    }

    /**
     * Stops the timer; the media stays loaded.
     */
    public void markViewed() {
        mTimeLeft = 0;
        mClientSnapStatus = ClientSnapStatus.RECEIVED_AND_VIEWED;
    }

    /**
     * Downloads the media, decrypts it and caches it under this snap's id. Runs on a background
     * thread. SnapchatServer signs the request with the signed-in user's token, the one given here.
     *
     * @return whether the media is now cached
     */
    public boolean loadImageOrVideo(String username, String authToken) throws ExternalStorageUnavailableException {
        if (username == null || authToken == null || mId == null) {
            return false;
        }
        Bundle params = new Bundle();
        params.putString("username", username);
        params.putString(getMediaRequestIdParam(), mId);
        Bundle result = SnapchatServer.makeRequest(getMediaRequestPath(), params, SnapchatServer.POST,
                User.getContext());
        int statusCode = result.getInt("statusCode");
        byte[] encryptedMedia = result.getByteArray("resultBytes");
        if (statusCode != 200 || encryptedMedia == null) {
            Timber.w("Loading media of %s failed with status %d", mId, statusCode);
            return false;
        }
        byte[] media = new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).decrypt(encryptedMedia);
        if (media == null) {
            Timber.w("Media of %s could not be decrypted", mId);
            return false;
        }
        (isVideo() ? Caches.SNAP_VIDEO_CACHE : Caches.SNAP_IMAGE_CACHE).put(mId, media);
        return true;
    }

    protected String getMediaRequestPath() {
        return "/ph/blob";
    }

    protected String getMediaRequestIdParam() {
        return "id";
    }
}
