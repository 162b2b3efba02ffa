package com.garvirex.snapsave.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.CaptionParameters;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.SnapUtils;

/**
 * Sends a stored media item to the recipients and marks the matching SentSnap as sent or failed.
 * Subclasses reuse its params and outcome handlers.
 */
public class SendSnapTask extends RequestTask {

	//Printable Name of task
	private static final String TASK_NAME = "SendSnapTask";

	//Data used in parts of the task
	protected String mMediaId;
	private String mRecipients;
	/**
	 * Protected so a subclass can replace the time, for example with a video's duration, before
	 * params are built.
	 */
	protected String mTime;
	protected Context mContext;
	private User mUser;
	private CaptionParameters mCaptionParameters;

	public SendSnapTask(Context context, String mediaId, String recipients, String time,
			CaptionParameters captionParameters) {
		super(context);
		mContext = context;
		mMediaId = mediaId; 
		mRecipients = recipients;
		mTime = time;
		mUser = User.getInstanceUnsafe();
		
		//Parameters for how to position the caption if the snap is a video
		mCaptionParameters = captionParameters;
	}

	@Override
	protected String getPath() {
		return "/ph/send";
	}

	@Override
	protected Bundle getParams() {
		//Get the parameters we need to send the snap
		Bundle params = new Bundle();
		params.putString("username", mUser.getUsername());
		params.putString("media_id", mMediaId);
		params.putString("recipient", mRecipients);
		params.putString("time", mTime);

		
		// Caption params are only sent when present, with orientation and position sent as
		// strings.
		if (mCaptionParameters != null) {
			params.putString("caption_text", mCaptionParameters.getText());
			params.putString("caption_orientation", ""+mCaptionParameters.getOrientation());
			params.putString("caption_position", ""+mCaptionParameters.getPosition());
		}
		return params;
	}

	@Override
	protected void onSuccess(ServerResponse serverResponse) {
		Timber.d( "Send successful.");
		//Tell the Snap that it was successfully sent.
		SentSnap snap = (SentSnap)SnapUtils.findSnap(mMediaId);
		if (snap != null) {
			snap.markSent();
		}
		
		
		//Send broadcast that we sent out a media file
		Intent intent = new Intent(UploadMediaTask.MEDIA_SENT_ACTION);
		mContext.sendBroadcast(intent);
		
		
	}

	@Override
	protected void onFail(String errorMessage) {
		Timber.d("Failed SendSnapTask!");

		//Mark the snap as failed
		SentSnap snap = (SentSnap)SnapUtils.findSnap(mMediaId);
		if (snap != null) {
			// The snap is marked failed with the time it was sent with.
			snap.markFailed(mTime);
		}
		
		//Broadcast the media sent action
		Intent intent = new Intent(UploadMediaTask.MEDIA_SENT_ACTION);
		mContext.sendBroadcast(intent);

	}
	
	@Override
	protected String getTaskName() {
		return TASK_NAME;
	}
}
