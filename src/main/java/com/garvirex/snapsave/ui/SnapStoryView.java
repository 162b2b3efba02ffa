package com.garvirex.snapsave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import com.garvirex.snapsave.api.UpdateStoriesTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapStoryCompletedViewingEvent;

/**
 * Snap viewer for stories. The countdown covers the rest of the story chain, and the stories are
 * refreshed from the server when viewing ends.
 */
public class SnapStoryView extends SnapView {

    public SnapStoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Story snaps show their timer in this view, not on the list.
        mTimerIsOnListView = false;
    }

    /**
     * @param snapToView the snap object for viewing
     * @param myUser my user object, necessary for story viewing behavior based on mine/friend's story
     * @param listener the adapter for the list holding the snaps
     * @param isMyStory true, if the story is mine, false, if it is a friend's story
     * @param isSnapTimerCancellable true, if you can make the snap disappear by removing the picture
     * @param stories the story collection holding the story
     * @param friend the friend to which the story belongs
     */
    public void showSnap(Context context, ReceivedSnap snapToView,
                          User myUser, BaseAdapter listener,
                          boolean isMyStory, boolean isSnapTimerCancellable,
                          StoryCollection stories, Friend friend) {
        // A null snap is ignored and leaves the previous collection and friend unchanged.
        if (snapToView != null) {
            // Set before super.showSnap so they are in place while the snap is shown.
            mStoryCollection = stories;
            mFriend = friend;
            super.showSnap(context, snapToView, myUser, listener, isMyStory, isSnapTimerCancellable);
        }
    }

    /**
     * Reports the story views not yet sent, with this story once its time has run out.
     */
    @Override
    protected void notifyServerOfViewingEvent() {
        if (mSnap instanceof Story && ((Story) mSnap).isViewed()) {
            SnapUtils.addStoryToListOfUpdates((Story) mSnap);
        }
        // Runs on the thread pool, so it does not wait behind other tasks on the serial executor.
        new UpdateStoriesTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void hideSnap() {
        super.hideSnap();
        notifyServerOfViewingEvent();
    }

    public void cancelCountDown() {
        if (mCountdownTimer != null) {
            mCountdownTimer.forceCancel();
        }
    }

    /**
     * Make sure you count the time left in the story chain
     * @param millisUntilFinished the time left in milliseconds until the timer finishes
     */
    @Override
    protected int getTimeLeftToDisplay(long millisUntilFinished) {
        int thisStory = super.getTimeLeftToDisplay(millisUntilFinished);
        if (mSnap != null) {
            // mSnap must be a Story here. A 3 s story followed by 7 s of chained stories shows 10.
            thisStory = thisStory + ((Story) mSnap).getSecondsLeftInChainedStories();
        }
        return thisStory;
    }

    @Override
    protected void optionalBusEventOnTimerFinish(ReceivedSnap snap,
                                                StoryCollection stories, Friend friend) {
        // The snap passed in must be a Story for this cast.
        BusProvider.getInstance().post(
                new SnapStoryCompletedViewingEvent((Story) snap, stories, friend));
    }
}
