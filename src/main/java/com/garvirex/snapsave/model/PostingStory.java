/*
 * Tracks a story being posted by wrapping it in a StoryLogbook whose second and third constructor
 * arguments are null. It records the creation time as the last post attempt. The getters read
 * through the logbook to its current story, so later changes to that story show up in them.
 */
package com.garvirex.snapsave.model;

/**
 * For keeping track of Story properties in a transient way, wrapping a
 * {@link com.garvirex.snapsave.model.StoryLogbook}.
 */

public class PostingStory {
    private StoryLogbook mStoryLogbook;
    private long mTimeOfLastPostAttempt;

    public PostingStory(Story story){
        // A fresh Story is passed to the constructor and then replaced with the given one through
        // setStory.
        mStoryLogbook = new StoryLogbook(new Story(),null,null);
        mStoryLogbook.setStory(story);
        mTimeOfLastPostAttempt = System.currentTimeMillis();
    }

    public PostingStory(String clientId,String captionText,int displaytime,int mediatype){
        mStoryLogbook = new StoryLogbook(new Story(), null, null);
        // Each setter goes through the logbook's getter, so every field lands in the Story object
        // the logbook holds.
        mStoryLogbook.getStory().setClientId(clientId);
        mStoryLogbook.getStory().setCaptionDisplayText(captionText);
        mStoryLogbook.getStory().setCanonicalDisplayTime(displaytime);
        mStoryLogbook.getStory().setMediaType(mediatype);
        mTimeOfLastPostAttempt = System.currentTimeMillis();
    }

    public String getCaption(){
        return mStoryLogbook.getStory().getCaptionText();
    }

    public String getClientId(){
        return mStoryLogbook.getStory().getClientId();
    }

    public int getDisplayTime(){
        // Cast to int because the story's canonical display time has a wider type.
        return (int)mStoryLogbook.getStory().getCanonicalDisplayTime();
    }

    public StoryLogbook getStoryLogbook(){
        return this.mStoryLogbook;
    }

    public Story getStory(){
        return this.mStoryLogbook.getStory();
    }

    public long getTimeOfLastPostAttempt(){
        // set at creation
        return mTimeOfLastPostAttempt;
    }
}
