/*
 * Holds the signed-in account's state in one process-wide instance: profile fields, friend lists,
 * the snap feed and the user's and friends' stories. init creates that instance and fills it
 * either from JSON kept in the default shared preferences (resetUser) or from database tables
 * through AppPreferences and DbTable (loadUserFromDatabase), depending on the
 * "informationSavedInDatabase" flag. login and sync copy a ServerResponse into the fields and
 * rebuild the snaps, friends, bests, recents and added-me lists. Server story books, recently
 * posted stories and database stories are merged into one map of StoryCollection per username,
 * where the user's own stories sit under their own username. save writes the instance to
 * preferences, and saveToDatabase writes it to tables on a background thread.
 */
package com.garvirex.snapsave.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.SettingsActivity;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.PostStoryTask;
import com.garvirex.snapsave.api.StorySyncTask;
import com.garvirex.snapsave.api.SyncTask;
import com.garvirex.snapsave.api.UpdateStoriesTask;
import com.garvirex.snapsave.api.UploadMediaTask;
import com.garvirex.snapsave.database.table.DbTable;
import com.garvirex.snapsave.feed.SnapViewingSession;
import com.garvirex.snapsave.model.server.ServerFriend;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.model.server.ServerSnap;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AppPreferences;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.FriendUtils;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.VersionUpdateExclusionStrategy;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.UpdatingUserToDatabasesEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most state lives in plain ArrayList and HashMap fields with no locking, except mSnaps and
 * mContactsOnSnapchat, which start as synchronized wrappers.
 */
public class User {

    /**
     * Filled from auth_token by both register and sync.
     */
    private String mAuthToken;

    /**
     * Default for the "user" preference and the value saveToDatabase writes there. Gson parses it
     * into a User built by the default constructor, so every field keeps its initializer.
     */
    private static final String EMPTY_USER_JSON = "{}";

    /**
     * Copied from last_updated on each sync.
     */
    private long mLastUpdatedTimestamp;
    private String mUsername;
    private String mDisplayName;
    /**
     * Read only by resetUser, which turns a true value here into mIsLoggedIn = true after parsing.
     */
    private boolean mLogged;
    /**
     * The flag isLoggedIn reports. It is set by register, sync, setLoggedIn and resetUser, and
     * cleared by logout.
     */
    private boolean mIsLoggedIn;
    private String mEmail;
    private String mPhoneNumber = "";
    private int mSnapPrivacySetting;
    private int mStoryPrivacySetting;
    private int mNumSnapsSent;
    private int mNumSnapsReceived;
    /**
     * getNumUnseenFriendRequests counts added-me entries newer than this. sync only ever moves it
     * forward.
     */
    private long mLastSeenAddedMeTimestamp;
    private boolean mHasGivenSnapchatAccessToContacts = false;
    private boolean mSyncOnFeedOpen = false;
    private boolean mNeverShowPostStoryDialog = false;
    private boolean mCanViewMatureContent;
    /**
     * Backs getNotificationId and setNotificationId, and is printed by dbUserToString.
     */
    private String mGcmRegistrationId;
    private String mMobileVerificationKey;
    private String mMobileVerificationSendToNumber;
    private String mNotificationId;

    // Friends related objects
    private List<Friend> mBests = new ArrayList<Friend>();
    private List<Friend> mRecents = new ArrayList<Friend>();
    private List<Friend> mContactsNotOnSnapchat = new ArrayList<Friend>();
    /**
     * setContactsOnSnapchat wraps each new list again, so access through this field stays
     * synchronized on the wrapper.
     */
    private List<Friend> mContactsOnSnapchat = Collections.synchronizedList(new ArrayList<Friend>());
    private List<Friend> mFriends = new ArrayList<Friend>();
    private List<Friend> mFriendsWhoAddedMe = new ArrayList<Friend>();
    private List<Friend> mRequests = new ArrayList<Friend>();

    // Snap Feed
    private List<Snap> mSnaps = Collections.synchronizedList(new ArrayList<Snap>());

    // Viewed and sent snaps
    private List<SentSnap> mSentSnaps = new ArrayList<SentSnap>();
    /**
     * mSentSnaps and mReceivedSnaps hold lists loaded from the database.
     * aggregateSentAndReceivedSnaps merges them into mSnaps. getSentSnaps and getReceivedSnaps do
     * not read these fields; they filter mSnaps instead.
     */
    private List<ReceivedSnap> mReceivedSnaps = new ArrayList<ReceivedSnap>();
    /**
     * Local copies of received snaps, keyed by snap id. setSnaps prefers such a copy over the
     * server's version until the server reports the same status, then drops the entry.
     */
    private Map<String,ReceivedSnap> snapsUpdatedSinceLastServerChange = new HashMap<String, ReceivedSnap>();
    /**
     * Keyed by String. The shown code only exposes it through its getter.
     */
    private Map<String, StoryViewRecord> mStoryViewRecordsSinceLastServerChange = new HashMap<String, StoryViewRecord>();

    private List<StoryGroup> mStoryGroups = new ArrayList<StoryGroup>();
    /**
     * Newest first: recently posted logbooks are inserted at index 0. Kept in step with
     * mMyStoriesForDatabase, which holds the matching Story objects.
     */
    private List<StoryLogbook> mMyStories = new ArrayList<StoryLogbook>();
    /**
     * Newest failure first. Entries are removed by client id when the server later lists that
     * story, or by equals in removeFailedStory.
     */
    private List<StoryLogbook> mFailedStoriesList = new ArrayList<StoryLogbook>();
    /**
     * One collection per username. This includes the user's own username, whose collection
     * addMyStoriesToStoryCollectionCache builds from mMyStories.
     */
    private Map<String, StoryCollection> mFriendStoryCollections = new HashMap<String, StoryCollection>();

    // Completed stories and posting stories
    private List<Story> mMyStoriesForDatabase = new ArrayList<Story>();
    /**
     * Flat list of friends' Story objects, the source for database writes. setFriendStories only
     * appends to it.
     */
    private List<Story> mFriendStoriesForDatabase = new ArrayList<Story>();

    /**
     * Keyed by client id. setMyStories treats an entry whose last post attempt is more than a
     * minute old as failed.
     */
    private Map<String, PostingStory> mPostingStories = new HashMap<String, PostingStory>();

