/*
 * A Gson-mapped record of one user's stories. The JSON keys username, stories and mature_content
 * fill the fields after the empty constructor runs, and the getters expose them.
 */
package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendStoryBook {
    @SerializedName("username")
    private String mUsername;
    @SerializedName("stories")
    private List<FriendStory> mFriendStories;
    @SerializedName("mature_content")
    private boolean mMature;

    public FriendStoryBook(){

    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns the list Gson built, not a copy; it is null when the JSON lacks a stories key.
     */
    public List<FriendStory> getFriendStories() {
        return mFriendStories;
    }

    public boolean isMature() {
        return mMature;
    }
}
