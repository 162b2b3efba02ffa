package com.garvirex.snapsave.model;

import android.content.Context;

import com.garvirex.snapsave.model.server.ServerFriend;
import com.garvirex.snapsave.util.FriendSectionizer;
import com.garvirex.snapsave.util.FriendUtils;

/**
 * A row of the friend lists: a friend, a pending or blocked one, someone who added the user, a
 * contact (no username, a phone number), or a typed suggestion. A stub is a second row for the
 * same person (best friend, recent, story update, the user themselves); a stub holding a story
 * logbook is one of the user's own stories. Friends are equal when their usernames are, and sort
 * by the name shown. The User handed in is only read, never kept.
 */
public class Friend implements Comparable<Friend> {

    private String mUsername;
    private String mDisplayName = "";
    private String mPhoneNumber = "";
    private boolean mHasDuplicateDisplayName;
    private boolean mIsBlocked;
    private boolean mIsPending;
    private long mAddedMeTimestamp;
    private int mBestFriendRank = -1;
    private int mRecentRank = -1;
    private boolean mIsStub;
    private boolean mIsSuggestion;
    private boolean mJustAdded;
    private boolean mHasBeenAddedAsFriend;
    private StoryLogbook mStoryLogbook;

    /**
     * For Gson, so the field defaults above apply to what it reads.
     */
    private Friend() {
        this("", "", null);
    }

    public Friend(String username, User user) {
        this(username, "", user);
    }

    public Friend(String username, String displayName, User user) {
        mUsername = username == null ? "" : username;
        setDisplayName(displayName, user);
        mHasBeenAddedAsFriend = user != null && user.getFriends() != null
                && FriendUtils.isFriendsWith(mUsername, user);
    }

