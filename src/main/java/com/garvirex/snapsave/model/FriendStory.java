/*
 * A Gson-mapped entry that pairs a Story with whether it was viewed, and takes its timestamp from
 * the wrapped story.
 */
package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

public class FriendStory{
    @SerializedName("story")
    private Story mStory;
    @SerializedName("viewed")
    private boolean mIsViewed;

    public FriendStory(){

    }
    public Story getStory(){return mStory;}

    public boolean isViewed(){return mIsViewed;}

    /**
     * Throws NullPointerException when the JSON had no story key, since mStory then stays null.
     */
    public long getTimestamp(){return mStory.getTimestamp();}

}
