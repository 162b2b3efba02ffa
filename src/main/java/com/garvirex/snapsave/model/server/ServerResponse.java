package com.garvirex.snapsave.model.server;

import com.garvirex.snapsave.api.FindFriendsTask;
import com.garvirex.snapsave.api.PostStoryTask;
import com.garvirex.snapsave.model.FriendProfileInfo;
import com.garvirex.snapsave.model.FriendStoryBook;
import com.garvirex.snapsave.model.StoryLogbook;

import java.util.List;
import java.util.Map;

/**
 * The Gson shape of every JSON answer the server gives. Each request fills only the fields its
 * answer holds; the rest keep Gson's defaults (null, 0, false). The field names are the JSON keys.
 */
public class ServerResponse {
    // Any answer
    public boolean logged;
    public String message;

    // The account (login, register, updates)
    public String username;
    public String auth_token;
    public String email;
    public String mobile;
    public int sent;
    public int received;
    public int snap_p;
    public String story_privacy;
    public String mobile_verification_key;
    public String snapchat_phone_number;
    public long last_updated;
    public boolean can_view_mature_content;
    public long added_friends_timestamp;
    public List<ServerSnap> snaps;
    public List<ServerFriend> friends;
    public List<String> bests;
    public List<String> recents;
    public List<ServerFriend> added_friends;

    // Stories
    public List<StoryLogbook> my_stories;
    public List<FriendStoryBook> friend_stories;
    public PostStoryTask.PostStoryJsonResponse json;
    public SnapOrStoryDoublePostResponse snap_response;
    public SnapOrStoryDoublePostResponse story_response;

    // Friend action and find friends
    public ServerFriend object;
    public List<FindFriendsTask.FoundContact> results;

    // Friend profiles (/bq/bests), by username
    public Map<String, FriendProfileInfo> profiles;
}
