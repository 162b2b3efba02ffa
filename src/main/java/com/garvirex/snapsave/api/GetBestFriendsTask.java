/*
 * Requests best-friend data for the signed-in user. getParams sends the username and a JSON list
 * of usernames to query. The three result callbacks are empty, so this class leaves local state
 * unchanged whatever the server answers.
 */
package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;

import java.util.ArrayList;
import java.util.List;

public class GetBestFriendsTask extends RequestTask {

    public static final String FRIEND_USERNAMES_PARAM = "friend_usernames";

    private static final String TASK_NAME = "GetBestFriendsTask";
    private static final String USERNAME_PARAM = "username";

    private User mUser;
    public GetBestFriendsTask(Context context) {
        super(context);
        mUser = User.getInstanceUnsafe();

    }

    @Override
    protected String getPath() {
        return "/bq/bests";
    }

    @Override
    protected Bundle getParams() {

        Bundle params = new Bundle();

        params.putString(USERNAME_PARAM, mUser.getUsername());


        // The list holds only the user's own name; Gson turns a list with the single name "u1"
        // into the JSON text ["u1"].
        List<String> friendUsernames = new ArrayList<String>();
        friendUsernames.add(mUser.getUsername());

        Gson gson = new Gson();
        String friendUsernamesJSON = gson.toJson(friendUsernames);
        params.putString(FRIEND_USERNAMES_PARAM, friendUsernamesJSON);
        // Unlike the Timber wrappers, this goes straight to Log and is written in every release
        // mode.
        Log.d("msg6", friendUsernamesJSON.toString());
        return params;
    }

    @Override
    protected void onSuccessAsync(ServerResponse result) {
    }

    @Override
    protected void onSuccess(ServerResponse result) {
    }

    @Override
    protected void onFail(String resultMessage) {
    }

    @Override
    protected String getTaskName() {
        return "GetBestFriendsTask";
    }
}
