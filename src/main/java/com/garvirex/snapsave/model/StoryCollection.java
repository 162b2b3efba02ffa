/*
 * Groups one sender's stories, with index 0 treated as the newest and the last index as the
 * oldest, plus a second list holding the stories not yet viewed. Stories arrive through the list
 * constructor or addStory, and sortStoryCollection then orders both lists. Playback starts with
 * getOldestStoryForViewing and steps toward index 0 with getNextOldestStory while isEndReached is
 * false; the two share the mLastStoryViewed cursor. Each story handed out is given the whole
 * seconds of newer stories still to come, and the loading checks examine up to four of the oldest
 * stories in either list.
 */
package com.garvirex.snapsave.model;

import android.content.Context;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.cache.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoryCollection {
    private List<Story> mStories = new ArrayList<>();
    private List<Story> mUnviewedStories = new ArrayList<>();
    private boolean mUserHasSeenInFeed = true;
    private boolean mIsMature = false;
    private String mUsername;

    /**
     * Index of the story most recently handed out for playback; it counts down from the last index
     * toward 0.
     */
    private int mLastStoryViewed;

    public StoryCollection() { }

    public StoryCollection(String username) {
        mUsername = username;
    }

    /**
     * Keeps the given list object itself as mStories rather than a copy. An empty list leaves the
     * username unset and the cursor at 0.
     */
    public StoryCollection(List<Story> stories) {
        mStories = stories;

        if ( !stories.isEmpty() ) {
            mUsername = stories.get(0).getSender();
            mLastStoryViewed = storyCount() - 1;
            initializeUnviewedStoryList();
        }
    }

    public void setIsMature(boolean mature) {
        mIsMature = mature;
    }

    public boolean isMature() {
        return mIsMature;
    }

    public void setUserHasSeenInFeed(boolean seen) {
        mUserHasSeenInFeed = seen;
    }

    public boolean hasUserSeenInFeed() {
        // While any story is unviewed this reports the flag; with none left it reports true
        // whatever the flag holds.
        return mUnviewedStories.isEmpty() ? true : mUserHasSeenInFeed;
    }

    private void initializeUnviewedStoryList() {
        for (Story story : mStories) {
            if (!story.isViewed()) {
                mUnviewedStories.add(story);
            }
        }
    }

    public void addStory(Story story) {
        mStories.add(story);
        // A new unviewed story clears the seen-in-feed flag, so hasUserSeenInFeed turns false
        // until the unviewed list empties.
        if (!story.hasBeenViewed()) {
            mUserHasSeenInFeed = false;
            mUnviewedStories.add(story);
        }
    }

    /**
     * WARNING: Only call this when all the stories have been added to this
     * StoryCollection. Otherwise, both the stories and unviewed stories lists
     * will be non-sorted.
     */
    public void sortStoryCollection() {
        Collections.sort(mStories);
        Collections.sort(mUnviewedStories);
    }

    /**
     * Returns the internal list, so changes made by callers alter this collection; the same holds
     * for getUnviewedStories.
     */
    public List<Story> getAllStories() {
        return mStories;
    }

    public List<Story> getUnviewedStories() {
        return mUnviewedStories;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * List.remove drops only the first equal entry. Once the list is empty, hasUserSeenInFeed
     * reports true.
     */
    public void removeStoryFromUnviewedStories(Story story) {
        mUnviewedStories.remove(story);
    }

    public Story getStory(int position) {
        return mStories.get(position);
    }

    public int storyCount() {
        return mStories.size();
    }


    public Story getOldestStory() {
        return mStories.get(storyCount() - 1);
    }
    /**
     * Resets the cursor to the last index and sums the rounded-up display times of every story
     * before it. Example: times 3.2, 5 and 2.5 at indices 0 to 2 give the story at index 2 a value
     * of 4 + 5 = 9 seconds.
     */
    public Story getOldestStoryForViewing() {
        int secondsLeftInChainedStories;
        Story oldestStoryForViewing;
        mLastStoryViewed = storyCount() - 1;

        oldestStoryForViewing = mStories.get(mLastStoryViewed);
        secondsLeftInChainedStories = 0;
        for (int i = 0; i < mLastStoryViewed; i++) {
            secondsLeftInChainedStories += (int)Math.ceil(mStories.get(i).getCanonicalDisplayTime());
        }
        oldestStoryForViewing.setSecondsLeftInChainedStories(secondsLeftInChainedStories);
        return oldestStoryForViewing;
    }

    /**
     * Also true before any viewing call for a collection built without a list, since the cursor
     * then starts at 0.
     */
    public boolean isEndReached() {
        return mLastStoryViewed == 0;
    }

    /**
     * Moves the cursor one step toward index 0 and recomputes the seconds from the stories before
     * it; in the example above, the next call returns index 1 with 4 seconds, then index 0 with 0.
     * Needs a cursor above 0, which isEndReached reports; at 0 the lookup would use index -1.
     */
    public Story getNextOldestStory() {
        Story nextOldestStory;
        int secondsLeftInChainedStories;
        mLastStoryViewed--;
        Timber.d("herrow getnextoldeststory " + mLastStoryViewed);
        nextOldestStory = mStories.get(mLastStoryViewed);
        secondsLeftInChainedStories = 0;
        for (int i = 0; i < mLastStoryViewed; i++) {
            secondsLeftInChainedStories += (int)Math.ceil(mStories.get(i).getCanonicalDisplayTime());
        }

        nextOldestStory.setSecondsLeftInChainedStories(secondsLeftInChainedStories);
        Timber.d("Last story viewed is %d / %d and next story is loaded/loading? %s %s",
            mLastStoryViewed + 1, storyCount(), nextOldestStory.isLoaded(), nextOldestStory.isLoading());
        return nextOldestStory;
    }

    /**
     * Returns null when nothing is unviewed; otherwise returns the last unviewed entry, with
     * seconds summed over only the other unviewed stories.
     */
    public Story getOldestUnviewedStory() {
        Story oldestUnviewedStory;
        if (mUnviewedStories.isEmpty()) {
            oldestUnviewedStory = null;
        } else {
            oldestUnviewedStory = mUnviewedStories.get(mUnviewedStories.size() - 1);
            int aggregateSeconds = 0;
            for (int i = 0; i < mUnviewedStories.size() - 1; i++) {
                aggregateSeconds +=
                    (int)Math.ceil(mUnviewedStories.get(i).getCanonicalDisplayTime());
            }
            oldestUnviewedStory.setSecondsLeftInChainedStories(aggregateSeconds);
        }
        return oldestUnviewedStory;
    }

    /**
     * Reads index 0, so the collection needs at least one story.
     */
    public String getRelativeTimeSpan(Context context) {
        Story newestStory = mStories.get(0);
        return newestStory.getRelativeTimeSpan(context);
    }

    public boolean areOldestUnviewedStoriesLoading() {
        return areOldestStoriesInListLoadedOrLoading(mUnviewedStories, true);
    }

    public boolean areOldestStoriesLoading() {
        return areOldestStoriesInListLoadedOrLoading(mStories, true);
    }

    public boolean areOldestUnviewedStoriesLoaded() {
        return areOldestStoriesInListLoadedOrLoading(mUnviewedStories, false);
    }

    public boolean areOldestStoriesLoaded() {
        return areOldestStoriesInListLoadedOrLoading(mStories, false);
    }

    /**
     * Scans from the last index down to at most three places above it, so a list of 6 checks
     * indices 5, 4, 3 and 2, skipping videos that cannot load. In loading mode, any loadable story
     * still loading gives true, else false. In loaded mode, any loadable story not loaded or still
     * loading gives false, else true. An empty list gives false and true respectively.
     */
    private boolean areOldestStoriesInListLoadedOrLoading(List<Story> storyList, boolean checkForLoading) {
        int oldestStoryIndex = storyList.size() - 1;
        int newestOldStoryIndex = Math.max(0, oldestStoryIndex - 3);

        boolean result = true;

        for (int i = oldestStoryIndex; i >= newestOldStoryIndex; --i) {
            final Story story = storyList.get(i);
            // Videos cannot be loaded without an external cache directory
            boolean unableToLoad = (story.isVideo() && Storage.getExternalCacheDirectory() == null);

            if (checkForLoading) {
                if (!unableToLoad && story.isLoading()) {
                    return result;
                }
            } else {
                if (!unableToLoad && (!story.isLoaded() || story.isLoading())) {
                    return false;
                }
            }
        }
        if (checkForLoading) result = false;

        return result;
    }
}
