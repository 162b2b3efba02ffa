/*
 * Event carrying one Friend, fixed at construction and returned unchanged by getFriend.
 */
package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.Friend;

public class StoryListTappedEvent {

    private Friend mFriend;

    public StoryListTappedEvent(Friend friend) {
        mFriend = friend;
    }

    public Friend getFriend() { return mFriend; }
}
