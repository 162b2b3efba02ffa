/*
 * Sends one friend-list action (add, delete, block, unblock or set display name) for a friend name
 * to the server and mirrors it in the local user. onPreExecute shows a progress toast chosen by
 * the action, and getParams sends the username, action and friend. On success, onSuccess applies
 * the same action through FriendUtils, saves the user to the database and posts
 * FriendActionCompletedEvent. The action is compared by equals against the public constants, so
 * the string passed to the constructor must match one of them exactly.
 */
package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerFriend;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AlertDialogUtils;
import com.garvirex.snapsave.util.FriendUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.FriendActionCompletedEvent;

public class FriendActionTask extends RequestTask {

    private static final String TASK_NAME = "FriendActionTask";

    /**
     * These values are also sent verbatim as the "action" parameter.
     */
    public static String ADD_FRIEND = "add";
    public static String DELETE_FRIEND = "delete";
    public static String BLOCK_FRIEND = "block";
    public static String UNBLOCK_FRIEND = "unblock";
    public static String SET_DISPLAY = "display";

    private Context mContext;
    private String mFriends;
    private String mAction;
    private String mDisplayName;
    private User mUser;

    public FriendActionTask(Context context, String friends, String action) {
        super(context);
        mContext = context;
        mFriends = friends;
        mAction = action;
        mUser = User.getInstanceUnsafe();
    }

    public FriendActionTask(Context context, String friends, String action, String display) {
        this(context, friends, action);
        // The display name is set only through this constructor and is read only when the action
        // is SET_DISPLAY.
        mDisplayName = display;
    }

    @Override
    protected void onPreExecute() {
        // If the action matches none of the constants, the toast is shown with this empty text.
        String toastMsg = "";
        if (mAction.equals(ADD_FRIEND)) {
            // Each message is a resource prefix, then the friend name, then an ellipsis character.
            toastMsg = mContext.getString(R.string.friends_toast_adding) + mFriends + "\u2026";
        }
        if (mAction.equals(DELETE_FRIEND)) {
            toastMsg = mContext.getString(R.string.friends_context_deleting)+ mFriends + "\u2026";
        }
        if (mAction.equals(BLOCK_FRIEND)) {
            toastMsg = mContext.getString(R.string.friends_context_blocking) + mFriends + "\u2026";
        }
        if (mAction.equals(UNBLOCK_FRIEND)) {
            toastMsg = mContext.getString(R.string.friends_context_unblocking) + mFriends + "\u2026";
        }
        if (mAction.equals(SET_DISPLAY)) {
            // For SET_DISPLAY, two resource strings surround the friend name, and the new display
            // name follows them.
            toastMsg = mContext.getString(R.string.friends_context_setting_first) + mFriends +
                    mContext.getString(R.string.friends_context_setting_second) + mDisplayName + "\u2026";
        }
        AlertDialogUtils.toastIt(toastMsg, mContext);
    }

    @Override
    protected String getPath() {
        return "/ph/friend";
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        params.putString("action", mAction);
        params.putString("friend", mFriends);
        if (mAction.equals(SET_DISPLAY)) {
            params.putString("display", mDisplayName);
        }
        return params;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        // With a null context the inherited result handling is skipped entirely.
        if (mContext != null) {
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onSuccess(ServerResponse result) {
        if (mAction.equals(ADD_FRIEND)) {
            // For an add, the server returns the resulting friend, and its type decides whether it
            // goes into the friends list or the pending list; any other type adds nothing locally.
            ServerFriend friend = result.object;
            if (friend.type == ServerFriend.FRIEND) {
                FriendUtils.addFriend(friend.name, friend.display, mUser);
            }
            if (friend.type == ServerFriend.PENDING) {
                FriendUtils.addPending(friend.name, friend.display, mUser);
            }
        }

        if (mAction.equals(DELETE_FRIEND)){
            FriendUtils.removeFriend(mFriends, mUser);
        }

        if (mAction.equals(BLOCK_FRIEND)){
            FriendUtils.blockFriend(mFriends, mUser);
        }

        if (mAction.equals(UNBLOCK_FRIEND)) {
            FriendUtils.unblockFriend(mFriends, mUser);
        }

        if (mAction.equals(SET_DISPLAY)){
            FriendUtils.setDisplayName(mFriends, mDisplayName, mUser);
        }

        // The save and the event follow every successful action, so listeners are notified even
        // when no branch above matched.
        mUser.saveToDatabase();

        BusProvider.getInstance().post(new FriendActionCompletedEvent());

        // A message other than "success" is still shown to the user, although the local change has
        // already been applied.
        if (!result.message.equals("success")) {
            AlertDialogUtils.toastIt(result.message, mContext);
        }
    }

    @Override
    protected void onFail(String resultMessage) {
        AlertDialogUtils.toastIt(resultMessage, mContext);
    }

    @Override
    protected String getTaskName() {
        return "FriendActionTask";
    }

}
