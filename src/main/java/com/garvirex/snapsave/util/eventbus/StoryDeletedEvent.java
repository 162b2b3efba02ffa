/*
 * Event pairing a success flag with a StoryLogbook. Both are fixed in the constructor and read
 * through getters, since the class has no setters.
 */
package com.garvirex.snapsave.util.eventbus;

import com.garvirex.snapsave.model.StoryLogbook;

public class StoryDeletedEvent {

    private boolean mSuccess;
    private StoryLogbook mStoryLogbook;

    public StoryDeletedEvent(boolean success, StoryLogbook storyLogbook) {
        mSuccess = success;
        mStoryLogbook = storyLogbook;
    }

    public boolean wasSuccessful() {
        return mSuccess;
    }

    public StoryLogbook getStoryLogbook() {
        return mStoryLogbook;
    }
}
