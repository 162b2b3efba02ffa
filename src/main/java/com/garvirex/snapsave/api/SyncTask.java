package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.FriendActionCompletedEvent;
import com.garvirex.snapsave.util.eventbus.SnapMessageFeedRefreshedEvent;
import com.garvirex.snapsave.util.eventbus.UpdatingUserToDatabasesCompleteEvent;

public class SyncTask extends RequestTask {
    private static final String TASK_NAME = "SyncTask";

    private static final int NUM_SNAPS_TO_CACHE = 12;

    private User mUser;

    private SnapMessageFeedRefreshedEvent mSnapMessageFeedRefreshedEvent = new SnapMessageFeedRefreshedEvent();

    public SyncTask(Context context) {
        super(context);
        Timber.d("synctask initialized!");

        mUser = User.getInstance(context);
    }

    @Override
    protected String getPath() {
        return "/bq/updates";
    }

    @Override
    protected synchronized Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());

        return params;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onSuccessAsync(ServerResponse response) {
    }

    @Override
    protected synchronized void onSuccess(ServerResponse response) {
        if(mUser != null) {
            mUser.sync(response);

            loadSnaps();

            BusProvider.getInstance().post(mSnapMessageFeedRefreshedEvent);
            BusProvider.getInstance().post(new FriendActionCompletedEvent());
            BusProvider.getInstance().post(new UpdatingUserToDatabasesCompleteEvent(true));

            // Save changes in the user object to the database
            mUser.saveToDatabase();
        }
    }

    @Override
    protected void on401Code() {
        mSnapMessageFeedRefreshedEvent.setError(SnapMessageFeedRefreshedEvent.RefreshError.AUTHENTICATION_ERROR);
        BusProvider.getInstance().post(mSnapMessageFeedRefreshedEvent);
    }

    @Override
    protected void onFail(String message) {
        mSnapMessageFeedRefreshedEvent.setError(SnapMessageFeedRefreshedEvent.RefreshError.FAIL_TO_UPDATE);
        BusProvider.getInstance().post(mSnapMessageFeedRefreshedEvent);
        BusProvider.getInstance().post(new UpdatingUserToDatabasesCompleteEvent(false));
    }

    private void loadSnaps() {
        // Counts the snaps which are currently held in the image and video caches
        int numLoaded = Caches.SNAP_IMAGE_CACHE.size() + Caches.SNAP_VIDEO_CACHE.size();

        for (Snap snap : mUser.getSnaps()) {
            if (snap instanceof ReceivedSnap) {
                ReceivedSnap receivedSnap = (ReceivedSnap) snap;
                if (isLoadable(receivedSnap, numLoaded)) {
                    LoadSnapMessageMediaTask task = new LoadSnapMessageMediaTask(receivedSnap, mUser);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    numLoaded++;
                }
            }
        }
    }

    private boolean isLoadable(ReceivedSnap snap, int numLoaded) {
        return !snap.hasBeenViewed() && !snap.isLoading() && !snap.isLoaded() && numLoaded < NUM_SNAPS_TO_CACHE;
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
