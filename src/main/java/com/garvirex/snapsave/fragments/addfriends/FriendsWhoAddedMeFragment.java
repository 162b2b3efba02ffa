/*
 * Lists the users who added this user, and marks as new those added since the previous visit.
 * onCreateView copies the list from User; if it is empty, only a no-requests message is shown.
 * Otherwise it saves the old last-seen timestamp, stores the first entry's timestamp as the new
 * last seen, starts UpdateSnapsTask, posts AddFriendsPageVisitedEvent and builds the list. The
 * adapter asks isNewFriendRequest about each friend, comparing against the saved old timestamp.
 */
package com.garvirex.snapsave.fragments.addfriends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.api.UpdateSnapsTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.FriendSectionizer;
import com.garvirex.snapsave.util.eventbus.AddFriendsPageVisitedEvent;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.FriendActionCompletedEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FriendsWhoAddedMeFragment extends AccessibilityFragment implements AddFriendsAdapter.AddFriendsAdapterInterface {

    private ArrayList<Friend> mFriendsWhoAddedMe = new ArrayList<Friend>();

    private AddFriendsAdapter mAdapter;
    /**
     * The last-seen timestamp read before this view overwrote it. It stays 0 when the list was
     * empty, because it is only set in the non-empty branch.
     */
    private long mLastViewedTimeStamp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentLayout = inflater.inflate(R.layout.friends_who_added_me, container, false);

        User user = User.getInstanceUnsafe();
        mFriendsWhoAddedMe.clear();
        mFriendsWhoAddedMe.addAll(user.getFriendsWhoAddedMe());

        if (mFriendsWhoAddedMe.size() == 0) {
            showNoRequestsLayout();
        } else {
            // This read must happen before the set below, or every entry would be compared to the
            // new value. For example, with old value 100 and entries at 300, 200 and 50, the
            // stored value becomes 300, and during this view 300 and 200 count as new while 50
            // does not.
            mLastViewedTimeStamp = user.getLastSeenAddedMeTimestamp();
            //mark the first request's timestamp as seen
            user.setLastSeenAddedMeTimestamp(mFriendsWhoAddedMe.get(0).getAddedMeTimestamp());

            UpdateSnapsTask updateSnapsTask = new UpdateSnapsTask(getActivity());
            updateSnapsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            BusProvider.getInstance().post(new AddFriendsPageVisitedEvent());

            initializeListView();
        }

        return mFragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void showNoRequestsLayout() {
        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.no_new_friend_requests).setVisibility(View.VISIBLE);
    }

    private void initializeListView () {
        // Passing this fragment as the adapter interface lets the adapter call isNewFriendRequest
        // for each row.
        mAdapter = new AddFriendsAdapter(getActivity(),
                R.layout.add_friends_item,
                mFriendsWhoAddedMe,
                new FriendsWhoAddedMeSectionizer(),
                this);

        StickyListHeadersListView listView = (StickyListHeadersListView)findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        if(ApiHelper.SUPPORTS_ALWAYS_FASTSCROLL) {
            listView.setFastScrollAlwaysVisible(true);
        }
    }

    @Subscribe
    public void onFriendActionCompletedEvent(FriendActionCompletedEvent friendActionCompletedEvent) {
        //adapter is null when there were no requests to list
        if (mAdapter != null) {
            // The list holds the same entries, so only a redraw is needed.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isNewFriendRequest(Friend friend) {
        // The comparison is strict, so a friend whose timestamp equals the old last-seen value is
        // not new.
        return friend.getAddedMeTimestamp() > mLastViewedTimeStamp;
    }

    public static class FriendsWhoAddedMeSectionizer extends FriendSectionizer<Friend> {
        @Override
        public FriendSection getFriendSectionForItem(Friend friend, int position) {
            // Every entry falls in the same FRIENDS_WHO_ADDED_ME section, whatever its position.
            return FriendSection.FRIENDS_WHO_ADDED_ME;
        }
    }
}
