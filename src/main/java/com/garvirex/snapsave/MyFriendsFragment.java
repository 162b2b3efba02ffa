package com.garvirex.snapsave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.garvirex.snapsave.api.DeleteStoryTask;
import com.garvirex.snapsave.api.FriendActionTask;
import com.garvirex.snapsave.api.GetBestFriendsTask;
import com.garvirex.snapsave.api.LoadSnapMessageMediaTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.FriendProfileInfo;
import com.garvirex.snapsave.model.PostingStory;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.StoryLogbook;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.ui.EditTextDialog;
import com.garvirex.snapsave.ui.SnapStoryView;
import com.garvirex.snapsave.ui.TwoButtonDialog;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.EditFriendSettingsEvent;
import com.garvirex.snapsave.util.eventbus.FriendActionCompletedEvent;
import com.garvirex.snapsave.util.eventbus.FriendFeedNotifyDatasetChangedEvent;
import com.garvirex.snapsave.util.eventbus.GetFriendProfileEvent;
import com.garvirex.snapsave.util.eventbus.RefreshCameraNotificationBoxesEvent;
import com.garvirex.snapsave.util.eventbus.RemoveViewedStoriesEvent;
import com.garvirex.snapsave.util.eventbus.SnapMessageFeedRefreshedEvent;
import com.garvirex.snapsave.util.eventbus.SnapStoryCompletedViewingEvent;
import com.garvirex.snapsave.util.eventbus.StoryDeletedEvent;
import com.garvirex.snapsave.util.eventbus.StoryListPressedEvent;
import com.garvirex.snapsave.util.eventbus.StoryListTappedEvent;
import com.garvirex.snapsave.util.eventbus.StoryPieLoadedEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostedEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostedFromSnapPreviewEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostingEvent;
import com.garvirex.snapsave.util.eventbus.StorySyncCompletedEvent;
import com.garvirex.snapsave.util.eventbus.ToggleMyStoriesEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The friends page: me and my stories, friends with unseen stories, friends and blocked friends
 * under sticky section headers, with a search that filters by name. A friend's open row asks for
 * their profile; its settings button offers display name, block or unblock, and delete. A story
 * row loads its stories on a tap and shows them while held.
 */
public class MyFriendsFragment extends AccessibilityFragment implements FriendAdapter.FriendAdapterInterface {

    private User mUser;
    private FriendAdapter mAdapter;
    private StickyListHeadersListView mListView;
    private EditText mSearchBar;
    private SnapStoryView mStoryView;
    private boolean mMyStoriesOpen = false;
    private final Handler mHoldHandler = new Handler();
    private Friend mHeldFriend;

