package com.garvirex.snapsave.api;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.PostingStory;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryExtra;
import com.garvirex.snapsave.model.StoryLogbook;
import com.garvirex.snapsave.model.StoryNote;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.StoryPostedEvent;

import java.util.ArrayList;

/**
 * Posts media that is already on the server (uploaded under the client id) to the user's story.
 * The static outcome handlers move the story out of the posting list: into the user's stories on
 * success, into the failed stories on failure. Other tasks that post stories use them too.
 */
public class PostStoryTask extends RequestTask {

    private static final String TASK_NAME = "PostStoryTask";

    protected String mClientId;
    protected int mMediaType;
    /**
     * Seconds, as sent. For a video with a known URI it becomes the video's duration.
     */
    protected String mTime;
    protected String mCaption;
    private String mVideoUriString;
    protected User mUser;

    public PostStoryTask(Context context, String clientId, int mediaType, String time, String caption,
                         String videoUriString) {
        super(context);
        mClientId = clientId;
        mMediaType = mediaType;
        mTime = time;
        mCaption = caption != null ? caption : "";
        mVideoUriString = videoUriString;
        mUser = User.getInstanceUnsafe();
    }

    @Override
    protected String getPath() {
        return "/bq/post_story";
    }

    @Override
    protected Bundle getParams() {
        if ((mMediaType == 1 || mMediaType == 2) && mVideoUriString != null) {
            mTime = getVideoSeconds(mContext, mVideoUriString, mTime);
        }
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        params.putString("media_id", mClientId);
        params.putString("client_id", mClientId);
        params.putString("type", Integer.toString(mMediaType));
        params.putString("time", mTime);
        params.putString("caption_text_display", mCaption);
        params.putString("zipped", "0");
        return params;
    }

    /**
     * A video's length in seconds, which a sent video shows for too: the duration metadata is in
     * milliseconds, so "5300" becomes "5.3". The given time stays when the video can't be read.
     */
    public static String getVideoSeconds(Context context, String videoUriString, String time) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(videoUriString));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return "" + Double.parseDouble(duration) / 1000;
        } catch (RuntimeException e) {
            Timber.w("%s: no duration for %s: %s", TASK_NAME, videoUriString, e.getMessage());
            return time;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onSuccess(ServerResponse response) {
        if (response.json == null || response.json.story == null) {
            onFail(null);
            return;
        }
        onPostStorySuccess(response.json.story, mUser);
        BusProvider.getInstance().post(new StoryPostedEvent());
    }

    @Override
    protected void onFail(String failureMessage) {
        Timber.d("%s failed for %s: %s", TASK_NAME, mClientId, failureMessage);
        onPostStoryFailure(mClientId, mCaption, getWholeSeconds(mTime), mMediaType, mUser);
        BusProvider.getInstance().post(new StoryPostedEvent());
    }

    /**
     * "5.3" gives 5; a missing or unreadable time gives 0.
     */
    protected static int getWholeSeconds(String time) {
        try {
            return (int) Double.parseDouble(time);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The server has the story: it leaves the posting list and heads the user's stories, with no
     * viewers yet.
     */
    public static void onPostStorySuccess(Story story, User user) {
        user.removePostingStory(story.getClientId());
        user.addRecentlyPostedStoryLogbookToMyStories(
                new StoryLogbook(story, new ArrayList<StoryNote>(), new StoryExtra()));
    }

    /**
     * The story leaves the posting list (when it is there) and heads the failed stories, from
     * where a tap posts it again. Callers iterating the posting list must iterate a copy.
     */
    public static void onPostStoryFailure(String clientId, String caption, int displayTime, int mediaType,
                                          User user) {
        PostingStory postingStory = user.removePostingStory(clientId);
        if (postingStory == null) {
            postingStory = new PostingStory(clientId, caption, displayTime, mediaType);
        }
        user.addRecentlyPostedStoryLogbookToFailedStories(postingStory.getStoryLogbook());
    }

    /**
     * Gson shape of the "json" object of a story post's answer.
     */
    public static class PostStoryJsonResponse {
        public Story story;
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
