/*
 * Runs in the background to store an outgoing snap's media in the caches under its client id and
 * to build a thumbnail for the story thumbnail cache. For pictures (type 0) the raw bytes are
 * decoded to a bitmap, a thumbnail is made with the aspect ratio given to the constructor, and the
 * bytes are cached. For any other type, the first video frame becomes the thumbnail on API 10 and
 * up, and only the video's file path is cached. A missing external storage is logged and
 * swallowed, so the task always returns null.
 */
package com.garvirex.snapsave.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapMediaUtils;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;

import lombok.SneakyThrows;

public class SaveMyMediaTask extends AsyncTask<Void, Void, Void> {
    protected Context mContext;
    private SnapReadyForSendingEvent mSnapReadyForSendingEvent;
    private String mClientId;
    /**
     * Used only for picture thumbnails; video thumbnails use the frame's own ratio.
     */
    private double mBitmapAspectRatio;

    public SaveMyMediaTask(Context con, SnapReadyForSendingEvent snapReadyForSendingEvent, String clientId, double bitmapAspectRatio) {
        this.mContext = con;
        this.mSnapReadyForSendingEvent = snapReadyForSendingEvent;
        this.mClientId = clientId;
        this.mBitmapAspectRatio = bitmapAspectRatio;
    }

    /**
     * SneakyThrows lets checked exceptions other than the one caught below escape without being
     * declared.
     */
    @SneakyThrows
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    @Override
    protected Void doInBackground(Void... nothing) {
        byte[] thumbnailData;

        // Read for every type, though only the picture branch uses the bytes.
        byte[] mediaData = mSnapReadyForSendingEvent.getMediaAsBytes();

        /*
         * Save the media itself
         */
        try {
            thumbnailData = null;
            if (mSnapReadyForSendingEvent.getType() == 0) { //control the thumbnails for pictures
                //Create bitmap from raw camera data.
                Bitmap bitmap = SnapMediaUtils.safeDecodeByteArray(mContext, mediaData);

                //Create thumbnail
                thumbnailData = SnapMediaUtils.resizeAndCreateThumbnail(bitmap, mBitmapAspectRatio);
                // The bitmap is recycled once the thumbnail exists, so it must not be touched
                // after this.
                bitmap.recycle();
                Caches.MY_MEDIA_CACHE.put(mClientId, mediaData);
            } else {
                // MediaMetadataRetriever needs API 10; older devices get no thumbnail but still
                // have the video path cached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(mContext, Uri.parse(mSnapReadyForSendingEvent.getVideoUriString()));
                        // Time 0 with OPTION_CLOSEST picks the first frame.
                        Bitmap bmp = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bmp != null) {
                            // Height over width, e.g. a 1920 by 1080 frame gives about 1.78.
                            double aspectRatio = (double) bmp.getHeight() / (double) bmp.getWidth();
                            thumbnailData = SnapMediaUtils.resizeAndCreateThumbnail(bmp, aspectRatio);
                            bmp.recycle();
                        }
                    } catch (RuntimeException e) {
                        // A failed frame read only logs; the thumbnail stays null and the path is
                        // still cached below.
                        e.printStackTrace();
                    }  finally {
                        // Released in finally so the retriever is freed on both success and error.
                        mediaMetadataRetriever.release();
                    }
                }
                Caches.MY_MEDIA_CACHE.putVideoUri(mClientId, Uri.parse(mSnapReadyForSendingEvent.getVideoUriString()).getPath());
            }

            // Only a thumbnail that was actually built is cached.
            if (thumbnailData != null) {
                Caches.STORY_THUMBNAIL_CACHE.put(mClientId, thumbnailData);
            }
        } catch (ExternalStorageUnavailableException e) {
            Timber.d("External storage not available.");
        }
        return null;
    }
}