    private final Runnable mShowHeldStoryRunnable = new Runnable() {
        @Override
        public void run() {
            showStory(mHeldFriend, firstStoryToView(mHeldFriend));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentLayout = inflater.inflate(R.layout.my_friends, container, false);
        mUser = User.getInstance(getActivity());
        mStoryView = (SnapStoryView) findViewById(R.id.my_friends_story_view);

        mAdapter = new FriendAdapter(getActivity(), R.layout.my_friends_item, buildFriendList(),
                new Friend.FriendListSectionizer(), this);
        mListView = (StickyListHeadersListView) findViewById(R.id.my_friends_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A scroll is no hold.
                if (scrollState != SCROLL_STATE_IDLE) {
                    mHoldHandler.removeCallbacks(mShowHeldStoryRunnable);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mSearchBar = (EditText) findViewById(R.id.my_friends_search_bar);
        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return mFragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        mHoldHandler.removeCallbacks(mShowHeldStoryRunnable);
        mStoryView.hideSnap();
    }

    /**
     * Seeing this page counts every story collection as seen, which clears them from the camera's
     * badge.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            User.getInstance(getActivity()).markAllStoryCollectionsAsSeen();
            BusProvider.getInstance().post(new RefreshCameraNotificationBoxesEvent());
        }
    }

    @Override
    public boolean isMyStoriesOpen() {
        return mMyStoriesOpen;
    }

    /**
     * The user's feed items; while my stories are open, the user's posting, failed and posted
     * stories follow the user's own row.
     */
    private ArrayList<Friend> buildFriendList() {
        ArrayList<Friend> items = mUser.getAllMyFriendsFeedItems();
        if (mMyStoriesOpen) {
            ArrayList<Friend> myStories = new ArrayList<Friend>();
            for (PostingStory postingStory : mUser.getPostingStories().values()) {
                myStories.add(createMyStoryRow(postingStory.getStoryLogbook()));
            }
            for (StoryLogbook storyLogbook : mUser.getFailedStories()) {
                myStories.add(createMyStoryRow(storyLogbook));
            }
            for (StoryLogbook storyLogbook : mUser.getMyStories()) {
                myStories.add(createMyStoryRow(storyLogbook));
            }
            items.addAll(1, myStories);
        }
        return items;
    }

    /**
     * A story row has no username, so it is never taken for the user's own row.
     */
    private Friend createMyStoryRow(StoryLogbook storyLogbook) {
        Friend storyRow = new Friend("", mUser.getDisplayName(), mUser);
        storyRow.setAsStub(true);
        storyRow.setStoryLogbook(storyLogbook);
        return storyRow;
    }

    private void refreshList() {
        mAdapter.updateBackingLists(buildFriendList());
        if (mSearchBar.length() > 0) {
            mAdapter.getFilter().filter(mSearchBar.getText().toString());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onToggleMyStoriesEvent(ToggleMyStoriesEvent toggleMyStoriesEvent) {
        mMyStoriesOpen = !mMyStoriesOpen;
        mAdapter.clearOpenViews();
        refreshList();
    }

    /**
     * The rows may move, so the open row is closed rather than left at its old position.
     */
    @Subscribe
    public void onFriendActionCompletedEvent(FriendActionCompletedEvent friendActionCompletedEvent) {
        mAdapter.clearOpenViews();
        refreshList();
    }

    @Subscribe
    public void onFriendFeedNotifyDatasetChangedEvent(FriendFeedNotifyDatasetChangedEvent event) {
        refreshList();
    }

    @Subscribe
    public void onStoryPostingEvent(StoryPostingEvent storyPostingEvent) {
        refreshList();
    }

    @Subscribe
    public void onStoryPostedEvent(StoryPostedEvent storyPostedEvent) {
        refreshList();
    }

    @Subscribe
    public void onStoryPostedFromSnapPreviewEvent(StoryPostedFromSnapPreviewEvent event) {
        refreshList();
    }

    @Subscribe
    public void onStorySyncCompletedEvent(StorySyncCompletedEvent storySyncCompletedEvent) {
        refreshList();
    }

    /**
     * The rows below the deleted story move up, so the open row is closed.
     */
    @Subscribe
    public void onStoryDeletedEvent(StoryDeletedEvent storyDeletedEvent) {
        mAdapter.clearOpenViews();
        refreshList();
    }

    /**
     * A story loaded by LoadSnapMessageMediaTask: its row no longer reads "Loading...".
     */
    @Subscribe
    public void onSnapMessageFeedRefreshedEvent(SnapMessageFeedRefreshedEvent event) {
        refreshList();
    }

    /**
     * Rows of friends whose stories have all been seen are dropped.
     */
    @Subscribe
    public void onRemoveViewedStoriesEvent(RemoveViewedStoriesEvent removeViewedStoriesEvent) {
        refreshList();
    }

    @Subscribe
    public void onStoryPieLoadedEvent(StoryPieLoadedEvent storyPieLoadedEvent) {
        Friend friend = storyPieLoadedEvent.getFriend();
        View storyDot = mListView.findViewWithTag(friend.getKeyForThumbnailCache());
        if (storyDot instanceof ImageView) {
            mAdapter.animateNewStoryPie(friend, (ImageView) storyDot);
        }
    }

    @Subscribe
    public void onGetFriendProfileEvent(GetFriendProfileEvent getFriendProfileEvent) {
        new FriendProfileTask(getFriendProfileEvent.getFriend().getUsername())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks "/bq/bests" for one friend's profile and keeps it for the friend's open row.
     */
    private class FriendProfileTask extends GetBestFriendsTask {
        private String mFriendUsername;

        public FriendProfileTask(String friendUsername) {
            super(getActivity());
            mFriendUsername = friendUsername;
        }

        @Override
        protected Bundle getParams() {
            Bundle params = super.getParams();
            params.putString(FRIEND_USERNAMES_PARAM, new Gson().toJson(Collections.singletonList(mFriendUsername)));
            return params;
        }

        /**
         * An answer without this friend's profile counts as a failed query.
         */
        @Override
        protected void onSuccess(ServerResponse result) {
            FriendProfileInfo profile = result.profiles == null ? null : result.profiles.get(mFriendUsername);
            if (profile == null) {
                onFail(null);
                return;
            }
            FriendProfileInfo.sUsernamesToProfileInfo.put(mFriendUsername, profile);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onFail(String resultMessage) {
            mAdapter.setFriendProfileQueryFailed(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The settings of a friend's row, of a suggested username (add it), or of one of my stories
     * (delete it).
     */
    @Subscribe
    public void onEditFriendSettingsEvent(EditFriendSettingsEvent editFriendSettingsEvent) {
        final Friend friend = editFriendSettingsEvent.getFriend();
        final String username = friend.getUsername();
        if (friend.isMyStory()) {
            confirmDeleteStory(friend.getStoryLogbook());
        } else if (friend.isSuggestion()) {
            new FriendActionTask(getActivity(), username, FriendActionTask.ADD_FRIEND)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!friend.isStub()) {
            String[] options = {getString(R.string.friend_settings_display_name),
                    getString(friend.isBlocked() ? R.string.friend_settings_unblock : R.string.friend_settings_block),
                    getString(R.string.friend_settings_delete)};
            new AlertDialog.Builder(getActivity())
                    .setTitle(friend.getDisplayNameSafe())
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                editDisplayName(friend);
                            } else if (which == 1) {
                                new FriendActionTask(getActivity(), username, friend.isBlocked()
                                        ? FriendActionTask.UNBLOCK_FRIEND : FriendActionTask.BLOCK_FRIEND)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                confirmDeleteFriend(username);
                            }
                        }
                    })
                    .show();
        }
    }

    private void editDisplayName(final Friend friend) {
        new EditTextDialog(getActivity(), getString(R.string.friend_settings_display_name), friend.getDisplayName()) {
            @Override
            protected void doSaveAction(String displayName) {
                new FriendActionTask(getActivity(), friend.getUsername(), FriendActionTask.SET_DISPLAY, displayName.trim())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.show();
    }

    private void confirmDeleteFriend(final String username) {
        new TwoButtonDialog(getActivity(), getString(R.string.friend_settings_delete_confirm, username)) {
            @Override
            protected void doYesAction() {
                new FriendActionTask(getActivity(), username, FriendActionTask.DELETE_FRIEND)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            protected void doNoAction() {
                Timber.d("Kept %s", username);
            }
        }.show();
    }

    /**
     * A failed story never reached the server, so it is only dropped here.
     */
    private void confirmDeleteStory(final StoryLogbook storyLogbook) {
        new TwoButtonDialog(getActivity(), getString(R.string.my_story_delete_confirm)) {
            @Override
            protected void doYesAction() {
                if (storyLogbook.getStory().isFailed()) {
                    mUser.removeFailedStory(storyLogbook);
                    refreshList();
                } else {
                    new DeleteStoryTask(getActivity(), storyLogbook).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            protected void doNoAction() {
                Timber.d("Kept story %s", storyLogbook.getStory().getId());
            }
        }.show();
    }

    /**
     * A press on a story row shows its stories once it has lasted a long press.
     */
    @Subscribe
    public void onStoryListPressedEvent(StoryListPressedEvent storyListPressedEvent) {
        mHeldFriend = (Friend) mAdapter.getFriendAtPosition(storyListPressedEvent.getPosition());
        mHoldHandler.postDelayed(mShowHeldStoryRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Lifting the finger hides a story being shown; a short tap loads the row's stories.
     */
    @Subscribe
    public void onStoryListTappedEvent(StoryListTappedEvent storyListTappedEvent) {
        mHoldHandler.removeCallbacks(mShowHeldStoryRunnable);
        mHeldFriend = null;
        if (mStoryView.getVisibility() == View.VISIBLE) {
            mStoryView.hideSnap();
            refreshList();
            return;
        }
        StoryCollection stories = mUser.getFriendStoryCollection(storyListTappedEvent.getFriend().getUsername());
        if (stories != null) {
            for (Story story : stories.getAllStories()) {
                if (!story.isLoaded() && !story.isLoading()) {
                    new LoadSnapMessageMediaTask(story, mUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A friend's story seen to its end is no longer unviewed. While the row is still held, the
     * next story of the chain follows.
     */
    @Subscribe
    public void onSnapStoryCompletedViewingEvent(SnapStoryCompletedViewingEvent event) {
        StoryCollection stories = event.getStoryCollection();
        Friend friend = event.getFriend();
        if (stories != null) {
            stories.removeStoryFromUnviewedStories(event.getStory());
        }
        if (friend == mHeldFriend && stories != null) {
            Story next;
            if (friend.isRecentStoryInMyFriendsFragment()) {
                next = stories.getOldestUnviewedStory();
            } else {
                next = stories.isEndReached() ? null : stories.getNextOldestStory();
            }
            showStory(friend, next);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A friend's row starts at the oldest story, or the oldest unseen one in story updates; one of
     * my story rows shows its own story.
     */
    private Story firstStoryToView(Friend friend) {
        if (friend == null) {
            return null;
        }
        if (friend.isMyStory()) {
            return friend.getStoryLogbook().getStory();
        }
        StoryCollection stories = mUser.getFriendStoryCollection(friend.getUsername());
        if (stories == null || stories.getAllStories().isEmpty()) {
            return null;
        }
        return friend.isRecentStoryInMyFriendsFragment() ? stories.getOldestUnviewedStory()
                : stories.getOldestStoryForViewing();
    }

    private void showStory(Friend friend, Story story) {
        if (friend != null && story != null && story.isLoaded()) {
            boolean isMyStory = friend.isMyStory() || friend.getUsername().equals(mUser.getUsername());
            StoryCollection stories = friend.isMyStory() ? null : mUser.getFriendStoryCollection(friend.getUsername());
            mStoryView.showSnap(getActivity(), story, mUser, mAdapter, isMyStory, true, stories, friend);
        }
    }
}
