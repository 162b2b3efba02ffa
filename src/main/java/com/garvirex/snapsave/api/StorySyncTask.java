package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.StorySyncCompletedEvent;
import com.garvirex.snapsave.util.eventbus.StorySyncStartedEvent;

public class StorySyncTask extends RequestTask {
    private static final String TASK_NAME = "StorySyncTask";
    private static StorySyncTask sStorySyncTaskInstance = null;

    private static final String USERNAME_PARAM = "username";

    private User mUser = User.getInstanceUnsafe();

    private StorySyncTask(Context context) {
        super(context);
    }

    public static StorySyncTask getInstance(Context context) {
        if (sStorySyncTaskInstance != null) {
            if (sStorySyncTaskInstance.getStatus() == AsyncTask.Status.RUNNING) {
                if (sStorySyncTaskInstance.isCancelled()) {
                    sStorySyncTaskInstance = new StorySyncTask(context);
                } else {
                    return null;
                }
            } else if (sStorySyncTaskInstance.getStatus() == AsyncTask.Status.PENDING) {
                return sStorySyncTaskInstance;
            } else if (sStorySyncTaskInstance.getStatus() == AsyncTask.Status.FINISHED) {
                sStorySyncTaskInstance = new StorySyncTask(context);
            }
        } else {
            sStorySyncTaskInstance = new StorySyncTask(context);
        }

        return sStorySyncTaskInstance;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BusProvider.getInstance().post(new StorySyncStartedEvent());
    }

    @Override
    protected String getPath() {
        return "/bq/stories";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString(USERNAME_PARAM, mUser.getUsername());

        return params;
    }

    @Override
    protected void onSuccessAsync(ServerResponse response) {

    }

    @Override
    protected void onSuccess(ServerResponse response) {
        mUser.setMyStories(response.my_stories);
        mUser.setFriendStories(response.friend_stories);
        BusProvider.getInstance().post(new StorySyncCompletedEvent(true));
    }

    @Override
    protected void onFail(String message) {
        BusProvider.getInstance().post(new StorySyncCompletedEvent(false));
    }

    @Override
    protected void on401Code() {
        BusProvider.getInstance().post(new StorySyncCompletedEvent(false));
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