    /**
     * Runs init the first time and returns the shared instance. Once an instance exists, the
     * context argument is ignored.
     */
    public static User getInstance(Context context) {
        if (mInstance == null) {
            init(context);
        }

        return mInstance;
    }

    /*
	 * Do NOT use this method unless it's absolutely required. This will open up
	 * alot of opportunities for bugs to appear.
	 */
    public static User getInstanceUnsafe() {
        // Returns the field as is, which is null until init has run.
        return mInstance;
    }

    public List<StoryLogbook> getMyStories() {
        return mMyStories;
    }
    /**
     * Returns null when the username has no collection.
     */
    public StoryCollection getFriendStoryCollection(String username) {
        return mFriendStoryCollections.get(username);
    }
    /**
     * Drops the username's collection and every Story by that username from the database list. The
     * iterator's remove is needed because deleting through the list during a for-each loop would
     * throw ConcurrentModificationException.
     */
    public void removeFriendsStories(String username) {
        mFriendStoryCollections.remove(username);
        for (Iterator<Story> iterator = mFriendStoriesForDatabase.iterator(); iterator.hasNext(); ) {
            Story story = iterator.next();
            if (story.getUsername().equals(username)) {
                iterator.remove();
            }
        }

    }
    public Collection<StoryCollection> getFriendStoryCollections() {
        return mFriendStoryCollections.values();
    }
    /**
     * The user's own collection is stored marked as seen, so it is not counted. For example, three
     * collections with one unseen give 1.
     */
    public int getNumUnseenStoryCollections() {
        int numUnseenStoryCollections = 0;
        for (Map.Entry<String, StoryCollection> collection : mFriendStoryCollections.entrySet()) {
            if(!collection.getValue().hasUserSeenInFeed()) {
                numUnseenStoryCollections++;
            }
        }
        return numUnseenStoryCollections;
    }
    /**
     * Counts strictly newer entries only. With the last-seen time at 1000 and added-me times 900,
     * 1000 and 1500, the result is 1.
     */
    public int getNumUnseenFriendRequests() {
        int numUnseenFriendRequests = 0;

        for(Friend friend : mFriendsWhoAddedMe) {
            if(friend.getAddedMeTimestamp() > mLastSeenAddedMeTimestamp) {
                numUnseenFriendRequests++;
            }
        }

        return numUnseenFriendRequests;
    }
    public void markAllStoryCollectionsAsSeen() {
        for(Map.Entry<String, StoryCollection>UsernameToStoryCollectionEntry : mFriendStoryCollections.entrySet()) {
            UsernameToStoryCollectionEntry.getValue().setUserHasSeenInFeed(true);
        }
    }
    /**
     * Marks the Story failed when there is one, then puts the logbook at the head of the failed
     * list. mPostingStories is not changed here.
     */
    public void addRecentlyPostedStoryLogbookToFailedStories(StoryLogbook storyLogbook) {
        Story story = storyLogbook.getStory();
        if(story != null) {
            story.markFailed();
        }
        mFailedStoriesList.add(0, storyLogbook);
    }
    /**
     * Inserts at the front of both parallel lists, then rebuilds the own-story collection so the
     * new story shows under the user's username.
     */
    public void addRecentlyPostedStoryLogbookToMyStories(StoryLogbook storyLogbook) {
        mMyStories.add(0, storyLogbook);
        mMyStoriesForDatabase.add(0, storyLogbook.getStory());
        addMyStoriesToStoryCollectionCache();
    }
    /**
     * First removes by equals. If that finds nothing, it falls back to removing every logbook
     * whose story has the same client id, since the caller may hold a different instance of the
     * same story.
     */
    public void deleteStoryLogbook(StoryLogbook storyLogbook) {
        boolean removed = mMyStories.remove(storyLogbook);
        if(!removed) {
            String clientId = storyLogbook.getStory().getClientId();
            for (Iterator<StoryLogbook> iterator = mMyStories.iterator(); iterator.hasNext();) {
                StoryLogbook myStoryLogbook = iterator.next();
                if(myStoryLogbook.getStory().getClientId().equals(clientId)) {
                    iterator.remove();
                }
            }
        }
        addMyStoriesToStoryCollectionCache();
    }
    /**
     * Replaces both own-story lists in server order. Each server story also clears the posting
     * entry and any failed logbooks that share its client id, so a story that has reached the
     * server stops showing as pending or failed.
     */
    public void setMyStories(List<StoryLogbook> serverMyStories) {

        mMyStories.clear();
        mMyStoriesForDatabase.clear();

        for(StoryLogbook serverMyStory : serverMyStories) {
            mMyStories.add(serverMyStory);
            Story serverStory = serverMyStory.getStory();
            removeStoryFromPostingOrFailedStories(serverStory.getClientId());
            mMyStoriesForDatabase.add(serverStory);
        }
        // Posting stories without an answer within a minute are treated as failed
        for(Map.Entry<String, PostingStory> postingStoryEntry : new HashMap<String, PostingStory>(mPostingStories).entrySet()) {
            // The loop runs over a copy of the map, so entries removed from mPostingStories while
            // it runs cannot break the iteration.
            PostingStory postingStory = postingStoryEntry.getValue();
            // For example, a last attempt at t = 10,000 ms counts as failed once the clock passes
            // 70,000 ms.
            if(postingStory.getTimeOfLastPostAttempt() + DateUtils.MINUTE_IN_MILLIS < System.currentTimeMillis()) {
                Story postingStoryStory = postingStory.getStory();
                PostStoryTask.onPostStoryFailure(postingStoryStory.getClientId(), postingStoryStory.getCaptionText(), (int) postingStoryStory.getCanonicalDisplayTime(), postingStoryStory.getMediaType(), this);
            }
        }
    }
    /**
     * Removes the posting entry and every failed logbook with this client id. An id matching
     * neither list changes nothing.
     */
    private void removeStoryFromPostingOrFailedStories(String clientId) {
        mPostingStories.remove(clientId);
        for (Iterator<StoryLogbook> iterator = mFailedStoriesList.iterator(); iterator.hasNext();) {
            StoryLogbook storyLogbook = iterator.next();
            Story failedStory = storyLogbook.getStory();
            if (failedStory.getClientId().equals(clientId)) {
                iterator.remove();
            }
        }
    }
    public List<Story> getMyStoriesForDatabase() {
        return mMyStoriesForDatabase;
    }
    public List<Story> getFriendsStoriesForDatabase() {
        return mFriendStoriesForDatabase;
    }
    /**
     * Sorts the caller's list in place by Story's natural order and skips expired stories. Each
     * kept story is wrapped in a logbook with an empty list and a null third argument, then the
     * own-story collection is rebuilt.
     */
    public void setMyStoriesFromDatabase(List<Story> myStories) {
        mMyStoriesForDatabase.clear();
        mMyStories.clear();
        Collections.sort(myStories);
        for(Story myStory : myStories) {
            if(!myStory.isExpired()) {
                StoryLogbook logbook = new StoryLogbook(myStory, new ArrayList<>(), null);
                mMyStories.add(logbook);
                mMyStoriesForDatabase.add(myStory);
            }
        }
        addMyStoriesToStoryCollectionCache();
    }
    /**
     * Rebuilds the collection map and the flat list from the database. Non-expired stories are
     * grouped by username, and a collection is created the first time a username appears.
     */
    public void setFriendsStoriesFromDatabase(List<Story> friendStories) {
        mFriendStoryCollections.clear();
        mFriendStoriesForDatabase.clear();
        Timber.d("Friend stories are now being populated size is %d", friendStories.size());
        for(Story curStory : friendStories) {
            if(curStory.isExpired()) {
                // skip expired stories
                continue;
            }
            mFriendStoriesForDatabase.add(curStory);
            StoryCollection storyCollection = mFriendStoryCollections.get(curStory.getUsername());
            if(storyCollection == null) {
                storyCollection = new StoryCollection();
                storyCollection.setUsername(curStory.getUsername());
                mFriendStoryCollections.put(curStory.getUsername(), storyCollection);
            }
            Timber.d("Friend stories are now being populated. CurStory from %s", curStory.getUsername());

            storyCollection.addStory(curStory);
        }
        // Each collection is sorted once, after all of its stories have been added.
        for(Map.Entry<String, StoryCollection> storyCollectionEntry : mFriendStoryCollections.entrySet()) {
            storyCollectionEntry.getValue().sortStoryCollection();
        }
    }
    /**
     * Builds a fresh map from the server books. Each collection's seen state is carried over from
     * the old map before the swap, and the user's own collection is added back afterwards because
     * the new map lacks it.
     */
    public void setFriendStories(List<FriendStoryBook> serverFriendStoryBooks) {
        Map<String, StoryCollection> newFriendStoryCollections = new HashMap<String, StoryCollection>();
        // Stories are only appended to mFriendStoriesForDatabase, once each by equals, and never
        // removed here.
        for(FriendStoryBook serverFriendStoryBook: serverFriendStoryBooks) {
            String storyCollectionUsername = serverFriendStoryBook.getUsername();
            StoryCollection currentFriendStoryCollection = mFriendStoryCollections.get(storyCollectionUsername);
            // Stories keep the order the server sent them in.
            List<Story> stories = new ArrayList<Story>();
            for(FriendStory friendStory : serverFriendStoryBook.getFriendStories()) {
                // The viewed flag is copied onto the Story before the Story is stored, so both the
                // collection and the database list see it.
                friendStory.getStory().setViewed(friendStory.isViewed());
                // contains uses Story.equals and scans the whole list for each story.
                if(!mFriendStoriesForDatabase.contains(friendStory.getStory())) {
                    mFriendStoriesForDatabase.add(friendStory.getStory());
                }
                stories.add(friendStory.getStory());
            }
            StoryCollection newStoryCollection = new StoryCollection(stories);
            newStoryCollection.setIsMature(serverFriendStoryBook.isMature());
            Timber.d("herrow mature "+ serverFriendStoryBook.getUsername() + " content mature? " + serverFriendStoryBook.isMature());
            // Must read the collection from the old map, which is still current until the
            // assignment below.
            setSeenInFeedState(newStoryCollection, currentFriendStoryCollection);
            newFriendStoryCollections.put(storyCollectionUsername, newStoryCollection);
        }
        mFriendStoryCollections = newFriendStoryCollections;
        addMyStoriesToStoryCollectionCache();
    }
    /**
     * A username not seen before gives unseen, and so does a first story newer than the old first
     * story. Otherwise the old seen state is kept. For example, an old first timestamp of 500
     * against a new one of 800 gives unseen. Both collections must have a story at index 0.
     */
    private void setSeenInFeedState(StoryCollection newCollection, StoryCollection oldCollection) {
        if(oldCollection == null) {
            newCollection.setUserHasSeenInFeed(false);
        } else if (newCollection.getStory(0).getTimestamp() > oldCollection.getStory(0).getTimestamp()) {
            newCollection.setUserHasSeenInFeed(false);
        } else {
            newCollection.setUserHasSeenInFeed(oldCollection.hasUserSeenInFeed());
        }
    }
    /**
     * Only when mMyStories is non-empty, replaces the entry under mUsername with a collection of
     * the logbooks' stories, marked seen. With no own stories, the map is left unchanged.
     */
    private void addMyStoriesToStoryCollectionCache() {
        if(mMyStories.size() != 0) {
            mFriendStoryCollections.remove(mUsername);
            List<Story> myStories = new ArrayList<Story>(mMyStories.size());
            for (StoryLogbook serverMyStory : mMyStories) {
                myStories.add(serverMyStory.getStory());
            }
            StoryCollection myStoryCollection = new StoryCollection(myStories);
            myStoryCollection.setUserHasSeenInFeed(true);
            mFriendStoryCollections.put(mUsername, myStoryCollection);
        }
    }

