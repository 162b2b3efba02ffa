/*
 * Retries sending a snap that failed earlier by posting to "/ph/retry" with the username, media
 * id, media type, recipients, time and the media bytes. The bytes come from the file at the given
 * URI string when there is one, and otherwise from the media cache under the media id. If no bytes
 * are found, getParams sets a flag and cancels the task, so onCancelled drops the snap from the
 * feed. On success the matching snap is marked sent and taken out of UploadMediaTask's failed
 * list. On failure it is marked failed again, and the feed adapter is refreshed after execution.
 */
package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.FeedAdapter;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.SnapMediaUtils;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.cache.Caches;

public class RetrySnapTask extends RequestTask {
    //Printable name of task
    private static final String TASK_NAME = "RetrySnapTask";

    //Data used in parts of the task
    private Context mContext;
    private String mRecipients;
    private String mMediaId;
    private String mTime;
    private String mMediaType;
    private FeedAdapter mAdapter;
    private User mUser;
    private String mSnapUriString;

    /**
     * Set by getParams when no media bytes exist; onCancelled and onFail read it to decide whether
     * the snap is removed from the feed.
     */
    private boolean mRemoveSnapFromFeed = false;

    public RetrySnapTask(Context context, int mediaType, String mediaId, String recipients,
                         String time, FeedAdapter adapter, String snapUriString) {
        super(context);
        mRecipients = recipients;
        mTime = time;
        mMediaId = mediaId;
        // The int type is sent as a decimal string, e.g. 1 becomes "1".
        mMediaType = "" + mediaType;
        mContext = context;
        // The user is read once here; getParams later takes its username.
        mUser = User.getInstanceUnsafe();
        mAdapter = adapter;
        mSnapUriString = snapUriString;
        Timber.d("Initialized the Retry Snap Task!");
    }

    @Override
    protected String getPath() {
        return "/ph/retry";
    }

    @Override
    protected Bundle getParams() {
        //Get params the server needs to retry the snap
        Bundle params = new Bundle();

        params.putString("username",mUser.getUsername() );
        params.putString("media_id", mMediaId);
        params.putString("type", mMediaType);
        byte[] bytes;
        // A URI string takes precedence, and the cache is consulted only when none was passed.
        if (mSnapUriString != null) {
            bytes = SnapMediaUtils.getDataFromFile(mSnapUriString);
        } else {
            bytes = Caches.MY_MEDIA_CACHE.get(mMediaId);
        }

        //If the image isn't saved, remove the snap from the feed.
        if (bytes == null) {
            // The flag must be set before cancelling so that onCancelled knows the snap has to be
            // removed.
            mRemoveSnapFromFeed = true;
            // The bundle is still built and returned, just without "data".
            cancel(true);
        } else {
            params.putByteArray("data", bytes);
        }
        // Recipients and time are added even when the task was cancelled.
        params.putString("recipient", mRecipients);
        params.putString("time", mTime);

        return params;
    }

    @Override
    protected void onPostExecute(ServerResponse serverResponse) {
        super.onPostExecute(serverResponse);

        // Refresh the feed after the base class has handled the response, so the snap's new sent
        // or failed state shows.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSuccess(ServerResponse serverResponse) {
        Timber.d("Successfully Retried Snap!");
        Snap snap = SnapUtils.findSnap(mMediaId);
        if (snap != null) {
            SentSnap sentSnap = (SentSnap)snap;
            sentSnap.markSent();

            //No longer failed, remove from the failed snap list in UploadMediaTask
            UploadMediaTask.sFailedSnaps.remove(snap);
        }
    }

    @Override
    protected void onCancelled() {
        //We have been notified we need to remove this snap from the feed
        if (mRemoveSnapFromFeed) {
            // Only a cancel caused by missing media removes the snap; other cancels leave the feed
            // untouched.
            SnapUtils.removeSnap(mMediaId);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFail(String errorMessage) {
        Timber.d("Failed Snap Retry");
        Snap snap = SnapUtils.findSnap(mMediaId);
        SentSnap sentSnap = (SentSnap)snap;
        if (sentSnap != null) {

            //Mark the snap as failed, keeping its display time
            String displayTime = sentSnap.getDisplayTime();

            // Passing its current display time keeps the shown time unchanged while the state
            // becomes failed.
            sentSnap.markFailed(displayTime);

            Timber.d("Retry failed");

            if (mRemoveSnapFromFeed) {
                SnapUtils.removeSnap(mMediaId);
            }
        }
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }

}
