package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;

/**
 * Uploads the story's media the way UploadMediaTask does (/ph/upload, encrypted "data"), then
 * posts it to the user's story like PostStoryTask. Made either from a freshly captured snap or,
 * to try again, from a failed story whose media is in the media cache under its client id.
 */
public class PostStoryWithMediaTask extends PostStoryTask {

    private static final String TASK_NAME = "PostStoryWithMediaTask";

    /**
     * Null when retrying a failed story.
     */
    private SnapReadyForSendingEvent mSnapReadyForSendingEvent;

    public PostStoryWithMediaTask(Context context, SnapReadyForSendingEvent snapReadyForSendingEvent,
                                  String clientId) {
        super(context, clientId, snapReadyForSendingEvent.getType(),
                snapReadyForSendingEvent.getStringTimerValue(),
                snapReadyForSendingEvent.getCaptionDisplayText(),
                snapReadyForSendingEvent.getVideoUriString());
        mSnapReadyForSendingEvent = snapReadyForSendingEvent;
    }

    public PostStoryWithMediaTask(Context context, Story story) {
        super(context, story.getClientId(), story.getMediaType(), "" + story.getCanonicalDisplayTime(),
                story.getCaptionText(), null);
    }

    /**
     * The story is only posted once the upload has succeeded; a failed upload fails the post.
     */
    @Override
    protected ServerResponse doInBackground(String... nothing) {
        byte[] media = mSnapReadyForSendingEvent != null ? mSnapReadyForSendingEvent.getMediaAsBytes()
                : Caches.MY_MEDIA_CACHE.get(mClientId);
        int responseCode = 0;
        if (media != null) {
            Bundle params = new Bundle();
            params.putString("username", mUser.getUsername());
            params.putString("media_id", mClientId);
            params.putString("type", Integer.toString(mMediaType));
            params.putByteArray("data", media);
            responseCode = SnapchatServer.makeRequest("/ph/upload", params, SnapchatServer.POST, mContext)
                    .getInt("statusCode");
        }
        if (responseCode >= 200 && responseCode < 300) {
            return super.doInBackground(nothing);
        }

        Timber.w("%s: upload of %s failed (%d, media %s)", TASK_NAME, mClientId, responseCode,
                media != null ? "found" : "missing");
        m401Error = responseCode == 401;
        mFailureMessage = mContext != null ? mContext.getString(R.string.problem_connecting) : null;
        return null;
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
