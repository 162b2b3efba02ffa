package com.garvirex.snapsave.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A friend's profile as /bq/bests answers it: their score and their best friends. Profiles fetched
 * so far are kept by username in sUsernamesToProfileInfo; no entry means none was fetched yet.
 */
public class FriendProfileInfo {

    public static final Map<String, FriendProfileInfo> sUsernamesToProfileInfo =
            new ConcurrentHashMap<String, FriendProfileInfo>();

    @SerializedName("score")
    private int mScore;
    @SerializedName("best_friends")
    private ArrayList<String> mBestFriends = new ArrayList<String>();

    public FriendProfileInfo(int score, ArrayList<String> bestFriends) {
        mScore = score;
        mBestFriends = bestFriends;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * Never null: a profile read without the list has none.
     */
    public ArrayList<String> getBestFriends() {
        return mBestFriends == null ? new ArrayList<String>() : mBestFriends;
    }
}