    /**
     * Also clears the failed-upload list shared through UploadMediaTask and the pending local snap
     * updates, so the next setSnaps starts from server data alone.
     */
    public void clearFeed() {
        mSnaps.clear();
        UploadMediaTask.sFailedSnaps.clear();
        snapsUpdatedSinceLastServerChange.clear();
    }
    public Map<String, StoryViewRecord> getStoryViewRecordsSinceLastServerChange() {
        return mStoryViewRecordsSinceLastServerChange;
    }

    public void addViewingSession(SnapViewingSession viewingSession) {
    }

    public void scanViewingHistory(Context context) {
    }

    /**
     * The first item is a StoryGroup labeled with the my_story string, followed by
     * getSendToFriends. It needs mContext, which init sets.
     */
    public ArrayList<Object> getSendToItems() {
        ArrayList<Object> sendToItems = new ArrayList<Object>();
        sendToItems.add(new StoryGroup(mContext.getResources().getString(R.string.my_story)));
        sendToItems.addAll(getSendToFriends());
        return sendToItems;
    }
    /**
     * Order is bests, then recents, then unblocked friends in natural order. A friend can appear
     * more than once, as a stub in bests or recents and again as a full Friend. mFriends itself is
     * sorted in place.
     */
    public ArrayList<Friend> getSendToFriends() {
        ArrayList<Friend> sendToFriends = new ArrayList<Friend>();
        sendToFriends.addAll(mBests);
        sendToFriends.addAll(mRecents);
        Collections.sort(mFriends);
        for(Friend friend : mFriends) {
            if (!friend.isBlocked()) {
                sendToFriends.add(friend);
            }
        }
        return sendToFriends;
    }
    /**
     * The user's own stub comes first, then stubs for friends with unviewed stories, then friends
     * with blocked ones last.
     */
    public ArrayList<Friend> getAllMyFriendsFeedItems() {
        ArrayList<Friend> myFriendsFeedItems = new ArrayList<Friend>();

        addCurrentUserToMyFriendsFeed(myFriendsFeedItems);
        addRecentStoryUpdatesToMyFriendsFeed(myFriendsFeedItems);
        addFriendsToMyFriendsFeed(myFriendsFeedItems);

        return myFriendsFeedItems;
    }
    private void addCurrentUserToMyFriendsFeed(ArrayList<Friend> myFriendsFeedItems) {
        Friend currentUserStub = getCurrentUserStub();
        myFriendsFeedItems.add(currentUserStub);
    }
    /**
     * Adds one stub per other username whose collection has unviewed stories. These follow HashMap
     * key order, which is unspecified.
     */
    private void addRecentStoryUpdatesToMyFriendsFeed(ArrayList<Friend> myFriendsFeedItems) {
        for(String username : mFriendStoryCollections.keySet()) {
            if (!username.equals(mUsername)) {
                StoryCollection storyCollection = mFriendStoryCollections.get(username);
                List<Story> stories = storyCollection.getUnviewedStories();
                if(!stories.isEmpty()) {
                    Friend friendWithRecentStoryStub = new Friend(username, FriendUtils.getDisplayNameFromUsername(username, this), null);
                    friendWithRecentStoryStub.setAsStub(true);
                    myFriendsFeedItems.add(friendWithRecentStoryStub);
                }
            }
        }
    }
    /**
     * Sorts mFriends in place and skips the user's own entry. Unblocked friends come first in
     * sorted order, then blocked ones in the same order.
     */
    private void addFriendsToMyFriendsFeed(ArrayList<Friend> myFriendsFeedItems) {
        ArrayList<Friend> blockedFriends = new ArrayList<Friend>();
        Collections.sort(mFriends);
        for(Friend friend : mFriends) {
            if (!friend.getUsername().equals(mUsername)) {
                if(!friend.isBlocked()){
                    myFriendsFeedItems.add(friend);
                } else {
                    blockedFriends.add(friend);
                }
            }
        }
        myFriendsFeedItems.addAll(blockedFriends);
    }
    /**
     * Built fresh on each call from the current username and display name, with a null third
     * argument.
     */
    public Friend getCurrentUserStub() {
        Friend currentUserStub = new Friend(mUsername, mDisplayName, null);
        currentUserStub.setAsStub(true);
        return currentUserStub;
    }
    /**
     * Gives the friends part of the feed alone, without the own stub or story stubs.
     */
    public ArrayList<Friend> getMyFriendsFriends() {
        ArrayList<Friend> myFriendsFriends = new ArrayList<Friend>(mFriends.size());
        addFriendsToMyFriendsFeed(myFriendsFriends);
        return myFriendsFriends;
    }
    public ArrayList<Friend> getMyFriendsRecentStories() {
        Timber.d("Getting my friends stories from user object and size is %d", mFriendStoryCollections.size());
        ArrayList<Friend> myFriendsRecentStories = new ArrayList<Friend>();
        addRecentStoryUpdatesToMyFriendsFeed(myFriendsRecentStories);
        return myFriendsRecentStories;
    }

