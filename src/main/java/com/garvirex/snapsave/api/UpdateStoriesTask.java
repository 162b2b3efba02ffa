package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.StoryViewRecord;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server which friends' stories the user has viewed or screenshotted since the last
 * time, from the user's story view records. Records the server took are then dropped, unless a
 * newer record for the same story arrived meanwhile.
 */
public class UpdateStoriesTask extends RequestTask {
    private static final String TASK_NAME = "UpdateStoriesTask";

    private User mUser;
    /**
     * Taken on the calling thread, where the records are written.
     */
    private Map<String, StoryViewRecord> mStoryViewRecords;

    public UpdateStoriesTask(Context context) {
        super(context);
        mUser = User.getInstance(context);
        mStoryViewRecords = new HashMap<String, StoryViewRecord>(mUser.getStoryViewRecordsSinceLastServerChange());
    }

    @Override
    protected void onPreExecute() {
        // Nothing to report
        if (mStoryViewRecords.isEmpty()) {
            cancel(true);
        }
    }

    @Override
    protected String getPath() {
        return "/bq/update_stories";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        String friendStories = new Gson().toJson(new ArrayList<StoryViewRecord>(mStoryViewRecords.values()));
        params.putString("friend_stories", friendStories);
        Timber.d("%s: friend_stories = %s", TASK_NAME, friendStories);
        return params;
    }

    @Override
    protected void onSuccess(ServerResponse response) {
        Map<String, StoryViewRecord> records = mUser.getStoryViewRecordsSinceLastServerChange();
        for (Map.Entry<String, StoryViewRecord> sent : mStoryViewRecords.entrySet()) {
            records.remove(sent.getKey(), sent.getValue());
        }
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
