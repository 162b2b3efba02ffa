/*
 * Provides a sticky-header list of everyone from the User's three contact and friend lists, merged
 * and sorted case-insensitively by display name. An AddFriendsAdapter shares the backing list, and
 * text changes feed its filter. Every row falls in a single section.
 */
package com.garvirex.snapsave.fragments.addfriends;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.FriendSectionizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Component for displaying a searchable (once filtered) list of contacts.
 */

public class SearchContactsView extends StickyListHeadersListView
    implements TextWatcher {

  
  private AddFriendsAdapter mAdapter;
  private User mUser;

  /**
   * The adapter holds this same list, so updateSearchList edits it in place and then notifies the
   * adapter instead of replacing it.
   */
  private ArrayList<Friend> mSearchableFriends = new ArrayList<>();

  public SearchContactsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mUser = User.getInstance(context);

    mAdapter = new AddFriendsAdapter(context,
        R.layout.add_friends_item,
        mSearchableFriends,
        new AlphabeticalSectionizer(),
        null);
    // The list is filled before the empty query is applied and before setAdapter, so the first
    // pass sees the data.
    updateSearchList();
    mAdapter.getFilter().filter("");
    setAdapter(mAdapter);

    // Fast scroll is only forced visible where ApiHelper reports support.
    if (ApiHelper.SUPPORTS_ALWAYS_FASTSCROLL) {
      setFastScrollAlwaysVisible(true);
    }

    setTextFilterEnabled(true);
  }

  /**
   * Entries are added once per source list, so a friend found in two lists appears twice.
   */
  public void updateSearchList() {
    mSearchableFriends.clear();

    mSearchableFriends.addAll(mUser.getContactsOnSnapchat());
    mSearchableFriends.addAll(mUser.getContactsNotOnSnapchat());
    mSearchableFriends.addAll(mUser.getFriendsWhoAddedMe());


    Collections.sort(mSearchableFriends, new Comparator<Friend>() {
          @Override
          public int compare(Friend lhs, Friend rhs) {
            // The names are lowercased with the default locale before comparing. For example,
            // "bob" and "Alice" become "alice" < "bob", so Alice sorts first.
            String leftHandUsername = lhs.getDisplayNameSafe().toLowerCase();
            String rightHandUsername = rhs.getDisplayNameSafe().toLowerCase();
            return leftHandUsername.compareTo(rightHandUsername);
          }
      });

    // Data set changed
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Every edit re-runs the filter on the whole text, not just on the changed range.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Update Filter
    mAdapter.getFilter().filter(s);
  }

  /**
   * Every friend gets the same section, so position is ignored and all friends share one section.
   */
  public static class AlphabeticalSectionizer extends FriendSectionizer<Friend> {

    @Override
    public FriendSection getFriendSectionForItem(Friend friend, int position) {
      // Alphabetical list. No need for category.
      return FriendSection.ALPHABETICAL;
    }
  }
}
