/*
 * Lets the user choose friends and story groups to receive a snap that is waiting to be sent, then
 * posts the completed send event on the event bus. The event handed to newInstance seeds the
 * recipient set from its comma-separated usernames. Row taps flip checkboxes, and the adapter
 * reads and changes checked state through this fragment's callback methods. Story groups arrive
 * through bus events. Each change rebuilds the bottom panel text and then, on a later handler
 * pass, slides the panel in or out and resizes the list.
 */
package com.garvirex.snapsave;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.StoryGroup;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.FriendUtils;
import com.garvirex.snapsave.util.ViewUtils;
import com.garvirex.snapsave.util.eventbus.AddFriendsButtonPressedEvent;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.DeactivateSearchViewEvent;
import com.garvirex.snapsave.util.eventbus.FriendAddedFromSendToFindFriendsEvent;
import com.garvirex.snapsave.util.eventbus.SearchViewActivatedEvent;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;
import com.garvirex.snapsave.util.eventbus.StoryGroupAddedEvent;
import com.garvirex.snapsave.util.eventbus.StoryGroupRemovedEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class SendToFragment extends AccessibilityFragment implements SendToAdapter.FriendCheckedCallback {

    /**
     * Created with the fragment, so it posts to that thread's looper; used to defer size and
     * animation work until the current message has finished.
     */
    private Handler mAdapterHandler = new Handler();
    private StickyListHeadersListView mSendToListView;
    private InputMethodManager mInputManager;
    private SendToAdapter mAdapter;
    private User mUser;
    private View mActionBarSearchButton;
    private View mActionBarTitle;
    private EditText mSearchBar;
    private View mActionBarGhost;
    private View mSearchBarClearButton;

    /**
     * Static, so the chosen recipients outlive this fragment instance and carry into the next one
     * until clearCheckedFriends replaces the set.
     */
    private static HashedArrayList mRecipients = new HashedArrayList();
    /**
     * Kept free of duplicates by the contains check in onStoryGroupAddedEvent, which relies on
     * StoryGroup equality.
     */
    private ArrayList<StoryGroup> mStoryGroups = new ArrayList<StoryGroup>();

    /**
     * Static: set by newInstance, then read in onCreateView and by the send button, so newInstance
     * must run before the view is created. A later newInstance call replaces it for every
     * instance.
     */
    private static SnapReadyForSendingEvent mSnapReadyForSendingEvent;

    /**
     * True while the search bar covers the title; it gates keyboard hiding on list touches and
     * stops deactivateSearchView from running twice.
     */
    private boolean mSearchViewActivated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps fields such as mStoryGroups and the handler across
        // configuration changes, while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    /**
     * The event is stored in a static field rather than in the fragment arguments.
     */
    public static SendToFragment newInstance(SnapReadyForSendingEvent snapReadyForSendingEvent) {
        SendToFragment fragment = new SendToFragment();

        mSnapReadyForSendingEvent = snapReadyForSendingEvent;

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears FLAG_LAYOUT_NO_LIMITS so this window is again laid out within the screen bounds.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getWindow().setAttributes(attrs);

        super.onCreate(savedInstanceState);

        mFragmentLayout = inflater.inflate(R.layout.send_to, container, false);
        ViewUtils.addMarginToWindowToAvoidShifting(getWindow(), mFragmentLayout, getActivity());
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mUser = User.getInstance(getActivity());

        initViews();

        // Null means no preselected recipients. Otherwise the string is split on commas with
        // surrounding whitespace, e.g. "amy , bob,carl" gives amy, bob, carl. safeAdd drops
        // repeated usernames, and names the user is not friends with are marked as suggestions.
        String recipientsString = mSnapReadyForSendingEvent.getRecipients();

        if (recipientsString != null) {
            ArrayList<String> recipientsArray = new ArrayList<String>(Arrays.asList(recipientsString.split("\\s*,\\s*")));

            for (String username : recipientsArray) {
                Friend recipient = FriendUtils.getFriendFromUsername(username, mUser);

                mRecipients.safeAdd(recipient);

                if (!FriendUtils.isFriendsWith(username, mUser)) {
                    recipient.setFriendAsSuggestion(true);
                }

                updateBottomPanelText();
            }
        }

        // Also runs when the event has no recipients but the static set still holds some from an
        // earlier instance.
        if (mRecipients.size() > 0) {
            updateBottomPanelText();
        }

        return mFragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscriptions are live only between resume and pause, so the @Subscribe handlers never
        // touch views while the fragment is in the background. Each register is matched by the
        // unregister in onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Every instance reads the static field, so all of them see the new empty set.
     */
    public static void clearCheckedFriends() {
        mRecipients = new HashedArrayList();
    }

    private void initViews() {
        initializeSendToList();

        mActionBarSearchButton = findViewById(R.id.send_to_action_bar_search_button);
        mActionBarTitle = findViewById(R.id.send_to_action_bar_title);
        mSearchBar = (EditText) findViewById(R.id.send_to_action_bar_search_bar);
        mSearchBarClearButton = findViewById(R.id.clear_search_bar);
        mActionBarGhost = findViewById(R.id.send_to_action_bar_ghost);

        findViewById(R.id.send_to_action_bar_friend_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes search first, so the bar is cleared and the keyboard hidden before the
                // event is posted.
                if (mSearchViewActivated) {
                    deactivateSearchView();
                }

                BusProvider.getInstance().post(new AddFriendsButtonPressedEvent());
            }
        });

        mActionBarSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateSearchView();
            }
        });

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every keystroke. An empty query turns fast scroll back on and hides
                // the clear button; any other text turns fast scroll off and shows the button.
                // Both branches act only when SUPPORTS_ALWAYS_FASTSCROLL is set.
                mAdapter.getFilter().filter(s.toString());

                if (s.toString().equals("") || s.toString() == null) {
                    if (ApiHelper.SUPPORTS_ALWAYS_FASTSCROLL) {
                        mSendToListView.setFastScrollAlwaysVisible(true);
                        mSendToListView.setFastScrollEnabled(true);
                        mSearchBarClearButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (ApiHelper.SUPPORTS_ALWAYS_FASTSCROLL) {
                        mSendToListView.setFastScrollAlwaysVisible(false);
                        mSendToListView.setFastScrollEnabled(false);
                        mSearchBarClearButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSearchBarClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which resets the filter.
                mSearchBar.setText("");
            }
        });

        findViewById(R.id.send_to_bottom_panel_send_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Joins usernames in selection order, with no separator before the first, e.g. amy
                // then bob gives "amy, bob". An empty selection sets null instead. Story groups
                // follow the same rule. The same static event object is changed and then posted.
                if (!mRecipients.isEmpty()) {
                    String recipients = "";
                    String seperator = "";
                    for (Friend friend : mRecipients.mBackingArrayList) {
                        recipients += seperator + friend.getUsername();
                        seperator = ", ";
                    }

                    mSnapReadyForSendingEvent.setRecipients(recipients);
                } else {
                    mSnapReadyForSendingEvent.setRecipients(null);
                }

                if (!mStoryGroups.isEmpty()) {
                    mSnapReadyForSendingEvent.setStoryGroups(mStoryGroups);
                } else {
                    mSnapReadyForSendingEvent.setStoryGroups(null);
                }

                BusProvider.getInstance().post(mSnapReadyForSendingEvent);
            }
        });

        findViewById(R.id.send_to_back_button_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back area and the ghost overlay below both act as the back button.
                getActivity().onBackPressed();
            }
        });

        mActionBarGhost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeSendToList() {
        // Rows come from the user's send-to items, grouped into sections by FriendListSectionizer.
        // The fragment is passed as the callback, so checked state lives in mRecipients.
        mAdapter = new SendToAdapter(
                getActivity(), R.layout.my_friends_item, mUser.getSendToItems(), new Friend.FriendListSectionizer(),
                this);
        mSendToListView = (StickyListHeadersListView) findViewById(R.id.send_to_list);
        mSendToListView.setAdapter(mAdapter);
        if (ApiHelper.SUPPORTS_ALWAYS_FASTSCROLL)
            mSendToListView.setFastScrollAlwaysVisible(true);

        mSendToListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the item up in the adapter's filtered list, which holds what the list
                // currently shows.
                Object item = mAdapter.getFilteredFriendList().get(position);
                checkOrUncheckFriendCheckbox((RelativeLayout) view, item);
            }
        });

        mSendToListView.setTextFilterEnabled(true);

        mSendToListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list during a search hides the keyboard. Returning false lets the
                // list still handle scrolling and clicks.
                if (mSearchViewActivated) {
                    mInputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                return false;
            }
        });
    }

    private void checkOrUncheckFriendCheckbox(RelativeLayout listItem, Object item) {
        // Friends that are both best and stub use the golden checkbox id; every other item,
        // including any that is not a Friend, uses the plain one. If the row has no such child,
        // the tap changes nothing.
        boolean goldenCheckbox = false;

        if (item instanceof Friend)
            goldenCheckbox = ((Friend) item).isBest() && ((Friend) item).isStub();

        CheckBox checkBox = findCheckBoxInLayout(listItem, goldenCheckbox);

        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    @Override
    public boolean getFriendIsChecked(Friend friend) {
        // Membership is decided by username, not by object identity.
        return mRecipients.contains(friend);
    }

    @Override
    public void setFriendChecked(Friend friend) {
        // safeAdd ignores a friend already present. notifyDataSetChanged redraws the rows so their
        // checkboxes match the set.
        mRecipients.safeAdd(friend);
        updateBottomPanelText();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setFriendUnchecked(Friend friend) {
        // Removing a friend who is not in the set does nothing, but the panel and list are still
        // refreshed.
        mRecipients.remove(friend);
        updateBottomPanelText();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Searches only the layout's direct children and returns null when no child has the id.
     */
    private CheckBox findCheckBoxInLayout(RelativeLayout layout, boolean goldenCheckbox) {
        CheckBox checkBox = null;

        int viewId;

        if (goldenCheckbox)
            viewId = R.id.golden_checkbox;
        else
            viewId = R.id.checkbox;

        View childView;
        for (int i = 0; i < layout.getChildCount(); i++) {
            childView = layout.getChildAt(i);
            if (childView.getId() == viewId) {
                checkBox = (CheckBox) childView;
                break;
            }
        }

        return checkBox;
    }

    @Subscribe
    public void onDeactivateSearchViewEvent(DeactivateSearchViewEvent deactivateSearchViewEvent) {
        // deactivateSearchView posts this same event after clearing the flag, so when the fragment
        // receives its own post the check stops it from looping.
        if (mSearchViewActivated) {
            deactivateSearchView();
        }
    }

    @Subscribe
    public void onFriendAddedFromSendToFindFriendsEvent(FriendAddedFromSendToFindFriendsEvent event){
        // The adapter does all the work for a friend added from the find-friends screen.
        mAdapter.notifyForJustAddedFriend(event.getFriend());
    }

    @Subscribe
    public void onStoryGroupAddedEvent(StoryGroupAddedEvent storyGroupAddedEvent) {
        // Adds the group only if it is not already present, then redraws the list. The loop logs
        // whether each adapter position is enabled.
        if (!mStoryGroups.contains(storyGroupAddedEvent.getStoryGroup())) {
            mStoryGroups.add(storyGroupAddedEvent.getStoryGroup());
        }

        mSendToListView.invalidate();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            Timber.d("herrow onstorygroupaddedevent " + i + " " + mAdapter.isEnabled(i));
        }

        updateBottomPanelText();
    }

    @Subscribe
    public void onStoryGroupRemovedEvent(StoryGroupRemovedEvent storyGroupRemovedEvent) {
        // Removing a group that is not present leaves the list unchanged.
        mStoryGroups.remove(storyGroupRemovedEvent.getStoryGroup());
        updateBottomPanelText();
    }

    /**
     * Story group names come first, then friend display names, all joined by ", ". For example,
     * group "My Story" and friend "Bob" give "My Story, Bob". updateUI then handles scrolling and
     * the panel.
     */
    private void updateBottomPanelText() {
        TextView bottomPanelTextView = (TextView) findViewById(R.id.bottom_panel_text);
        String newText = "";
        String seperator = "";
        for (StoryGroup storyGroup : mStoryGroups) {
            newText += seperator + storyGroup.getDisplayName();
            seperator = ", ";
        }
        for (Friend friend : mRecipients.mBackingArrayList) {
            newText += seperator + friend.getDisplayNameSafe();
            seperator = ", ";
        }
        bottomPanelTextView.setText(newText);

        updateUI();
    }

    private void updateUI() {
        //now handle everything else. It's posted to the handler since it involves views changing size.
        mAdapterHandler.post(new Runnable() {

            @Override
            public void run() {
                // Scrolls to the right end so the most recently added name is in view.
                HorizontalScrollView bottomPanelTextScroller = (HorizontalScrollView) findViewById(R.id.scroller);
                bottomPanelTextScroller.fullScroll(View.FOCUS_RIGHT);

                final RelativeLayout bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);
                final StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.send_to_list);

                // With nothing selected, the list goes back to WRAP_CONTENT and the hide animation
                // runs even if the panel is already hidden. Otherwise the panel slides in only
                // when it is currently invisible.
                if (mRecipients.isEmpty() && mStoryGroups.isEmpty()) {
                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    listView.setLayoutParams(params);

                    animateToHideBottomPanel(bottomPanel, listView);
                } else {
                    // show changes
                    if(bottomPanel.getVisibility()==View.INVISIBLE) {
                        animateToShowBottomPanel(bottomPanel, listView);
                    }
                }
            }
        });
    }

    private void animateToShowBottomPanel(
            final RelativeLayout bottomPanel, final StickyListHeadersListView listView
    ) {
        // Slides the panel up from one panel height below its place, over 100 ms.
        TranslateAnimation showBottomBarAnimation = new TranslateAnimation(
                0, 0,
                bottomPanel.getHeight(), 0);

        showBottomBarAnimation.setDuration(100); // Length of animation

        showBottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list is resized in a second post, after the panel is shown. Its height is
                // the screen height minus (121 dp in pixels, less 1). For example, with a 1920 px
                // screen and 121 dp converting to 363 px, the height is 1920 − 362 = 1558.
                bottomPanel.setVisibility(View.VISIBLE);

                mAdapterHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = (int) (dm.heightPixels - (ViewUtils.convertDpToPixel(121, getActivity()) - 1));
                        listView.setLayoutParams(params);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationStart(Animation animation) { }
        });

        bottomPanel.startAnimation(showBottomBarAnimation);
    }

    private void animateToHideBottomPanel(
            final RelativeLayout bottomPanel, final StickyListHeadersListView listView
    ) {
        // Slides the panel down by its own height. The animation does not keep the view moved
        // after it ends, so setting INVISIBLE at the end is what actually hides it.
        TranslateAnimation hideBottomBarAnimation = new TranslateAnimation(
                0, 0,
                0, bottomPanel.getHeight());

        hideBottomBarAnimation.setDuration(100); // Length of animation

        hideBottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationStart(Animation animation) { }
        });

        bottomPanel.startAnimation(hideBottomBarAnimation);
    }

    private void deactivateSearchView() {
        mActionBarSearchButton.setVisibility(View.VISIBLE);
        mActionBarTitle.setVisibility(View.VISIBLE);
        // Clearing the text first fires onTextChanged, which resets the filter before the bar is
        // hidden. The flag is cleared before the post so this fragment's own handler ignores the
        // event.
        mSearchBar.setText("");
        mSearchBar.clearFocus();
        mInputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        mSearchBar.setVisibility(View.INVISIBLE);
        mActionBarGhost.setVisibility(View.INVISIBLE);
        mSearchViewActivated = false;
        BusProvider.getInstance().post(new DeactivateSearchViewEvent());
    }

    private void activateSearchView() {
        // Swaps the title and search button for the search bar and ghost overlay, then focuses the
        // bar and asks for the keyboard.
        mActionBarSearchButton.setVisibility(View.INVISIBLE);
        mActionBarTitle.setVisibility(View.INVISIBLE);
        mSearchBar.setVisibility(View.VISIBLE);
        mActionBarGhost.setVisibility(View.VISIBLE);
        mSearchBar.requestFocus();
        mInputManager.showSoftInput(mSearchBar, 0);
        BusProvider.getInstance().post(new SearchViewActivatedEvent());
        mSearchViewActivated = true;
    }

    /**
     * The list keeps selection order for the panel text and the send string. The username set
     * gives quick membership checks. safeAdd and remove change both together. remove drops the
     * username, then removes the list entry equal to the given Friend.
     */
    private static class HashedArrayList {
        private ArrayList<Friend> mBackingArrayList = new ArrayList<Friend>();
        private HashSet<String> mBackingHashSet = new HashSet<String>();

        private boolean contains(Friend friend) {
            return mBackingHashSet.contains(friend.getUsername());
        }

        private void safeAdd(Friend friend) {
            if (!contains(friend)) {
                mBackingHashSet.add(friend.getUsername());
                mBackingArrayList.add(friend);
            }
        }

        private void remove(Friend friend) {
            if (contains(friend)) {
                mBackingHashSet.remove(friend.getUsername());
                mBackingArrayList.remove(friend);
            }
        }

        private int size() {
            return mBackingArrayList.size();
        }

        private boolean isEmpty() {
            return size() == 0;
        }
    }
}