    public List<SnapViewingSession> getViewingSessions() {
        return new ArrayList<SnapViewingSession>();
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public List<Friend> getBests() {
        return mBests;
    }

    public List<Friend> getContactsNotOnSnapchat() {
        return mContactsNotOnSnapchat;
    }

    public void setContactsNotOnSnapchat(List<Friend> contactsNotOnSnapchat) {
        // Wraps the given list. Later changes should go through the returned wrapper, since direct
        // use of the original list is not synchronized.
        mContactsNotOnSnapchat = Collections.synchronizedList(contactsNotOnSnapchat);
    }

    public List<Friend> getContactsOnSnapchat() {
        return mContactsOnSnapchat;
    }

    public void setContactsOnSnapchat(List<Friend> contactsOnSnapchat) {
        mContactsOnSnapchat = Collections.synchronizedList(contactsOnSnapchat);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public List<Friend> getFriends() {
        return mFriends == null ? null : mFriends;
    }

    /**
     * Rebuilds mFriends from the server. An entry with the user's own name updates the display
     * name, and DELETED entries are skipped. Ranks are indexOf positions, -1 when absent: with
     * bests ["a", "b"], friend "b" gets rank 1. sync reverses recents before this call.
     */
    private void setFriends(
            List<ServerFriend> friends, List<String> bests,
            List<String> recents) {
        mFriends.clear();

        for (ServerFriend f: friends) {
            if (f.name.equals(mUsername)) {
                setDisplayName(f.display);
            }

            if (f.type != ServerFriend.DELETED) {
                Friend friend = new Friend(f, this);
                int bestsRank = bests.indexOf(friend.getUsername());
                friend.setBestFriendRank(bestsRank);
                int recentsRank = recents.indexOf(friend.getUsername());
                friend.setRecentRank(recentsRank);
                mFriends.add(friend);
            }
        }
        setBestsAndRecents();
    }

    /**
     * Replaces the list reference. bests and recents are only rebuilt when setBestsAndRecents next
     * runs.
     */
    public void setFriendArray(ArrayList<Friend> friendList) {
        mFriends = friendList;
    }

    public List<StoryLogbook> getFailedStories() {
        return mFailedStoriesList;
    }
    public int getNumPostingStories() {
        return mPostingStories.size();
    }
    public Map<String, PostingStory> getPostingStories() {
        return mPostingStories;
    }
    /**
     * Keyed by the story's client id, replacing any entry with the same id.
     */
    public void addPostingStory(Story story) {
        mPostingStories.put(story.getClientId(), new PostingStory(story));
    }
    public void addPostingStory(String clientId, String caption, int displayTime, int mediaType) {
        mPostingStories.put(clientId, new PostingStory(clientId, caption, displayTime, mediaType));
    }
    public boolean isFailedStoriesListEmpty() {
        return mFailedStoriesList.isEmpty();
    }
    public boolean isPostingStoriesListEmpty() {
        return mPostingStories.isEmpty();
    }
    /**
     * Clears the failed mark on the Story, if there is one, before removing the logbook by equals.
     */
    public void removeFailedStory(StoryLogbook storyLogbook) {
        Story story = storyLogbook.getStory();
        if(story != null) {
            story.removeFailedStatus();
        }
        mFailedStoriesList.remove(storyLogbook);
    }
    /**
     * Returns the removed entry, or null when no entry has that id.
     */
    public PostingStory removePostingStory(String clientId) {
        return mPostingStories.remove(clientId);
    }
    public String getMobileVerificationSendToNumber() {
        return mMobileVerificationSendToNumber;
    }

    public String getMobileVerificationKey() {
        return mMobileVerificationKey;
    }

    /**
     * Reads mGcmRegistrationId.
     */
    public String getNotificationId() {
        return mGcmRegistrationId;
    }

    public void setNotificationId(String notificationId) {
        mGcmRegistrationId = notificationId;
    }

    public int getNumSnapsReceived() {
        return mNumSnapsReceived;
    }

    /**
     * Counts received snaps in the current feed that have not been viewed. Sent snaps are ignored.
     */
    public int getNumSnapsReceivedAndUnviewed() {
        int total = 0;
        for (Snap s: mSnaps) {
            if (s instanceof ReceivedSnap) {
                if (!((ReceivedSnap) s).hasBeenViewed()) total++;
            }
        }
        return total;
    }

    public int getNumSnapsSent() {
        return mNumSnapsSent;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public int getSnapPrivacySetting() {
        return mSnapPrivacySetting;
    }
    public int getStoryPrivacySetting() {
        return mStoryPrivacySetting;
    }

    public List<Friend> getRecents() {
        return mRecents;
    }

    public long getLastSeenAddedMeTimestamp() {
        return mLastSeenAddedMeTimestamp;
    }

    public void setLastSeenAddedMeTimestamp(long timestamp) {
        mLastSeenAddedMeTimestamp = timestamp;
    }

    public List<Friend> getRequests() {
        return mRequests;
    }

    public List<Friend> getFriendsWhoAddedMe() {
        return mFriendsWhoAddedMe;
    }

    /**
     * Sorts the server list in place, newest ts first, then wraps each entry as a Friend. The
     * previous contents are cleared first.
     */
    private void setFriendsWhoAddedMe(List<ServerFriend> serverFriendsWhoAddedMe) {
        mFriendsWhoAddedMe.clear();
        Collections.sort(serverFriendsWhoAddedMe, new Comparator<ServerFriend>() {
            @Override
            public int compare(ServerFriend lhs, ServerFriend rhs) {
                long difference = rhs.ts - lhs.ts;
                // The long difference is clamped to int range before returning, so a large gap
                // cannot flip sign when cast. For example, rhs.ts 5000 minus lhs.ts 1000 gives
                // 4000, putting rhs first; a difference of 3,000,000,000 returns
                // Integer.MAX_VALUE.
                return difference < Integer.MIN_VALUE? Integer.MIN_VALUE : difference > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) difference;
            }
        });
        for (ServerFriend serverRequest: serverFriendsWhoAddedMe) {
            Friend friend = new Friend(serverRequest, this);
            mFriendsWhoAddedMe.add(friend);
        }
    }

    /**
     * Replaces the list reference with the caller's list.
     */
    public void setFriendsWhoAddedMeArray(List<Friend> friendsWhoAddedMe) {
        mFriendsWhoAddedMe = friendsWhoAddedMe;
    }

    public List<Snap> getSnaps() {
        return mSnaps;
    }

    /**
     * Returns a new list filtered from mSnaps. Changes to it do not affect the feed.
     */
    public List<ReceivedSnap> getReceivedSnaps() {
        List<ReceivedSnap> receivedSnaps = new ArrayList<ReceivedSnap>();
        for (Snap snap : mSnaps) {
            if (snap instanceof ReceivedSnap) {
                receivedSnaps.add((ReceivedSnap) snap);
            }
        }
        return receivedSnaps;
    }

    /**
     * Stores the list that aggregateSentAndReceivedSnaps later merges into mSnaps.
     */
    public void setReceivedSnaps(List<ReceivedSnap> receivedSnaps) {
        mReceivedSnaps = receivedSnaps;
    }

    public List<SentSnap> getSentSnaps() {
        List<SentSnap> sentSnaps = new ArrayList<SentSnap>();
        for (Snap snap : mSnaps) {
            if (snap instanceof SentSnap) {
                sentSnaps.add((SentSnap) snap);
            }
        }
        return sentSnaps;
    }

    public void setSentSnaps(List<SentSnap> sentSnaps) {
        mSentSnaps = sentSnaps;
    }

    /**
     * Rebuilds the feed. Failed uploads come first, then local sent snaps that are still sending
     * or have failed, then the server snaps. Server snaps can be replaced by pending local updates
     * or by already loaded instances, and friend-request snaps are dropped.
     */
    public void setSnaps(List<ServerSnap> serverSnaps) {
        // Sent snaps are not taken from serverSnaps, so they must be collected before mSnaps is
        // cleared or they would vanish.
        List<Snap> snapsCurrentlySending = new ArrayList<Snap>();
        for(Snap snap : mSnaps) {
            if(snap instanceof SentSnap) {
                SentSnap sentSnap = (SentSnap) snap;
                if (sentSnap.isSending() || sentSnap.failed()) {
                    if(sentSnap.isSending()) {
                        // Snaps still sending after a minute are marked as failed
                        long lastAttemptedTime = sentSnap.getTimeOfLastSendAttempt();
                        // A send whose last attempt is more than a minute old is marked failed
                        // with its display time. For example, an attempt at t = 5,000 ms fails
                        // after t = 65,000 ms.
                        if (lastAttemptedTime + DateUtils.MINUTE_IN_MILLIS < System.currentTimeMillis()) {
                            sentSnap.markFailed(sentSnap.getDisplayTime());
                        }
                    }
                    // Sending and failed snaps are carried across the rebuild. This keeps them in
                    // the feed, since they are not taken from serverSnaps. Those in the failed
                    // upload list are added from that list below.
                    if (!UploadMediaTask.sFailedSnaps.contains(sentSnap)) {
                        snapsCurrentlySending.add(sentSnap);
                    }
                }
            }
        }

        // Loaded received snaps are kept so their loaded state survives being replaced by fresh
        // server objects. Matching below uses Snap.equals.
        List<Snap> snapsAlreadyLoaded = new ArrayList<Snap>();
        for(Snap snap : mSnaps) {
            if(snap instanceof ReceivedSnap) {
                ReceivedSnap receivedSnap = (ReceivedSnap) snap;
                if(receivedSnap.isLoaded()) {
                    snapsAlreadyLoaded.add(receivedSnap);
                }
            }
        }


        // Cleared only after both lists above have been read from mSnaps.
        mSnaps.clear();

        mSnaps.addAll(UploadMediaTask.sFailedSnaps);
        mSnaps.addAll(snapsCurrentlySending);

        for (ServerSnap s: serverSnaps) {
            Snap snapFromServer = SnapUtils.createSnapFromServerResponse(s);
            // For example, a local status of 2 against a server status of 1 keeps the local snap.
            // Once the server also reports 2, the entry is dropped and the server snap is used.
            Snap upToDateSnap = snapsUpdatedSinceLastServerChange.get(snapFromServer.getId());
            if(upToDateSnap != null) {
                int upToDateStatus = upToDateSnap.getServerStatus();
                int serverStatus = snapFromServer.getServerStatus();
                if(serverStatus == upToDateStatus) {
                    snapsUpdatedSinceLastServerChange.remove(snapFromServer.getId());
                } else {
                    snapFromServer = upToDateSnap;
                }
            }
            // indexOf matches by Snap.equals, and the loaded instance then replaces the server
            // one.
            int index = snapsAlreadyLoaded.indexOf(snapFromServer);
            if(index != -1) {
                //this snap has already been received and loaded
                snapFromServer = snapsAlreadyLoaded.get(index);
            }

            // Applies after substitution, so a loaded or local snap with this status is dropped as
            // well.
            if (snapFromServer.getStatus() != Snap.ClientSnapStatus.FRIEND_REQUEST) {
                mSnaps.add(snapFromServer);
            }
        }
    }
    public Map<String,ReceivedSnap> getSnapsUpdatedSinceLastServerChange() {
        return snapsUpdatedSinceLastServerChange;
    }

    public String getUsername() {
        return mUsername;
    }

    public void giveSnapchatAccessToContacts(boolean givesPermission) {
        mHasGivenSnapchatAccessToContacts = givesPermission;
    }

    public boolean hasGivenSnapchatAccessToContacts() {
        return mHasGivenSnapchatAccessToContacts;
    }

    public boolean isLoggedIn() {
        Timber.d("Is logged in: " + mIsLoggedIn);
        return mIsLoggedIn;
    }
    /** Signed up and logged in, but no username picked yet. */
    public boolean isLoggedIntoSnapkidz() { return mIsLoggedIn && mUsername == null; }
    /**
     * Application context stored by init. It is null before init runs.
     */
    public static Context getContext() { return mContext; }

    /**
     * A response with no username only runs register, which sets the logged flag, email and token.
     * Otherwise failed snaps are cleared, sync runs, and the preferences are written afterwards so
     * "currentUser" receives the username that sync just stored.
     */
    public void login(ServerResponse svresponse) {
        if (svresponse.username == null) {
            register(svresponse);
        } else {
            removeFailedSnaps();
            sync(svresponse);
            // NotificationReceiver notifies only for this logged-in user; LogoutTask resets both.
            ApiHelper.safeSharedPreferencesSave(PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putBoolean("snapchatUserIsLoggedIn", true).putString("currentUser", mUsername));
        }
    }

    private void register(ServerResponse response) {
        mIsLoggedIn = response.logged;
        mEmail = response.email;
        mAuthToken = response.auth_token;
    }

    /**
     * Clears the shared failed-upload list and removes every failed snap from the feed through the
     * iterator.
     */
    private void removeFailedSnaps() {
        UploadMediaTask.sFailedSnaps.clear();
        if (mSnaps != null) {
            for (Iterator<Snap> iterator = mSnaps.iterator();  iterator.hasNext();) {
                Snap snap = iterator.next();
                if (snap.failed()) {
                    iterator.remove();
                }
            }
        }
    }
    /**
     * Copies the profile fields, then rebuilds snaps, friends with bests and recents, and added-me
     * entries.
     */
    public void sync(ServerResponse svresponse) {
        mIsLoggedIn = svresponse.logged;
        mUsername = svresponse.username;
        mAuthToken = svresponse.auth_token;
        mNumSnapsSent = svresponse.sent;
        mNumSnapsReceived = svresponse.received;
        mEmail = svresponse.email;
        mPhoneNumber = svresponse.mobile;
        mSnapPrivacySetting = svresponse.snap_p;
        if(svresponse.story_privacy == null) {
            // With no privacy value from the server, FRIENDS is used. valueOf below throws
            // IllegalArgumentException for a name that is not a PrivacyOptions constant. The
            // ordinal is what gets stored.
            mStoryPrivacySetting = SettingsActivity.PrivacyOptions.valueOf("FRIENDS").ordinal();
        } else {
            mStoryPrivacySetting = SettingsActivity.PrivacyOptions.valueOf(svresponse.story_privacy).ordinal();
        }
        mMobileVerificationKey = svresponse.mobile_verification_key;
        mMobileVerificationSendToNumber = svresponse.snapchat_phone_number;
        mLastUpdatedTimestamp = svresponse.last_updated;
        mCanViewMatureContent = svresponse.can_view_mature_content;
        // Only moves forward. A stored 2000 with a server value of 1500 stays 2000.
        if (svresponse.added_friends_timestamp > mLastSeenAddedMeTimestamp) {
            mLastSeenAddedMeTimestamp = svresponse.added_friends_timestamp;
        }

        setSnaps(svresponse.snaps);
        // Reverses the server's list in place, so recent ranks count from the end of the original
        // order. For example, ["x", "y", "z"] gives "x" rank 2.
        Collections.reverse(svresponse.recents);
        setFriends(svresponse.friends, svresponse.bests, svresponse.recents);

        setFriendsWhoAddedMe(svresponse.added_friends);
    }

    /**
     * Clears this object's login fields, then replaces the shared instance with a new blank User.
     * Callers still holding the old reference keep the cleared object.
     */
    public void logout() {
        mIsLoggedIn = false;
        mUsername = null;
        mInstance = new User();
    }

    /**
     * Writes the shared instance, which may differ from the object this is called on, through
     * AppPreferences.
     */
    public synchronized void save() {
        AppPreferences pref = new AppPreferences(mContext);
        pref.saveUser(mInstance);
    }
    /**
     * Captures the shared instance at call time and updates only the given tables on a new thread.
     * The method returns before the writes finish.
     */
    public synchronized void saveToDatabase(DbTable.DatabaseTable... tablesToUpdate) {
        final User dbSaveUser = mInstance;
        new Thread(new Runnable() {

            @Override
            public void run() {
                for(DbTable.DatabaseTable table : tablesToUpdate) {
                    table.getTable().safeUpdate(dbSaveUser);
                }
            }
        }).start();
    }
    /**
     * Writes preferences synchronously first. Then, on a new thread, it updates every table before
     * setting the flag and replacing the stored JSON, so the flag is set only after that thread's
     * table writes.
     */
    public synchronized void saveToDatabase() {
        final User dbsaveUser = mInstance;
        save();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Save values to database then clear the user in preferences
                for (DbTable.DatabaseTable table : DbTable.DatabaseTable.values()) {
                    table.getTable().safeUpdate(dbsaveUser);
                }

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

                // Save a baseline json as the value of user in prefs so that the user
                // loaded later is never empty.
                prefsEditor.putBoolean("informationSavedInDatabase", true);
                prefsEditor.putString("user", EMPTY_USER_JSON);

                Timber.d("User object nuked in shared prefs");
                Timber.d("information is now saves in database");
                ApiHelper.safeSharedPreferencesSave(prefsEditor);
            }
        }).start();
    }

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

    /**
     * Falls back to the username when the display name is null or empty.
     */
    public String getDisplayNameSafe() {
        return (mDisplayName == null || mDisplayName.equals("")) ? mUsername : mDisplayName;
    }

    public void setHasGivenSnapchatAccessToContacts(boolean hasGivenSnapchatAccessToContacts) {
        mHasGivenSnapchatAccessToContacts = hasGivenSnapchatAccessToContacts;
    }

    public void setLoggedIn(boolean loggedIn) {
        mIsLoggedIn = loggedIn;
    }

    public void setNumSnapsReceived(int numSnapsReceived) {
        mNumSnapsReceived = numSnapsReceived;
    }

    public void setNumSnapsSent(int numSnapsSent) {
        mNumSnapsSent = numSnapsSent;
    }


    public void setSnapPrivacySetting(int privacySetting) {
        mSnapPrivacySetting = privacySetting;
    }

    public void setStoryPrivacySetting(int privacySetting) {
        mStoryPrivacySetting = privacySetting;
    }

    public void setMobileVerificationKey(String mobileVerificationKey) {
        mMobileVerificationKey = mobileVerificationKey;
    }

    public void setSyncOnFeedOpen(boolean syncOnFeedOpen) {
        mSyncOnFeedOpen = syncOnFeedOpen;
    }
    public void setUsername(String username) {
        mUsername = username;
    }
    public void setNeverShowPostStoryDialog(boolean neverShowPostStoryDialog) {
        this.mNeverShowPostStoryDialog = neverShowPostStoryDialog;
    }
    public boolean shouldNeverShowPostDialog() {
        return mNeverShowPostStoryDialog;
    }

    public boolean syncOnFeedOpen() {
        return mSyncOnFeedOpen;
    }

    @Override
    public String toString() {
        return "User [logged=" + mIsLoggedIn + ", username=" + mUsername + ", serverToken=" + mAuthToken
                 + ", mSnaps=" + mSnaps + ", email=" + mEmail + ", phoneNumber="
                + mPhoneNumber + "]";
    }

    /**
     * Like toString, but prints the registration id in place of the snap list.
     */
    public String dbUserToString() {
        return "User [logged=" + mIsLoggedIn + ", username=" + mUsername + ", serverToken=" + mAuthToken
                + ", gcmreg=" + mGcmRegistrationId + ", email=" + mEmail + ", phoneNumber="
                + mPhoneNumber + "]";
    }

	public boolean canViewMatureContent() {
		return mCanViewMatureContent;
	}

	public void setCanViewMatureContent(boolean canView) {
		mCanViewMatureContent = canView;
		
	}

    /**
     * Does nothing once an instance exists. If the package info cannot be read, a blank User is
     * kept and no loading or version write happens. mInstance is set before loadUser because
     * loading from the database runs as a method on mInstance.
     */
    public static void init(final Context context) {

        if (mInstance == null) {
            Timber.d("qwert user is null. pulling from shared prefs");

            mContext = context.getApplicationContext();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);


            mGson = getGsonBuilderWithRuntimeTypeAdapter().create();
            int versionCode;
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
                mInstance = new User();
                return;
            }
            sharedPrefs.getInt("version", versionCode);
            boolean informationSavedInDatabase = sharedPrefs.getBoolean("informationSavedInDatabase", false);
            // This placeholder is what loadUserFromDatabase fills in; resetUser replaces it.
            mInstance = new User();

            loadUser(informationSavedInDatabase, sharedPrefs);

            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            // Records the current version code after loading.
            prefsEditor.putInt("version", versionCode);
            ApiHelper.safeSharedPreferencesSave(prefsEditor);
        } else {
            Timber.d("mInstance not null");
        }
    }
    /**
     * The database flag is set by saveToDatabase; without it, the user is parsed from preference
     * JSON.
     */
    private static void loadUser(boolean informationSavedInDatabase, SharedPreferences sharedPrefs) {
        if(informationSavedInDatabase) {
            mInstance.loadUserFromDatabase(sharedPrefs);
        } else {
            User.resetUser(sharedPrefs);
        }
    }
    /**
     * Called on mInstance, so mUsername here is the value AppPreferences just filled in. With no
     * username, the preference JSON is parsed instead. Otherwise the tables are read, snaps are
     * merged and the stub lists are rebuilt, in that order, since the last two steps read what the
     * tables filled.
     */
    private synchronized void loadUserFromDatabase(SharedPreferences prefs) {
        Timber.d("Calling load user from database");
        AppPreferences pref = new AppPreferences(mContext);
        pref.populateUser(mInstance);
        if(mUsername == null) {
            // No user stored in the database, load from preferences instead
            User.resetUser(prefs);
        } else {
            Timber.d("User loaded from database with logged in value of %s", mInstance.mIsLoggedIn);
            populateUserFromDatabaseTables();
            aggregateSentAndReceivedSnaps();
            setBestsAndRecents();
        }
    }
    /**
     * Visits every DatabaseTable constant in declaration order.
     */
    private void populateUserFromDatabaseTables() {
        for (DbTable.DatabaseTable table : DbTable.DatabaseTable.values()) {
            Timber.d("Populating from %s table" , table.name());
            table.getTable().safeUserPopulate(mInstance);

        }
    }
    /**
     * Sent snaps, then received, then sorted by Snap's natural order.
     */
    private void aggregateSentAndReceivedSnaps() {
        mSnaps.clear();
        mSnaps.addAll(mSentSnaps);
        mSnaps.addAll(mReceivedSnaps);
        Collections.sort(mSnaps);
    }
    /**
     * Rebuilds both stub lists from mFriends and sorts each in ascending rank order.
     */
    private void setBestsAndRecents() {
        mBests.clear();
        mRecents.clear();
        populateBestsAndRecents();
        Collections.sort(mBests, new Comparator<Friend>() {

            @Override
            public int compare(Friend lhs, Friend rhs) {
                Integer leftBestFriendRank = lhs.getBestFriendRank();
                Integer rightBestFriendRank = rhs.getBestFriendRank();
                return leftBestFriendRank.compareTo(rightBestFriendRank);
            }
        });
        Collections.sort(mRecents, new Comparator<Friend>() {

            @Override
            public int compare(Friend lhs, Friend rhs) {
                Integer leftRecentFriendRank = lhs.getRecentFriendRank();
                Integer rightRecentFriendRank = rhs.getRecentFriendRank();
                return leftRecentFriendRank.compareTo(rightRecentFriendRank);
            }
        });
    }
    /**
     * A friend can yield both a best stub and a recent stub. Each stub carries only the username,
     * display name and its one rank. The insertion order of recents does not matter, because the
     * sort that follows decides it.
     */
    private void populateBestsAndRecents() {
        for (Friend friend : mFriends) {
            if (friend.isBest()) {
                Friend bestFriendStub = createFriendStub(friend);
                bestFriendStub.setBestFriendRank(friend.getBestFriendRank());
                mBests.add(bestFriendStub);
            }
            if (friend.isRecent()) {
                Friend recentFriendStub = createFriendStub(friend);
                recentFriendStub.setRecentRank(friend.getRecentFriendRank());
                mRecents.add(0, recentFriendStub);
            }
        }
    }
    private Friend createFriendStub(Friend friend) {
        Friend friendStub = new Friend(friend.getUsername(), friend.getDisplayName(), null);
        friendStub.setAsStub(true);
        return friendStub;
    }
    /**
     * Registers the Snap subtypes so Gson can write and restore the concrete class of each snap
     * held in a Snap-typed list.
     */
    private static GsonBuilder getGsonBuilderWithRuntimeTypeAdapter(){
        RuntimeTypeAdapterFactory<Snap> rta = RuntimeTypeAdapterFactory
                .of(Snap.class)
                .registerSubtype(ReceivedSnap.class)
                .registerSubtype(SentSnap.class)
                .registerSubtype(FriendRequest.class)
                .registerSubtype(BroadcastSnap.class);
        return new GsonBuilder().registerTypeAdapterFactory(rta);
    }

    /**
     * Parses the "user" preference, or "{}" when it is absent, while skipping fields excluded by
     * VersionUpdateExclusionStrategy. A logged-in result posts UpdatingUserToDatabasesEvent and
     * starts story and sync tasks on the thread pool. The story sync task is skipped when
     * getInstance returns null.
     */
    public static void resetUser(final SharedPreferences prefs) {
        String userJson = prefs.getString("user", EMPTY_USER_JSON);
        Gson resetUserGson = getGsonBuilderWithRuntimeTypeAdapter().setExclusionStrategies(new VersionUpdateExclusionStrategy()).create();
        mInstance = resetUserGson.fromJson(userJson, User.class);
        if (mInstance.mLogged) {
            mInstance.mIsLoggedIn = true;
        }
        if (mInstance.isLoggedIn()) {
            BusProvider.getInstance().post(new UpdatingUserToDatabasesEvent());
            new UpdateStoriesTask(mContext).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            new SyncTask(mContext).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            StorySyncTask storySyncTask = StorySyncTask.getInstance(mContext);
            if(storySyncTask != null) {
                storySyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        Timber.d("The user has been reset. Is logged in? %s", mInstance.isLoggedIn());
    }

    /**
     * The shared instance. It is replaced by init, resetUser and logout.
     */
    private static User mInstance = null;
    /**
     * Application context set by init. getSendToItems, save and the database paths depend on it.
     */
    private static Context mContext = null;
    private static Gson mGson = null;
}
