/*
 * Uploads one snap's media bytes to the server and, once the request ends, starts sending it to
 * recipients, posting it as a story, both, or neither, depending on two flags. All per-upload data
 * lives in static fields, so only one upload's state exists at a time. The constructor resets that
 * state. Other code then supplies the time, recipients, video URI and follow-up flags through the
 * static setters. onSuccess or onFail reads them when the request finishes.
 */
package com.garvirex.snapsave.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.CaptionParameters;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.FriendFeedNotifyDatasetChangedEvent;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostedEvent;

import java.util.ArrayList;
import java.util.List;

public class UploadMediaTask extends RequestTask {

    private static final String TASK_NAME = "UploadMediaTask";

    public static final String MEDIA_SENT_ACTION = UploadMediaTask.class.getName() + ".MEDIA_SENT_ACTION";

    private static String sClientId = "";
    private static boolean sIsMediaUploading = true;
    private static boolean sWasMediaUploadSuccessful = true;
    private static int sMediaType = 0;
    /**
     * The constructor clears both flags, so their setters must be called after the task is
     * created, or the follow-up work is skipped.
     */
    private static boolean sShouldExecuteSendToTask = false;
    private static boolean sShouldExecutePostStoryTask = false;
    private static String sTime;
    private static String sRecipients;
    private static String sCaption;
    private static CaptionParameters sCaptionParameters;
    private static String sVideoUriString;

    private Context mContext;
    private User mUser;
    private SnapReadyForSendingEvent mReadyForSendingEvent;
    public static List<Snap> sFailedSnaps = new ArrayList<Snap>();

    /**
     * Copies type, client ID and caption from the event into the shared fields and marks an upload
     * in progress. Time and recipients are cleared so values from an earlier upload are not
     * reused.
     */
    public UploadMediaTask(Context context, SnapReadyForSendingEvent snap, String clientId) {
        super(context);
        mContext = context;
        mUser = User.getInstanceUnsafe();
        mReadyForSendingEvent = snap;
        sMediaType = snap.getType();
        sClientId = clientId;
        sCaption = snap.getCaptionDisplayText();
        sCaptionParameters = snap.getVideoCaptionParameters();

        sIsMediaUploading = true;
        sWasMediaUploadSuccessful = false;

        sTime = null;
        sRecipients = null;

        sShouldExecuteSendToTask = false;
        sShouldExecutePostStoryTask = false;
    }

    @Override
    protected String getPath() {
        return "/ph/upload";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        params.putString("media_id", sClientId);
        params.putString("type", Integer.toString(sMediaType));

        // The whole media payload is read into memory and sent as "data", alongside the username,
        // client ID and numeric type.
        byte[] snapMediaData = mReadyForSendingEvent.getMediaAsBytes();
        params.putByteArray("data", snapMediaData);

        return params;
    }

    @Override
    protected void onSuccess(ServerResponse response) {
        sIsMediaUploading = false;
        sWasMediaUploadSuccessful = true;
        // SendSnapTask receives the client ID but no media bytes, so it is started only after the
        // upload has succeeded.
        if (sShouldExecuteSendToTask) {
            SentSnap snap = (SentSnap) SnapUtils.findSnap(sClientId);
            // The broadcast goes out only when the sent snap is found locally, but SendSnapTask is
            // started either way.
            if (snap != null) {
                Intent intent = new Intent(MEDIA_SENT_ACTION);
                mContext.sendBroadcast(intent);
            }
            new SendSnapTask(mContext, sClientId, sRecipients, sTime, sCaptionParameters).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (sShouldExecutePostStoryTask) {

            new PostStoryTask(mContext, sClientId, sMediaType, sTime, sCaption, sVideoUriString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            BusProvider.getInstance().post(new FriendFeedNotifyDatasetChangedEvent());
        }
    }

    public static void setShouldExecuteSendToTask(boolean b) {
        sShouldExecuteSendToTask = b;
    }

    public static void setShouldExecutePostStoryTask(boolean b) {
        sShouldExecutePostStoryTask = b;
    }

    @Override
    protected void onFail(String errorMessage) {
        sIsMediaUploading = false;
        sWasMediaUploadSuccessful = false;
        // The local sent snap is marked failed with the stored time, and the user is saved so the
        // failed state persists.
        if (sShouldExecuteSendToTask) {
            SentSnap snap = (SentSnap) SnapUtils.findSnap(sClientId);
            if (snap != null) {
                snap.markFailed(sTime);
            }
            mUser.saveToDatabase();
        }
        if (sShouldExecutePostStoryTask) {
            // sTime must hold a numeric string here; it is parsed as a double and truncated, so
            // "12.9" becomes 12.
            PostStoryTask.onPostStoryFailure(sClientId, sCaption, (int) Double.parseDouble(sTime), sMediaType, mUser);
            BusProvider.getInstance().post(new StoryPostedEvent());
        }

        // Unlike onSuccess, the failure broadcast is sent unconditionally, even when neither
        // follow-up flag was set.
        Intent intent = new Intent(MEDIA_SENT_ACTION);
        mContext.sendBroadcast(intent);
    }

    public static void setTime(String time) {
        sTime = time;
    }

    public static void setRecipients(String recipients) {
        sRecipients = recipients;
    }

    public static void setVideoUriString(String uri) {
        sVideoUriString = uri;
    }

    public static String getTime() {
        return sTime;
    }

    /**
     * Returns an empty string instead of null when the event had no caption.
     */
    public static String getCaptionDisplayText() {
        return sCaption != null ? sCaption : "";
    }

    public static String getClientId() {
        return sClientId;
    }

    public static int getMediaType() {
        return sMediaType;
    }

    public static boolean isMediaUploading() {
        return sIsMediaUploading;
    }

    public static boolean wasMediaUploadSuccessful() {
        return sWasMediaUploadSuccessful;
    }


    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
