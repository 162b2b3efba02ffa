package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.Friend;

/**
 * Carries the friend whose profile (score and best friends) should be loaded.
 */
public class GetFriendProfileEvent {

    private Friend mFriend;

    public GetFriendProfileEvent(Friend friend) {
        mFriend = friend;
    }

    public Friend getFriend() {
        return mFriend;
    }
}
