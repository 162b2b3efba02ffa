package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;

/**
 * Gives the server this device's push registration id for the logged in account, so pushes
 * for it reach this device.
 */
public class DeviceSyncTask extends RequestTask {
    private static final String TASK_NAME = "DeviceSyncTask";

    private User mUser;
    private String mRegistrationId;

    public DeviceSyncTask(Context context, String registrationId) {
        super(context);
        mUser = User.getInstance(context);
        mRegistrationId = registrationId;
    }

    @Override
    protected void onPreExecute() {
        // Without an id or an account there is nothing to tie together
        if (mRegistrationId == null || mUser.getUsername() == null) {
            Timber.d("%s skipped: id %s, username %s", TASK_NAME, mRegistrationId, mUser.getUsername());
            cancel(true);
        }
    }

    @Override
    protected String getPath() {
        return "/ph/device";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        params.putString("device_token", mRegistrationId);
        return params;
    }

    @Override
    protected void onSuccess(ServerResponse response) {
        Timber.d("%s: device registered for %s", TASK_NAME, mUser.getUsername());
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
