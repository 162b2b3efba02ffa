/*
 * Downloads the image or video of one received snap and keeps the feed informed through one shared
 * SnapMessageFeedRefreshedEvent, posted when loading starts and again when it ends. The snap is
 * marked loading first and then loaded in doInBackground with the user's username and auth token.
 * Afterwards it is marked loaded or unloaded and, on success, saved to the database.
 */
package com.garvirex.snapsave.api;

import com.garvirex.snapsave.database.table.DbTable;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapMessageFeedRefreshedEvent;

public class LoadSnapMessageMediaTask extends AsyncTask<Void, Void, Void> {

    /**
     * The fully qualified class name is joined to the suffix with no separator, giving
     * com.garvirex.snapsave.api.LoadSnapMessageMediaTaskSNAP_COMPLETED_LOADING_ACTION.
     */
    public static final String SNAP_COMPLETED_LOADING_ACTION = LoadSnapMessageMediaTask.class.getName() + "SNAP_COMPLETED_LOADING_ACTION";

    private ReceivedSnap mSnap;
    private User mUser;

    private boolean mLoadSuccessful = false;
    private boolean mExternalStorageUnavailable = false;

    /**
     * Because one instance is reused, the second post carries the error set in onPostExecute, if
     * there is one.
     */
    private SnapMessageFeedRefreshedEvent mSnapMessageFeedRefreshedEvent = new SnapMessageFeedRefreshedEvent();

    public LoadSnapMessageMediaTask(ReceivedSnap snap, User user) {
        mSnap = snap;
        mUser = user;
    }

    @Override
    protected void onPreExecute() {
        mSnap.markLoading();
        BusProvider.getInstance().post(mSnapMessageFeedRefreshedEvent);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mLoadSuccessful = mSnap.loadImageOrVideo(mUser.getUsername(), mUser.getAuthToken());
        } catch (ExternalStorageUnavailableException e) {
            // mLoadSuccessful stays false here, and onPostExecute checks this flag first, so the
            // storage error takes precedence.
            mExternalStorageUnavailable = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mExternalStorageUnavailable) {
            mSnapMessageFeedRefreshedEvent.setError(SnapMessageFeedRefreshedEvent.RefreshError.EXTERNAL_STORAGE_UNAVAILABLE);
            mSnap.markUnviewedAndUnloaded();
        }
        else if (mLoadSuccessful) {
            mSnap.markUnviewedAndLoaded();

            if (mSnap.isVideo()) {
                // On success the received-snaps table is saved together with the file table that
                // matches the media type: video files for videos, image files otherwise.
                mUser.saveToDatabase(DbTable.DatabaseTable.RECEIVED_SNAPS, DbTable.DatabaseTable.SNAP_VIDEO_FILES);
            }
            else {
                mUser.saveToDatabase(DbTable.DatabaseTable.RECEIVED_SNAPS, DbTable.DatabaseTable.SNAP_IMAGE_FILES);
            }
        }
        else {
            // A plain load failure posts the event with no error set.
            mSnap.markUnviewedAndUnloaded();
        }

        BusProvider.getInstance().post(mSnapMessageFeedRefreshedEvent);
    }

}
