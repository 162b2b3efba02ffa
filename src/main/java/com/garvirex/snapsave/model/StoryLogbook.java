/*
 * Bundles a story with its notes and extras, which Gson maps under story, story_notes and
 * story_extras. getTimestamp reads the story's own timestamp, so it needs the story set through
 * the constructor, setStory or deserialization.
 */
package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoryLogbook {
    @SerializedName("story")
    private Story mStory;
    @SerializedName("story_notes")
    private List<StoryNote> mNotes;
    @SerializedName("story_extras")
    private StoryExtra mStoryExtra;

    public StoryLogbook() { }

    public StoryLogbook(Story story, List<StoryNote> notes, StoryExtra storyExtra) {
        mStory = story;
        mNotes = notes;
        mStoryExtra = storyExtra;
    }

    public void setStory(Story story) {
        mStory = story;
    }

    public Story getStory() {
        return mStory;
    }

    public List<StoryNote> getStoryNotes() {
        return mNotes;
    }

    public StoryExtra getStoryExtra() {
        return mStoryExtra;
    }

    public long getTimestamp() {
        return mStory.getTimestamp();
    }
}
