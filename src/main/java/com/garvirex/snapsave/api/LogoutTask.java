package com.garvirex.snapsave.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.ApiHelper;

/**
 * Ends the session on the server, then on the device whatever the server answered: the user is
 * logged out and the saved account is dropped, so the next start is a logged out one.
 */
public class LogoutTask extends RequestTask {
    private static final String TASK_NAME = "LogoutTask";

    private User mUser;

    /**
     * Keeps the application context, because the calling activity finishes right away.
     */
    public LogoutTask(Context context) {
        super(context.getApplicationContext());
        mUser = User.getInstance(context);
    }

    @Override
    protected String getPath() {
        return "/ph/logout";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        return params;
    }

    /**
     * After the request, since it is signed with the account's auth token.
     */
    @Override
    protected void onPostExecute(ServerResponse result) {
        super.onPostExecute(result);
        Timber.d("%s: logging out %s", TASK_NAME, mUser.getUsername());
        mUser.logout();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean("snapchatUserIsLoggedIn", false);
        editor.remove("currentUser");
        // The next start reads the (now empty) saved user instead of the database
        editor.putBoolean("informationSavedInDatabase", false);
        editor.remove("user");
        ApiHelper.safeSharedPreferencesSave(editor);
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
