/*
 * Shows the user's contacts: either a prompt asking for contact access or a sectioned list, with
 * contacts from getContactsOnSnapchat first and then those from getContactsNotOnSnapchat. If
 * access was already given, onCreateView starts FindFriendsTask and shows the list straight away.
 * Otherwise the prompt's button records access, starts the task and shows a progress state. A
 * later ContactsOnSnapchatUpdatedEvent then swaps the prompt for the list or refreshes the list.
 * mFriendsOnSnapchat is refilled in place and redrawn after updates and friend actions.
 */
package com.garvirex.snapsave.fragments.addfriends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.api.FindFriendsTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.FriendSectionizer;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.ContactsOnSnapchatUpdatedEvent;
import com.garvirex.snapsave.util.eventbus.FriendActionCompletedEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ContactBookFragment extends AccessibilityFragment {

    private AddFriendsAdapter mAdapter;
    /**
     * Holds both contact groups in order and is passed to the adapter. It is always refilled with
     * clear and addAll rather than replaced.
     */
    private ArrayList<Friend> mFriendsOnSnapchat = new ArrayList<Friend>();
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentLayout = inflater.inflate(R.layout.contact_book, container, false);

        mUser = User.getInstance(getActivity());
        if (mUser.hasGivenSnapchatAccessToContacts()) {
            FindFriendsTask findFriendsTask = new FindFriendsTask(getActivity());
            // The list is first built from the contacts already stored on the user; the task's
            // later update arrives as an event.
            findFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            hidePermissionLayout();
            displayAddFriendsList();
        } else {
            displayPermissionLayout();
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

    private void displayPermissionLayout() {
        findViewById(R.id.contacts_permission_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.contacts_permission_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the prompt to its progress look before the task starts.
                displayFindingFriendsLayout();

                // Once access is recorded, the refresh button in AddFriendsFragment also runs
                // FindFriendsTask.
                mUser.giveSnapchatAccessToContacts(true);

                FindFriendsTask findFriendsTask = new FindFriendsTask(getActivity());
                findFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void hidePermissionLayout() {
        findViewById(R.id.contacts_permission_layout).setVisibility(View.GONE);
    }

    private void displayFindingFriendsLayout() {
        ((TextView)findViewById(R.id.contacts_permission_text)).setText(R.string.add_friends_finding_friends_text);
        findViewById(R.id.contacts_permission_button).setVisibility(View.GONE);
        findViewById(R.id.finding_friends_progress_bar).setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onContactsOnSnapchatUpdatedEvent(ContactsOnSnapchatUpdatedEvent contactsOnSnapchatUpdatedEvent) {
        // There are three cases. With no contacts found, an empty list gives the no-contact
        // message and a non-empty list only gets a toast. With contacts found, the prompt's
        // visibility tells whether the list was ever built: if the prompt is still shown the list
        // is built, otherwise it is refilled.
        if (contactsOnSnapchatUpdatedEvent.hasNoContacts()) {
            if (mFriendsOnSnapchat.size() == 0) {
                showNoContactLayout();
            } else {
                Toast.makeText(getActivity(), R.string.add_friends_could_not_find_friends, Toast.LENGTH_SHORT).show();
            }
        } else {
            //if the permission layout is still shown, switch to the list
            if (findViewById(R.id.contacts_permission_layout).getVisibility() == View.VISIBLE) {
                hidePermissionLayout();
                displayAddFriendsList();
            } else {
                refreshFindFriendsListView();
            }
        }
    }

    private void refreshFindFriendsListView() {
        //re-get the friends list to get any friends removed
        mFriendsOnSnapchat.clear();
        mFriendsOnSnapchat.addAll(mUser.getContactsOnSnapchat());
        mFriendsOnSnapchat.addAll(mUser.getContactsNotOnSnapchat());

        // The adapter is null while the list has never been built, for example while the
        // permission prompt is still shown.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onFriendActionCompletedEvent(FriendActionCompletedEvent friendActionCompletedEvent) {
        refreshFindFriendsListView();
    }

    /**
     * Reuses the permission layout as a message panel, hiding both its button and its spinner.
     */
    private void showNoContactLayout() {
        findViewById(R.id.contacts_permission_layout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.contacts_permission_text)).setText(R.string.add_friends_could_not_find_contacts);
        findViewById(R.id.contacts_permission_button).setVisibility(View.GONE);
        findViewById(R.id.finding_friends_progress_bar).setVisibility(View.GONE);
    }

    private void displayAddFriendsList () {
        findViewById(R.id.list).setVisibility(View.VISIBLE);
        mFriendsOnSnapchat.clear();
        mFriendsOnSnapchat.addAll(mUser.getContactsOnSnapchat());
        mFriendsOnSnapchat.addAll(mUser.getContactsNotOnSnapchat());

        // Passes null where FriendsWhoAddedMeFragment passes itself as the adapter interface.
        mAdapter = new AddFriendsAdapter(getActivity(),
                R.layout.add_friends_item,
                mFriendsOnSnapchat,
                new ContactsSectionizer(),
                null);

        StickyListHeadersListView listView = (StickyListHeadersListView)findViewById((R.id.list));
        listView.setAdapter(mAdapter);
        if(ApiHelper.SUPPORTS_ALWAYS_FASTSCROLL) {
            listView.setFastScrollAlwaysVisible(true);
        }

        // An empty result covers the list with the no-contact message.
        if (mFriendsOnSnapchat.size() == 0) {
            showNoContactLayout();
        }
    }

    public static class ContactsSectionizer extends FriendSectionizer<Friend> {

        @Override
        public FriendSection getFriendSectionForItem(Friend friend, int position) {
            // A contact whose username is the empty string goes to INVITE, and every other contact
            // goes to ON_SNAPCHAT.
            if (friend.getUsername().equals("")) {
                return FriendSection.INVITE;
            } else {
                return FriendSection.ON_SNAPCHAT;
            }
        }
    }
}
