package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;

public class ClearFeedTask extends RequestTask {

    private static final String TASK_NAME = "ClearFeedTask";

    private Context mContext;
    private User mUser;

    /**
     * Binds the user instance at construction, so getParams and the feed clearing use that user.
     */
    public ClearFeedTask(Context context) {
        super(context);
        mContext = context;
        mUser = User.getInstanceUnsafe();
    }

    @Override
    protected void onPreExecute() {
        // The local feed is cleared before the request is sent. On a failed request onFail tells
        // the user, and the feed syncs back what the server still holds when it is next shown.
        mUser.clearFeed();
    }

    @Override
    protected String getPath() {
        return "/ph/clear";
    }

    @Override
    protected Bundle getParams() {
        Bundle parameters = new Bundle();
        parameters.putString("username", mUser.getUsername());
        return parameters;
    }

    @Override
    protected void onSuccess(ServerResponse result) {
        String confirmation = mContext.getString(R.string.settings_account_actions_feed_cleared);
        Toast.makeText(mContext, confirmation, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onFail(String resultMessage) {
        Toast.makeText(mContext, resultMessage, Toast.LENGTH_SHORT).show();
        mUser.setSyncOnFeedOpen(true);
    }

    @Override
    protected String getTaskName() {
        return "ClearFeedTask";
    }

}
