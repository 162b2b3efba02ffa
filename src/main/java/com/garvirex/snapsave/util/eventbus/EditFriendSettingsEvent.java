package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.Friend;

/**
 * Carries the friend whose settings (delete, block, display name) should be edited.
 */
public class EditFriendSettingsEvent {

    private Friend mFriend;

    public EditFriendSettingsEvent(Friend friend) {
        mFriend = friend;
    }

    public Friend getFriend() {
        return mFriend;
    }
}
