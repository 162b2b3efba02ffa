package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.model.User;

public class UpdateCanViewMatureContentTask extends RequestTask {
    private static final String TASK_NAME = "UpdateCanViewMatureContentTask";
    private User mUser = User.getInstanceUnsafe();
    private boolean mCanViewMatureContent;

    public UpdateCanViewMatureContentTask(Context context, boolean canViewMatureContent) {
        super(context);
        mCanViewMatureContent = canViewMatureContent;
    }

    @Override
    protected String getPath() {
        return "/ph/settings";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        params.putString("action", "updateCanViewMatureContent");
        params.putBoolean("canViewMatureContent", mCanViewMatureContent);
        return params;
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
