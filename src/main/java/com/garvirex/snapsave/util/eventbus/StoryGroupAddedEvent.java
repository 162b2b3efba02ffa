/*
 * Wraps one StoryGroup set in the constructor. The field has package access, so this package can
 * also read it directly.
 */
package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.StoryGroup;

public class StoryGroupAddedEvent {

    StoryGroup mStoryGroup;

    public StoryGroupAddedEvent(StoryGroup addedStoryGroup) {
        mStoryGroup = addedStoryGroup;
    }

    public StoryGroup getStoryGroup() {
        return mStoryGroup;
    }
}
