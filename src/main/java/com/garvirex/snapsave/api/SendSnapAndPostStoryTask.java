/*
 * Sends a snap to recipients and posts it to the user's story in a single POST to
 * "/bq/double_post", reusing SendSnapTask's send parameters and its success and failure handling.
 * For video types 1 and 2 the constructor takes the first frame as a thumbnail and replaces the
 * timer with the video length in seconds. Before API 10 it falls back to cached bytes and 10
 * seconds instead. doInBackground parses a 202 reply and records separately whether the snap part
 * and the story part succeeded. onPostExecute then reports the snap outcome through SendSnapTask
 * and the story outcome through PostStoryTask, posting a StoryPostedEvent either way when a user
 * exists.
 */
package com.garvirex.snapsave.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.SnapMediaUtils;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostedEvent;

import java.util.List;

import lombok.SneakyThrows;

public class SendSnapAndPostStoryTask extends SendSnapTask {
    //Printable name of the task
    private static final String TASK_NAME = "SendSnapAndPostStoryTask";

    private String mClientId = "";
    private int mMediaType = 0;
    private String mCaption = "";
    /**
     * Set only for video types; it stays null for pictures and when frame extraction throws.
     */
    private byte[] mThumbnailData;

    /**
     * The two parts of the combined reply can succeed independently; doInBackground sets these
     * flags and onPostExecute acts on them.
     */
    private boolean mSnapRequestSuccessful = false;
    private boolean mStoryRequestSuccessful = false;

    //Constructor
    @SneakyThrows
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public SendSnapAndPostStoryTask(Context context, String id, SnapReadyForSendingEvent snapReadyForSendingEvent) {
        // The timer value passed to the parent becomes mTime, which the video branch below may
        // overwrite.
        super(context, id, snapReadyForSendingEvent.getRecipients(), snapReadyForSendingEvent.getStringTimerValue(),
                snapReadyForSendingEvent.getVideoCaptionParameters());
        mClientId = id;
        mMediaType = snapReadyForSendingEvent.getType();
        mCaption = snapReadyForSendingEvent.getCaptionText();

        //Video media types
        if (mMediaType == 1 || mMediaType == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                Bitmap thumbnail;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(mContext, Uri.parse(snapReadyForSendingEvent.getVideoUriString()));
                    thumbnail = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                    // The frame is encoded to bytes before the bitmap is recycled on the next
                    // line.
                    mThumbnailData = SnapMediaUtils.bitmapToByteArray(thumbnail, 10);
                    thumbnail.recycle();

                    // Obtain duration of the video from MediaMetadataRetriever and add it to params
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration comes in milliseconds and is converted to seconds, e.g. "4500"
                    // becomes 4.5 and then "4.5".
                    mTime = "" + Double.parseDouble(duration) / 1000;
                } catch (RuntimeException e) {
                    // On error, mTime keeps the timer value and the thumbnail may stay null.
                    e.printStackTrace();
                }finally {
                    retriever.release();
                }
            } else {
                // Without a retriever, the thumbnail bytes come from the media cache under the
                // client id, and the time is fixed at "10.0".
                mThumbnailData = Caches.MY_MEDIA_CACHE.get(mClientId);
                mTime = "" + 10.0;
            }
        }
    }

    @Override
    protected String getPath() {
        return "/bq/double_post";
    }

    @Override
    protected Bundle getParams() {
        //Get params used for uploading file to server.
        Bundle params = super.getParams();

        //Add additional params for if we want to post the snap to our story
        params.putString("client_id", mClientId) ;
        // The type is put as an int, unlike the string-valued parameters.
        params.putInt("type", mMediaType) ;
        params.putString("time", mTime);
        // A null caption becomes empty so that the caption key is always sent.
        if (mCaption == null) {
            mCaption = "";
        }

        params.putString("caption_text_display", mCaption);

        if (mThumbnailData != null) {
            params.putByteArray("thumbnail_data", mThumbnailData);

        }

        return params ;
    }

    @Override
    protected ServerResponse doInBackground(String...nothing) {
        // Stays null unless a 202 reply carries non-empty JSON.
        ServerResponse result = null;

        String path = getPath();
        Bundle params = getParams();

        //Make a request to send the snap and post the story to the server
        Bundle bundle = SnapchatServer.makeRequest(path, params, SnapchatServer.POST, mContext);

        // The request bundle reports the body under "resultData" and the HTTP code under
        // "statusCode".
        String jsonResult = bundle.getString("resultData");
        int responseCode = bundle.getInt("statusCode");

        String log = String.format("result json = %s and result = %s",  jsonResult, bundle.toString());
        // The log text is split into chunks, and each chunk is logged with the task name.
        List<String> actualLogs = Timber.splitString(log);
        for (String ac : actualLogs) {
            Timber.d("%s: %s", getTaskName(), ac);
        }

        // Only 202 is treated as a reply worth parsing for this endpoint.
        if (responseCode == 202) {
            Gson gson = new Gson();
            if(jsonResult != null && !jsonResult.equals("")) {
                result = gson.fromJson(jsonResult, ServerResponse.class);
                if (result.snap_response.success) {
                    Timber.d("sendsnapandpoststorytask snap success");
                    mSnapRequestSuccessful = true;
                } else {
                    Timber.d("sendsnapandpoststorytask snap fail");
                }

                // The story part is checked independently of the snap part.
                if (result.story_response.success) {
                    Timber.d("sendsnapandpoststorytask story success");
                    mStoryRequestSuccessful =true;
                } else {
                    Timber.d("sendsnapandpoststorytask story fail");
                }
            }
        } else if (responseCode == 401) {
            // A 401 only sets the inherited flag; no failure message is built here.
            m401Error = true;
        } else {
            //We've encountered a server error.
            mFailureMessage = mContext.getResources().getString(R.string.problem_connecting);
            // Any other code stores a resource message and reports it through onFailAsync.
            onFailAsync(mFailureMessage);
        }

        return result;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        // RequestTask's onPostExecute is not called here; the outcome is dispatched from the flags
        // instead, using SendSnapTask's handlers to mark the snap and broadcast.
        if (mSnapRequestSuccessful) {
            super.onSuccess(result);
        } else {
            // Every case except snap success lands here, including 401 and non-202 codes.
            super.onFail("Failed send snap task");
        }

        User user = User.getInstanceUnsafe();
        if (user != null) {
            if (mStoryRequestSuccessful) {
                // The story object from the reply is handed to PostStoryTask.
                PostStoryTask.onPostStorySuccess(result.story_response.json.story, user);
                BusProvider.getInstance().post(new StoryPostedEvent());
            } else {
                // mTime is truncated to whole seconds, e.g. "4.5" gives 4.
                PostStoryTask.onPostStoryFailure(mClientId, mCaption, (int)Double.parseDouble(mTime), mMediaType, user);
                // The event is posted on both paths, so listeners refresh whether or not the story
                // post worked.
                BusProvider.getInstance().post(new StoryPostedEvent());
            }
        }



    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }

}
