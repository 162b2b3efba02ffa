/*
 * Wraps one StoryGroup given at construction. The field is package-private, so it can be reached
 * without the getter inside this package.
 */
package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.StoryGroup;

public class StoryGroupRemovedEvent {

    StoryGroup mStoryGroup;

    public StoryGroupRemovedEvent(StoryGroup removedStoryGroup) {
        this.mStoryGroup = removedStoryGroup;
    }

    public StoryGroup getStoryGroup() {
        return mStoryGroup;
    }
}
