/*
 * Holds a story, a story collection and a friend together as one event object. All three are fixed
 * in the constructor, and the class offers only getters.
 */
package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;

public class SnapStoryCompletedViewingEvent {

    private Story mStory;
    private StoryCollection mStoryCollection;
    private Friend mFriend;

    /**
     * No argument is checked, so any of the three may arrive as null.
     */
    public SnapStoryCompletedViewingEvent(Story story, StoryCollection storyCollection, Friend friend) {
        mStory = story;
        mStoryCollection = storyCollection;
        mFriend = friend;
    }

    public Story getStory() {
        return mStory;
    }

    public StoryCollection getStoryCollection() {
        return mStoryCollection;
    }

    public Friend getFriend() {
        return mFriend;
    }
}
