/*
 * Drives a list of people that can be added as friends, with sticky section headers. getView,
 * getCount, getHeaderView and getHeaderId all read mFilteredFriendList by position. FriendFilter
 * swaps that list for a search result built from mUnfilteredFriendList and calls
 * notifyDataSetChanged to redraw the list. Each row's button toggles between add and added states.
 * Every toggle records the choice on the Friend, so a recycled row shows the right state when it
 * is bound again. It then runs a FriendActionTask on a thread pool. Friends without a username get
 * an invite button that sends an SMS instead.
 */
package com.garvirex.snapsave.fragments.addfriends;

import android.content.Context;
import android.graphics.Color;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.FriendActionTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.FriendSectionizer;
import com.garvirex.snapsave.util.TelephonyUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.FriendAddedFromSendToFindFriendsEvent;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsAdapter extends ArrayAdapter<Friend> implements StickyListHeadersAdapter {

    /**
     * Lets the host choose which friends get the green highlight background in getView.
     */
    public interface AddFriendsAdapterInterface {
        boolean isNewFriendRequest(Friend friend);
    }

    /**
     * Caches the header TextView on the recycled header view so later binds skip findViewById.
     */
    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Thrown from initText, only in beta mode, when a row lacks either of its two text views.
     */
    class InvalidRecycledViewException extends RuntimeException {
    }

    /**
     * This is the source list the filter searches. mFilteredFriendList is what every
     * position-based method reads, and at first both refer to the same list object.
     */
    private List<Friend> mUnfilteredFriendList;
    private List<Friend> mFilteredFriendList;
    private Filter mFriendFilter;
    private LayoutInflater mInflater;

    private Context mContext;
    private FriendSectionizer<Friend> mSectionizer;
    private AddFriendsAdapterInterface mCallbackInterface;

    /**
     * The list is also handed to ArrayAdapter, but getCount and the position lookups use
     * mFilteredFriendList instead.
     */
    public AddFriendsAdapter(Context context, int resourceId, ArrayList<Friend> list,
            FriendSectionizer<Friend> sectionizer, AddFriendsAdapterInterface callbackInterface) {
        super(context, resourceId, list);
        mUnfilteredFriendList = list;
        // Callers refill the list they passed, so it is shown itself until a search filters it.
        mFilteredFriendList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mSectionizer = sectionizer;
        mCallbackInterface = callbackInterface;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Reads the filtered list, as getView does, so each header matches the row shown at that
        // position.
        Friend item = mFilteredFriendList.get(position);
        FriendSectionizer.FriendSection section = mSectionizer.getFriendSectionForItem(item, position);
        String headerText = mSectionizer.getSectionTitleSafe(section, item, mContext);
        holder.text.setText(headerText);
        return convertView;
    }

    /**
     * The id is the hash code of the section title. Rows whose titles are equal therefore get the
     * same id and are grouped under one header.
     */
    @Override
    public long getHeaderId(int position) {
        Friend item = mFilteredFriendList.get(position);
        FriendSectionizer.FriendSection section = mSectionizer.getFriendSectionForItem(item, position);
        String headerText = mSectionizer.getSectionTitleSafe(section, item, mContext);
        return headerText.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.add_friends_item, parent, false);
        }
        if (rowView == null) {
            throw new RuntimeException("Failed to inflate add_friends_item");
        }

        final Friend friend = mFilteredFriendList.get(position);
        // A null entry returns the row as it was, without binding any content to it.
        if (friend != null) {
            // format text for friend username
            initText(rowView, friend);

            // init add button
            final View button = rowView.findViewById(R.id.add_friend_button);
            initAddFriendButton(button, friend);
            // A tap anywhere on the row forwards to the button's current listener, so the row does
            // whatever the button currently does.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    button.performClick();
                }
            });

            // The background is set in both branches because rows are recycled. Otherwise a
            // highlight from an earlier friend would stay on the row.
            if (mCallbackInterface != null && mCallbackInterface.isNewFriendRequest(friend)) {
                rowView.setBackgroundColor(getContext().getResources().getColor(R.color.green_light_highlight));
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }
        }
        return rowView;
    }

    /**
     * Overridden so the count follows the filter result. The list given to super is never replaced
     * by the filter.
     */
    @Override
    public int getCount() {
        return mFilteredFriendList.size();
    }

    /**
     * Friends with a non-empty username get the add/added toggle, chosen by hasBeenAddedAsFriend.
     * Friends without one get an invite button that texts their phone number.
     */
    private void initAddFriendButton(View button, final Friend friend) {
        if (friend.getUsername() != null && !friend.getUsername().equals("")) {
            if (friend.hasBeenAddedAsFriend()) {
                convertAddButtonToAddedButton(button, friend);
            } else {
                convertAddedButtonToAddButton(button, friend);

            }
        } else {
            // format button to invite button
            button.setBackgroundResource(R.drawable.add_friend_button_selector);
            ((ImageView) button.findViewById(R.id.add_friend_button_image))
                    .setImageResource(R.drawable.aa_add_friend_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String toUser = friend.getPhoneNumber();
                    // The message is built at click time from the current User singleton, so it
                    // always carries the signed-in username.
                    String message = "Add me on Snapchat! Username: " +
                            User.getInstanceUnsafe().getUsername() +
                            " http://snapchat.com/download?ref=a";
                    TelephonyUtils.sendSMS(getContext(), toUser, message);
                }
            });
        }
    }

    /**
     * Shows the add state and installs a click handler. On click it flips the button to added,
     * posts an event on the bus and marks the friend as added. It then sends ADD_FRIEND in the
     * background.
     */
    private void convertAddedButtonToAddButton(final View button, final Friend friend) {
        if (button != null) {
            button.setBackgroundResource(R.drawable.add_friend_button_selector);
            ((ImageView) button.findViewById(R.id.add_friend_button_image))
                    .setImageResource(R.drawable.aa_add_friend_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String action = FriendActionTask.ADD_FRIEND;
                    // The button flips before the task starts, so the change appears at once
                    // whatever the task's outcome.
                    convertAddButtonToAddedButton(button, friend);
                    BusProvider.getInstance().post(
                            new FriendAddedFromSendToFindFriendsEvent(friend));
                    friend.setHasBeenAddedAsFriend(true);

                    FriendActionTask task = new FriendActionTask(mContext, friend.getUsername(),
                            action);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Mirrors the add path with DELETE_FRIEND and no bus event. The two methods install each
     * other's listener, so each tap alternates between the two states.
     */
    private void convertAddButtonToAddedButton(final View addButton, final Friend friend) {
        if (addButton != null) {
            addButton.setBackgroundResource(R.drawable.added_friend_button_selector);
            ((ImageView) addButton.findViewById(R.id.add_friend_button_image))
                    .setImageResource(R.drawable.aa_added_friend_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String action = FriendActionTask.DELETE_FRIEND;
                    convertAddedButtonToAddButton(addButton, friend);
                    friend.setHasBeenAddedAsFriend(false);

                    FriendActionTask task = new FriendActionTask(mContext, friend.getUsername(),
                            action);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    private void initText(View view, Friend friend) {
        final TextView primaryName = (TextView) view.findViewById(R.id.name);
        final TextView secondaryText = (TextView) view.findViewById(R.id.secondary_text);

        // A recycled row may still have a hidden secondary line and a centered name from an
        // earlier username-only friend. Those settings are undone before the new friend is bound.
        resetTextViews(primaryName, secondaryText);

        if (primaryName != null && secondaryText != null) {
            if (friend.hasUsername()) {
                // For a pending friend the name line uses the safe display name and the second
                // line shows "Pending...", whether or not a display name exists.
                if (friend.isPending()) {
                    primaryName.setText(friend.getDisplayNameSafe());
                    secondaryText.setText("Pending...");
                } else if (friend.hasDisplayName()) {
                    primaryName.setText(friend.getDisplayName());
                    secondaryText.setText(friend.getUsername());
                } else {
                    // With a username but no display name, the second line is hidden. The name is
                    // then vertically centered so it does not sit above an empty gap.
                    primaryName.setText(friend.getUsername());
                    final User user = User.getInstanceUnsafe();
                    // show "me" for user
                    if (friend.getUsername().equals(user.getUsername())) {
                        primaryName.append(" (me)");
                    }
                    secondaryText.setText("");
                    secondaryText.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryName
                            .getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    primaryName.setLayoutParams(params);
                }
            } else {
                // Without a username the row shows the display name and phone number. The number
                // is reformatted only when the network country ISO is US.
                primaryName.setText(friend.getDisplayName());
                String phoneNumber = friend.getPhoneNumber();
                TelephonyManager manager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (manager.getNetworkCountryIso().toUpperCase().equals("US")) {
                    // format phone number
                    Editable phoneNumberEditable = Editable.Factory.getInstance().newEditable(
                            phoneNumber);
                    // formatNanpNumber rewrites the Editable in place, which is why the string is
                    // read back from it afterwards.
                    PhoneNumberUtils.formatNanpNumber(phoneNumberEditable);
                    phoneNumber = phoneNumberEditable.toString();
                }
                secondaryText.setText(phoneNumber);
            }
        } else {
            // Normally, this should never happen
            if (Timber.betaMode()) {
                // Outside beta mode the row is returned with only the reset applied, so it keeps
                // the text of whatever friend it showed before.
                throw new InvalidRecycledViewException();
            }
        }
    }

    /**
     * Passing 0 to addRule removes CENTER_VERTICAL, undoing the centering that initText adds for
     * username-only friends.
     */
    private void resetTextViews(TextView primaryName, TextView secondaryText) {
        secondaryText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryName
                .getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        primaryName.setLayoutParams(params);
    }

    /**
     * Creates one FriendFilter the first time it is asked for and returns that same instance
     * afterwards.
     */
    @Override
    public android.widget.Filter getFilter() {
        if (mFriendFilter == null) {
            mFriendFilter = new FriendFilter();
        }
        return mFriendFilter;
    }

    private class FriendFilter extends android.widget.Filter {

        /**
         * Android runs this step on a worker thread. The result is only applied in publishResults,
         * which runs on the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Friend> filteredFriendList = getFilteredResults(
                    constraint == null ? null : constraint.toString());

            FilterResults filteredResults = new FilterResults();
            filteredResults.values = filteredFriendList;

            return filteredResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list that every position-based method reads. notifyDataSetChanged then
            // rebinds the visible rows and headers.
            mFilteredFriendList = (List<Friend>) results.values;
            notifyDataSetChanged();
        }

        /**
         * An empty or null query returns the unfiltered list itself. Otherwise a friend matches
         * when its username or display name starts with the query, ignoring case. The exact-match
         * check uses equals and is case-sensitive. For example, "jo" matches "john" and "Joanne"
         * but equals neither, so a suggestion named "jo" is added. The query "john" exactly
         * matches a username, so no suggestion is added.
         */
        private List<Friend> getFilteredResults(String constraint) {
            List<Friend> data;
            if (constraint == null || constraint.length() == 0) {
                data = mUnfilteredFriendList;
            } else {
                data = new ArrayList<Friend>();
                // Set to true when an exact match is found.
                // This disabled the "Suggested Friend" search result.
                boolean exactMatchFound = false;
                for (Friend friend : mUnfilteredFriendList) {
                    if (constraint.equals(friend.getUsername())) {
                        exactMatchFound = true;
                    }
                    if (friend.getUsername().toUpperCase().startsWith(
                                    constraint.toUpperCase()) || friend.getDisplayName()
                                    .toUpperCase().startsWith(constraint.toUpperCase())) {
                        data.add(friend);
                    }
                }
                if (!exactMatchFound) {
                    // The suggestion is a new Friend built from the query text and the current
                    // user. It is flagged as a suggestion and always placed after the real
                    // matches.
                    Friend suggestedFriend = new Friend(constraint, User.getInstanceUnsafe());
                    suggestedFriend.setFriendAsSuggestion(true);
                    data.add(suggestedFriend);
                }
            }
            return data;
        }
    }
}
