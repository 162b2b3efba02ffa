package com.garvirex.snapsave.util.eventbus;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Carries a snap just taken: a photo bitmap or the URI of a recorded video. The empty event
 * counts as a photo without a bitmap.
 */
public class SnapCapturedEvent {

    private SnapType mType;
    private Bitmap mPhotoBitmap;
    private Uri mVideoUri;

    public SnapCapturedEvent() {
        mType = SnapType.BITMAP;
    }

    public SnapCapturedEvent(Bitmap photoBitmap) {
        mType = SnapType.BITMAP;
        mPhotoBitmap = photoBitmap;
    }

    public SnapCapturedEvent(Uri videoUri) {
        mType = SnapType.VIDEO;
        mVideoUri = videoUri;
    }

    public SnapType getType() {
        return mType;
    }

    public Bitmap getPhotoBitmap() {
        return mPhotoBitmap;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    /**
     * Frees the photo's pixels; afterwards the event holds no bitmap.
     */
    public void recycle() {
        if (mPhotoBitmap != null && !mPhotoBitmap.isRecycled()) {
            mPhotoBitmap.recycle();
        }
        mPhotoBitmap = null;
    }

    public enum SnapType {
        BITMAP,
        VIDEO
    }
}
