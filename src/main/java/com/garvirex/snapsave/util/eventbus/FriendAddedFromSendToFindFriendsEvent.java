package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.Friend;

/**
 * Carries a friend just added from the find friends list opened from the send list.
 */
public class FriendAddedFromSendToFindFriendsEvent {

    private Friend mFriend;

    public FriendAddedFromSendToFindFriendsEvent(Friend friend) {
        mFriend = friend;
    }

    public Friend getFriend() {
        return mFriend;
    }
}
