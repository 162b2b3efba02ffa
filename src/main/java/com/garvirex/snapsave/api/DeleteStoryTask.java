/*
 * Deletes one story on the server and reports the outcome on the event bus. getParams sends the
 * username and story id. doInBackground makes the POST itself and marks success only for status
 * 204. onPostExecute then calls either onSuccess, which removes the logbook from the user and
 * posts a positive StoryDeletedEvent, or onFail, which posts a negative one.
 */
package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryLogbook;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.StoryDeletedEvent;

import java.util.List;

public class DeleteStoryTask extends RequestTask {

    private static final String TASK_NAME = "DeleteStoryTask";

    private static final String STORY_ID_PARAM = "story_id";

    private Context mContext;
    private User mUser;
    private StoryLogbook mStoryLogbook;
    private Story mStory;

    private boolean mRequestSuccessful;

    public DeleteStoryTask(Context context, StoryLogbook storyLogbook) {
        super(context);
        mContext = context;
        mUser = User.getInstanceUnsafe();
        mStoryLogbook = storyLogbook;
        // The story is read from the logbook once here, so getParams sends the id of the story
        // held at construction.
        mStory = storyLogbook.getStory();
    }

    @Override
    protected String getPath() {
        return "/bq/delete_story";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        String socialStoryId = mStory.getId();
        params.putString(STORY_ID_PARAM, socialStoryId);
        return params;
    }

    @Override
    protected ServerResponse doInBackground(String... args) {
        String url = getPath();
        Bundle params = getParams();
        // This replaces the inherited request handling: the raw result bundle is read directly and
        // no ServerResponse is built, so null is returned and later passed to onSuccess.
        Bundle result = SnapchatServer.makeRequest(url, params, SnapchatServer.POST, mContext); // make request
        String resultJsonData = result.getString("resultData");
        int statusCode = result.getInt("statusCode");

        String logOutput = String.format("result json = %s and result = %s", resultJsonData,
                result.toString());

        // Timber.d logs only in debug mode, and the text is first cut into 3800-character chunks,
        // so a 9000-character dump logs as three lines of 3800, 3800 and 1400.
        List<String> logStrings = Timber.splitString(logOutput);

        for(String logChunk : logStrings){
            Timber.d("%s: %s", this.getTaskName(), logChunk);
        }

        // Any other status, including 200, leaves the flag false and leads to onFail.
        if(statusCode == 204){
            mRequestSuccessful = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        if(mRequestSuccessful){
            onSuccess(result);
        }
        else{
            onFail(null);
        }

    }

    @Override
    protected void onSuccess(ServerResponse result) {
        mUser.deleteStoryLogbook(mStoryLogbook);
        BusProvider.getInstance().post(new StoryDeletedEvent(true, mStoryLogbook));
    }

    @Override
    protected void onFail(String resultMessage) {
        BusProvider.getInstance().post(new StoryDeletedEvent(false, mStoryLogbook));
    }

    @Override
    protected String getTaskName() {
        return "DeleteStoryTask";
    }

}
