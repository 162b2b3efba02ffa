/*
 * Event carrying a single Friend, set once in the constructor. The class has no setter.
 */
package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.Friend;

public class StoryPieLoadedEvent {

    private Friend mFriend;

    public StoryPieLoadedEvent(Friend friend) {
        mFriend = friend;
    }

    public Friend getFriend() {
        return mFriend;
    }
}