    public Friend(ServerFriend serverFriend, User user) {
        this(serverFriend.name, serverFriend.display, user);
        mIsPending = serverFriend.type == ServerFriend.PENDING;
        mIsBlocked = serverFriend.type == ServerFriend.BLOCKED;
        mAddedMeTimestamp = serverFriend.ts;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean hasUsername() {
        return mUsername != null && mUsername.length() > 0;
    }

    /**
     * Never null; "" when there is none.
     */
    public String getDisplayName() {
        return mDisplayName == null ? "" : mDisplayName;
    }

    public boolean hasDisplayName() {
        return getDisplayName().length() > 0;
    }

    public String getDisplayNameSafe() {
        return hasDisplayName() ? mDisplayName : mUsername;
    }

    /**
     * Also notes whether another of the user's friends goes by the same display name.
     */
    public void setDisplayName(String displayName, User user) {
        mDisplayName = displayName == null ? "" : displayName;
        mHasDuplicateDisplayName = false;
        if (user != null && user.getFriends() != null && hasDisplayName()) {
            for (Friend friend : user.getFriends()) {
                if (!friend.getUsername().equals(mUsername)
                        && friend.getDisplayName().equalsIgnoreCase(mDisplayName)) {
                    mHasDuplicateDisplayName = true;
                }
            }
        }
    }

    public boolean hasDuplicateDisplayName() {
        return mHasDuplicateDisplayName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    public boolean isBlocked() {
        return mIsBlocked;
    }

    public void setBlocked(boolean blocked) {
        mIsBlocked = blocked;
    }

    public boolean isPending() {
        return mIsPending;
    }

    public void setPending(boolean pending) {
        mIsPending = pending;
    }

    public long getAddedMeTimestamp() {
        return mAddedMeTimestamp;
    }

    /**
     * Ranks count from 0; -1 means not ranked.
     */
    public int getBestFriendRank() {
        return mBestFriendRank;
    }

    public void setBestFriendRank(int rank) {
        mBestFriendRank = rank;
    }

    public boolean isBest() {
        return mBestFriendRank >= 0;
    }

    public int getRecentFriendRank() {
        return mRecentRank;
    }

    public void setRecentRank(int rank) {
        mRecentRank = rank;
    }

    public boolean isRecent() {
        return mRecentRank >= 0;
    }

    public boolean isStub() {
        return mIsStub;
    }

    public void setAsStub(boolean stub) {
        mIsStub = stub;
    }

    public boolean isSuggestion() {
        return mIsSuggestion;
    }

    public void setFriendAsSuggestion(boolean suggestion) {
        mIsSuggestion = suggestion;
    }

    public void setJustAdded(boolean justAdded) {
        mJustAdded = justAdded;
    }

    public boolean hasBeenAddedAsFriend() {
        return mHasBeenAddedAsFriend;
    }

    public void setHasBeenAddedAsFriend(boolean added) {
        mHasBeenAddedAsFriend = added;
    }

    public StoryLogbook getStoryLogbook() {
        return mStoryLogbook;
    }

    /**
     * Makes this row one of the user's own stories.
     */
    public void setStoryLogbook(StoryLogbook storyLogbook) {
        mStoryLogbook = storyLogbook;
    }

    public boolean isMyStory() {
        return mStoryLogbook != null;
    }

    /**
     * One of the user's stories still waiting for the server.
     */
    public boolean isPosting() {
        User user = User.getInstanceUnsafe();
        Story story = mStoryLogbook == null ? null : mStoryLogbook.getStory();
        return story != null && user != null && story.getClientId() != null
                && user.getPostingStories().containsKey(story.getClientId());
    }

    public boolean isFailed() {
        return mStoryLogbook != null && mStoryLogbook.getStory() != null && mStoryLogbook.getStory().isFailed();
    }

    /**
     * A friend's stub in the story updates of the friends page.
     */
    public boolean isRecentStoryInMyFriendsFragment() {
        User user = User.getInstanceUnsafe();
        return mIsStub && mStoryLogbook == null && !isBest() && !isRecent()
                && (user == null || !mUsername.equals(user.getUsername()));
    }

    public boolean hasStories(User user) {
        StoryCollection storyCollection = user.getFriendStoryCollection(mUsername);
        return storyCollection != null && !storyCollection.getAllStories().isEmpty();
    }

    /**
     * A story row's thumbnail is its story's (client id first); a friend's is theirs.
     */
    public String getKeyForThumbnailCache() {
        Story story = mStoryLogbook == null ? null : mStoryLogbook.getStory();
        if (story != null) {
            return story.getClientId() != null ? story.getClientId() : story.getId();
        }
        return mUsername;
    }

    @Override
    public int compareTo(Friend other) {
        int byName = getDisplayNameSafe().compareToIgnoreCase(other.getDisplayNameSafe());
        return byName != 0 ? byName : mUsername.compareTo(other.mUsername);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Friend && mUsername.equals(((Friend) o).mUsername);
    }

    @Override
    public int hashCode() {
        return mUsername.hashCode();
    }

    /**
     * Sections of the friends page and the send-to list: the user's own row and stories (ME), the
     * user as a friend (DEFAULT), best friends, recents and story updates (stubs), blocked friends,
     * and everyone else under the first letter of their name.
     */
    public static class FriendListSectionizer extends FriendSectionizer<Friend> {

        @Override
        public FriendSection getFriendSectionForItem(Friend friend, int position) {
            User user = User.getInstanceUnsafe();
            boolean isMe = user != null && friend.getUsername().equals(user.getUsername());
            if (friend.isMyStory() || (isMe && friend.isStub())) {
                return FriendSection.ME;
            } else if (isMe) {
                return FriendSection.DEFAULT;
            } else if (friend.isStub()) {
                if (friend.isBest()) {
                    return FriendSection.BEST_FRIENDS;
                }
                return friend.isRecent() ? FriendSection.RECENTS : FriendSection.RECENT_UPDATES;
            } else if (friend.isBlocked()) {
                return FriendSection.BLOCKED;
            }
            return FriendSection.ALPHABETICAL;
        }

        /**
         * "A" for Alice; "#" for a name not starting with a letter.
         */
        @Override
        protected String getSectionTitle(FriendSection section, Friend friend, Context context) {
            if (section == FriendSection.ALPHABETICAL) {
                String name = friend.getDisplayNameSafe();
                char first = name.length() > 0 ? name.charAt(0) : '#';
                return Character.isLetter(first) ? String.valueOf(Character.toUpperCase(first)) : "#";
            }
            return super.getSectionTitle(section, friend, context);
        }
    }
}
