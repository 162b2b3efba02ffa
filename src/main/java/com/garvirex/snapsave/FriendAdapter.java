/*
 * Builds the rows of a sticky-header friend list. getView turns each Friend in the filtered list
 * into one of three kinds of row: a plain name row with a username or phone number, a story row
 * with a round thumbnail dot, or one of the user's own story entries with view and screenshot
 * counts. A single open position (mLastOpenPosition) and two holder objects for the open row's
 * views are shared state. getView reads them when it binds recycled views, and the click listeners
 * write them when a row opens or closes, so only the row at that position is drawn expanded. Taps,
 * double taps, settings clicks and profile needs are posted as events on the app bus rather than
 * handled here. FriendFilter builds a new filtered list off the UI thread from the unfiltered copy
 * and swaps it in on publish.
 */
package com.garvirex.snapsave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.garvirex.snapsave.api.PostStoryWithMediaTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.FriendProfileInfo;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.StoryLogbook;
import com.garvirex.snapsave.model.StoryNote;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.FriendSectionizer;
import com.garvirex.snapsave.util.FriendUtils;
import com.garvirex.snapsave.util.NumberFormatUtils;
import com.garvirex.snapsave.util.StoriesThumbnailCache;
import com.garvirex.snapsave.util.ViewUtils;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.EditFriendSettingsEvent;
import com.garvirex.snapsave.util.eventbus.GetFriendProfileEvent;
import com.garvirex.snapsave.util.eventbus.ReplyDoubleTapEvent;
import com.garvirex.snapsave.util.eventbus.StoryListPressedEvent;
import com.garvirex.snapsave.util.eventbus.StoryListTappedEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostingEvent;
import com.garvirex.snapsave.util.eventbus.ToggleMyStoriesEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows, getCount and the headers all index mFilteredFriendList, while getItem is not
 * overridden and still reads the list handed to super, so the two can differ once a search or
 * updateBackingLists has run.
 */
public class FriendAdapter extends ArrayAdapter<Friend>
        implements StickyListHeadersAdapter, Filterable {

    /**
     * Read by initFriendProfile to choose failure text over the loading spinner; opening a row
     * whose profile is still unknown sets it back to false before a new request is posted.
     */
    private boolean mFriendProfileQueryFailed = false;
    /**
     * Source list for every search; the constructor stores a copy, and updateBackingLists replaces
     * it.
     */
    private List<Friend> mUnfilteredFriendList;
    /**
     * The list every row is drawn from: it starts as the same object passed to super,
     * FriendFilter.publishResults replaces it, and after an empty search or updateBackingLists it
     * is the very same object as mUnfilteredFriendList.
     */
    private List<Friend> mFilteredFriendList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Decides which section each friend falls in and that section's title, which the header
     * methods use both to draw and to group.
     */
    private Friend.FriendListSectionizer mSectionizer;
    private Filter mFriendFilter;
    /**
     * Per-friend round thumbnails; initStoryThumbnail reads and refreshes it, and the
     * posting/failed path stores freshly made circles in it.
     */
    private StoriesThumbnailCache mThumbnailCache = new StoriesThumbnailCache();
    /**
     * Filtered-list position of the expanded row, or -1 when none is open; the click listener sets
     * it from a view tag, and getView compares every bound position against it.
     */
    private int mLastOpenPosition = -1;
    /**
     * Views of the row that was opened last, kept so the next open can collapse it even though
     * that row may be off screen or recycled.
     */
    private FriendProfileAndSettingsButton mLastOpenFriendProfile = new FriendProfileAndSettingsButton();
    /**
     * Count views of the row opened last, hidden while it is open and shown again when it closes
     * or another row opens.
     */
    private MyStoryViewsToHideWhenItemIsExpanded mLastOpenMyStoryIconViews = new MyStoryViewsToHideWhenItemIsExpanded();
    /**
     * Friend tapped first in the current double-tap window, or null while no window is open.
     */
    private Friend mDoubleTapToReplyFriend = null;
    private Handler mDoubleTapToReplyHandler = new Handler();
    /**
     * Posted 450 ms after a first tap by checkForDoubleTap; running it closes the window, so a
     * later tap counts as a new first tap.
     */
    private Runnable mDoubleTapToReplyRunnable = new Runnable() {
        @Override
        public void run() {
            mDoubleTapToReplyFriend = null;
        }
    };
    /**
     * Supplied by the host; initStoryItem asks it whether the "my stories" group is open to decide
     * if the first row shows its settings button.
     */
    private FriendAdapterInterface mFriendAdapterInterface;

    /**
     * textViewResourceId only reaches ArrayAdapter; getView always inflates its own row layout.
     */
    public FriendAdapter(Context context, int textViewResourceId,
                         ArrayList<Friend> friendsList, Friend.FriendListSectionizer sectionizer,
                         FriendAdapterInterface friendAdapterInterface) {
        super(context, textViewResourceId, friendsList);
        mFilteredFriendList = friendsList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mSectionizer = sectionizer;
        // ArrayList.clone gives a new list holding the same Friend objects, so later adds and
        // removes on the list passed to super do not change the search source.
        mUnfilteredFriendList = (ArrayList<Friend>) friendsList.clone();
        mFriendAdapterInterface = friendAdapterInterface;
    }

    /**
     * The filter is created on first use and then reused, so every search from the list goes
     * through the same FriendFilter instance.
     */
    @Override
    public Filter getFilter() {
        if (mFriendFilter == null)
            mFriendFilter = new FriendFilter();
        return mFriendFilter;
    }

    public List<Friend> getFilteredFriendList() {
        return mFilteredFriendList;
    }

    /**
     * The position must refer to the list as currently shown; a stale or out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public Object getFriendAtPosition(int position) {
        return mFilteredFriendList.get(position);
    }

    /**
     * Both references point at one list afterwards, so any search in effect is dropped until
     * filtering runs again; nothing here calls notifyDataSetChanged, so the screen changes only
     * when something else redraws it.
     */
    public void updateBackingLists(List<Friend> updatedUnfilteredList) {
        mUnfilteredFriendList = updatedUnfilteredList;
        mFilteredFriendList = updatedUnfilteredList;
    }

    /**
     * New holder objects are used rather than clear(), so the old row views and the remembered
     * friend are dropped entirely; the redraw then binds every row collapsed because no position
     * equals -1.
     */
    public void clearOpenViews() {
        mLastOpenPosition = -1;
        mLastOpenFriendProfile = new FriendProfileAndSettingsButton();
        mLastOpenMyStoryIconViews = new MyStoryViewsToHideWhenItemIsExpanded();
        notifyDataSetChanged();
    }

    /**
     * ListView recycles row views, so each call rebuilds the row in order: reset indicators,
     * choose text and thumbnail by row kind, set the expanded area from mLastOpenPosition, fix the
     * count views, then attach the click handler. The order matters because initStoryItem
     * overrides the settings button visibility set just before it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parentViewGroup) {

        // Every branch below reads the user's username and story collections from this instance.
        User user = User.getInstanceUnsafe();
        View viewToPopulate = convertView;
        final Friend friend = mFilteredFriendList.get(position);
        StoryCollection storyCollection;

        if (viewToPopulate == null)
            viewToPopulate = mInflater.inflate(
                    R.layout.my_friends_item, parentViewGroup, false);
        else {
            // prevent the view from having its state persisted by scrolling
            viewToPopulate.findViewById(R.id.story_loading_progress_bar).
                    setVisibility(View.GONE);
            viewToPopulate.findViewById(R.id.story_screenshot_icon).
                    setVisibility(View.GONE);
            viewToPopulate.findViewById(R.id.story_screenshot_number).
                    setVisibility(View.GONE);
            viewToPopulate.findViewById(R.id.story_views_icon).
                    setVisibility(View.GONE);
            viewToPopulate.findViewById(R.id.story_views_number).
                    setVisibility(View.GONE);
            viewToPopulate.findViewById(R.id.friend_profile_settings_button).
                    setVisibility(View.GONE);
            // Each indicator hidden here is turned back on only by a later branch that needs it,
            // so a recycled row never keeps another friend's spinner, counts, settings button or
            // mature icon.
            viewToPopulate.findViewById(R.id.mature_content_icon).setVisibility(View.GONE);
        }

        // initialize thumbnails
        storyCollection = user.getFriendStoryCollection(friend.getUsername());
        ImageView storyDot = (ImageView) viewToPopulate.findViewById(R.id.story_dot);
        // clearAnimation stops a pop-in from animateNewStoryPie left over from the friend this
        // view showed before; the tag is then replaced with this friend's thumbnail cache key.
        storyDot.clearAnimation();
        storyDot.setTag(friend.getKeyForThumbnailCache());
        ImageView matureDot = (ImageView) viewToPopulate.findViewById(R.id.mature_content_icon);
        // The user's own row is matched by username first, so it takes this path even when it is a
        // stub or has stories.
        if (friend.getUsername().equals(user.getUsername())) { // friend is me
            initMyText(viewToPopulate, friend);
            initMyThumbnail(viewToPopulate, storyDot, matureDot, friend);
            viewToPopulate.setOnTouchListener(new StoryItemTouchListener(position, friend));
        } else if (friend.isStub() ||
                (storyCollection != null &&
                        !storyCollection.getAllStories().isEmpty())) { // friend has stories
            // Stubs enter this branch with or without a story collection; a stub that is one of
            // the user's story entries gets caption or posting text, and any other row here gets
            // the story time span.
            if (friend.isMyStory()) {
                initMyStoryText(viewToPopulate, friend);
                viewToPopulate.setOnTouchListener(new StoryItemTouchListener(position, friend));
            } else {
                initStoryText(viewToPopulate, friend, position);
                if (storyCollection != null)
                    viewToPopulate.setOnTouchListener(new StoryItemTouchListener(position, friend));
            }
            // Both kinds of story row draw the dot through initStoryThumbnail, which itself sorts
            // out the posting, failed and loading states.
            initStoryThumbnail(viewToPopulate, storyDot, matureDot, friend);
        } else { // friend does not have stories
            initText(viewToPopulate, friend);
            storyDot.setVisibility(View.GONE);
            matureDot.setVisibility(View.GONE);
            // Removing the touch listener stops a recycled row from posting story press and tap
            // events for a friend who has no stories.
            viewToPopulate.setOnTouchListener(null);
        }

        // if list item is being shown as expanded, initialize friend profile
        final ViewGroup userProfileLayout =
                (ViewGroup) viewToPopulate.findViewById(R.id.friend_profile_layout);
        final View settingsButton =
                viewToPopulate.findViewById(R.id.friend_profile_settings_button);
        final View storyViewersList =
                viewToPopulate.findViewById(R.id.story_viewers_list_layout);
        TextView secondaryText = (TextView) viewToPopulate.findViewById(R.id.secondary_text);
        settingsButton.clearAnimation(); // stop any animation left on the recycled button
        // The row at the open position records its current views in the holder because, after
        // recycling, the expanded item may now be drawn in a different view object. Otherwise, if
        // this recycled view is the one the holder pointed at, the holder is cleared so closing a
        // later row does not collapse a view that now shows another friend.
        if (position == mLastOpenPosition) {
            if (friend.isMyStory())
                mLastOpenFriendProfile.mProfileView = storyViewersList;
            else
                mLastOpenFriendProfile.mProfileView = userProfileLayout;
            mLastOpenFriendProfile.mSettingsButton = settingsButton;
            mLastOpenFriendProfile.mSecondaryText = secondaryText;
        } else if (userProfileLayout == mLastOpenFriendProfile.mProfileView ||
                storyViewersList == mLastOpenFriendProfile.mProfileView)
            mLastOpenFriendProfile.clear();

        // Stubs never show the friend profile; only a user's story entry can be open, and it shows
        // its viewer list instead.
        if (friend.isStub()) {
            userProfileLayout.setVisibility(View.GONE);
            if (friend.isMyStory()) {
                if (position == mLastOpenPosition) {
                    // The viewer list is rebuilt on each bind of the open row, since the recycled
                    // LinearLayout may still hold another story's viewers.
                    initializeStoryViewersList((LinearLayout)
                            storyViewersList.findViewById(R.id.story_viewers_list),
                            friend.getStoryLogbook());
                    storyViewersList.setVisibility(View.VISIBLE);
                    settingsButton.setVisibility(View.VISIBLE);
                } else {
                    storyViewersList.setVisibility(View.GONE);
                    settingsButton.setVisibility(View.INVISIBLE);
                }
            } else {
                storyViewersList.setVisibility(View.GONE);
                settingsButton.setVisibility(View.INVISIBLE);
                if (position == mLastOpenPosition)
                    mLastOpenPosition = -1; // prevents from becoming expanded
            }
        } else {
            storyViewersList.setVisibility(View.GONE);
            // Rows that are not stubs open into the profile area, which initFriendProfile fills
            // from the profile cache or with loading or failure text.
            if (position == mLastOpenPosition) {
                initFriendProfile(viewToPopulate, friend);
                if (!friend.isBlocked()) // blocked friends only show the settings button
                    userProfileLayout.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
            } else {
                userProfileLayout.setVisibility(View.GONE);
                // Collapsed rows keep the settings button INVISIBLE; the click listener treats
                // anything but VISIBLE as closed, so the next click opens the row.
                settingsButton.setVisibility(View.INVISIBLE);
            }
        }
        // The listener is replaced on every bind so it posts the friend now shown in this row, not
        // the one the view was last bound to.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new EditFriendSettingsEvent(friend));
            }
        });

        // hide my story's logbook views while the item is expanded
        initializeMyStoryLogbookViews(viewToPopulate, friend, position == mLastOpenPosition);

        // set onclickviews
        if (friend.isStub())
            initStoryItem(friend, position, viewToPopulate, settingsButton, storyViewersList);
        else
            viewToPopulate.setOnClickListener(new ExpandableListItemOnClickListener(userProfileLayout,
                    viewToPopulate, friend, new FriendProfileInflater(viewToPopulate, friend),
                    storyCollection != null)
            );

        // The click listener reads these tags back to set mLastOpenPosition, so they are refreshed
        // on every bind to match the current position.
        storyViewersList.setTag(position);
        userProfileLayout.setTag(position);

        return viewToPopulate;
    }

    /**
     * Chooses what a click does on a stub row: the first row toggles the "my stories" group, a
     * failed upload entry reposts, a settled story entry opens its viewer list, and a posting
     * entry or any other stub has no click action. It runs after getView has set the settings
     * button, so its visibility choices win.
     */
    private void initStoryItem(final Friend friend, int position, View viewToPopulate,
                               View settingsButton, View storyViewersList) {
        // The first row is treated as the "my stories" entry by position alone; its settings
        // button follows the open state reported by the host interface.
        if (position == 0) { // "my stories"
            if (mFriendAdapterInterface.isMyStoriesOpen())
                settingsButton.setVisibility(View.VISIBLE);
            else
                settingsButton.setVisibility(View.GONE);
            viewToPopulate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getInstance().post(new ToggleMyStoriesEvent());
                }
            });
        } else if (friend.isMyStory()) {
            // A failed upload shows the settings button and turns the whole row into a retry
            // action.
            if (friend.getStoryLogbook().getStory().isFailed()) {
                settingsButton.setVisibility(View.VISIBLE);
                viewToPopulate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Story story = friend.getStoryLogbook().getStory();
                        // The repost runs on the thread pool; the failed logbook is then dropped
                        // and the story added to the posting list, so the user's posting state is
                        // already recorded when StoryPostingEvent goes out.
                        new PostStoryWithMediaTask(mContext, story).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                        User.getInstanceUnsafe().removeFailedStory(friend.getStoryLogbook());
                        User.getInstanceUnsafe().addPostingStory(story);
                        BusProvider.getInstance().post(new StoryPostingEvent());
                    }
                });
            } else if (!friend.isPosting()) {
                // hasStories is passed as false, so every click on this entry also goes through
                // checkForDoubleTap.
                viewToPopulate.setOnClickListener(
                        new ExpandableListItemOnClickListener(storyViewersList, viewToPopulate, friend,
                                new StoryViewersListInflater((LinearLayout)
                                        storyViewersList.findViewById(R.id.story_viewers_list),
                                        friend.getStoryLogbook()), false
                        )
                );
            } else { // story is posting. do not allow them to open it
                viewToPopulate.setOnClickListener(null);
            }
        } else { // story logbook item that we cannot tap right now
            viewToPopulate.setOnClickListener(null);
        }
    }

    /**
     * Rebuilds the viewer list from the logbook: one row per note with screenshotters highlighted,
     * then a "+ N more" row when the logbook's view count differs from the number of notes. With
     * null notes the list is only emptied and no touch listener is set.
     */
    private void initializeStoryViewersList(LinearLayout storyViewersListView,
                                            StoryLogbook storyLogbook) {
        List<StoryNote> storyNotes = storyLogbook.getStoryNotes();

        // Emptying first is needed because the layout may be a recycled view still holding another
        // story's viewers.
        storyViewersListView.removeAllViews();
        if (storyNotes != null) {
            for (StoryNote storyNote : storyNotes) {
                String storyViewer = FriendUtils.getDisplayNameFromUsername(storyNote.getViewer(),
                        User.getInstanceUnsafe());
                View storyViewerItem = inflateStoryViewerItem(storyViewersListView, storyViewer,
                        storyNote.wasScreenshot());
                storyViewersListView.addView(storyViewerItem);
            }
            // Example: a view count of 12 with 10 notes adds a row reading "+ 2 more".
            if (storyLogbook.getStoryExtra() != null &&
                    storyNotes.size() != storyLogbook.getStoryExtra().getViewCount()) {
                int numNonDisplayedViewers = storyLogbook.getStoryExtra().getViewCount() -
                        storyNotes.size();
                View nonDisplayedViewersView = inflateStoryViewerItem(storyViewersListView,
                        "+ " + (numNonDisplayedViewers) + " more", false);
                storyViewersListView.addView(nonDisplayedViewersView);
            }
            // While a finger is down on the viewer list, the friends list is told not to intercept
            // touches, so the viewer list can scroll inside the open row; lifting the finger hands
            // scrolling back to the friends list.
            storyViewersListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow the touch request for parent scroll on touch of child view
                            ((ViewParent) v.getRootView().findViewById(R.id.my_friends_list))
                                    .requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the touch request for parent scroll on touch of child view
                            ((ViewParent) v.getRootView().findViewById(R.id.my_friends_list))
                                    .requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }
                    v.onTouchEvent(event);
                    return false;
                }
            });
        }
    }

    /**
     * Inflates with attachToRoot false so the caller adds the row itself; the parent is passed so
     * the row's layout params are resolved against it. Screenshotters get the accent colour and
     * the screenshot icon, others black text and no icon.
     */
    private View inflateStoryViewerItem(LinearLayout parentLayout, String viewer,
                                        boolean screenshotter) {
        View viewerListItem = mInflater.inflate(R.layout.story_viewers_item,
                parentLayout, false);

        TextView storyViewerNameTextView =
                (TextView) viewerListItem.findViewById(R.id.story_viewer_name);
        storyViewerNameTextView.setText(viewer);
        if (screenshotter) {
            storyViewerNameTextView.setTextColor(Color.rgb(0, 200, 171));
            viewerListItem.findViewById(R.id.story_screenshot_icon).setVisibility(View.VISIBLE);
        } else {
            storyViewerNameTextView.setTextColor(Color.BLACK);
            viewerListItem.findViewById(R.id.story_screenshot_icon).setVisibility(View.GONE);
        }
        return viewerListItem;
    }

    /**
     * Shows the view and screenshot counts for rows with a logbook, each pair only when its count
     * is above zero. All four views are hidden when the row is open, posting, or has no logbook.
     * When the logbook has no extra data, the views are left as they are.
     */
    private void initializeMyStoryLogbookViews(View view, Friend friend,
                                               boolean logbookMetadataHidden) {
        View storyViewsIcon = view.findViewById(R.id.story_views_icon);
        TextView storyViewsCountTextView = (TextView) view.findViewById(R.id.story_views_number);
        View storyScreenshotsIcon = view.findViewById(R.id.story_screenshot_icon);
        TextView storyScreenshotsCountTextView =
                (TextView) view.findViewById(R.id.story_screenshot_number);
        StoryLogbook storyLogbook = friend.getStoryLogbook();

        if (friend.isPosting())
            logbookMetadataHidden = true; // prevents logbook views from being visible while
        // posting

        if (storyLogbook != null && !logbookMetadataHidden) {
            if (storyLogbook.getStoryExtra() != null) {
                int views = storyLogbook.getStoryExtra().getViewCount();
                int screenshots = storyLogbook.getStoryExtra().getScreenshotCount();
                if (views > 0) {
                    storyViewsIcon.setVisibility(View.VISIBLE);
                    storyViewsCountTextView.setVisibility(View.VISIBLE);
                    storyViewsCountTextView.setText(NumberFormatUtils.withSuffix(views));
                } else {
                    storyViewsIcon.setVisibility(View.GONE);
                    storyViewsCountTextView.setVisibility(View.GONE);
                }
                if (screenshots > 0) {
                    storyScreenshotsIcon.setVisibility(View.VISIBLE);
                    storyScreenshotsCountTextView.setVisibility(View.VISIBLE);
                    storyScreenshotsCountTextView.setText(NumberFormatUtils.withSuffix(screenshots));
                } else {
                    storyScreenshotsIcon.setVisibility(View.GONE);
                    storyScreenshotsCountTextView.setVisibility(View.GONE);
                }
            }
        } else {
            storyViewsIcon.setVisibility(View.GONE);
            storyViewsCountTextView.setVisibility(View.GONE);
            storyScreenshotsIcon.setVisibility(View.GONE);
            storyScreenshotsCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is read only when initFriendProfile next runs, so nothing on screen changes until a
     * row is redrawn or clicked.
     */
    public void setFriendProfileQueryFailed(boolean friendProfileQueryFailed) {
        mFriendProfileQueryFailed = friendProfileQueryFailed;
    }

    /**
     * Fills the open profile area from the static profile map. While no entry exists it shows a
     * spinner with loading text, or the failure text once mFriendProfileQueryFailed is set; with
     * an entry it shows the score and up to three best friends.
     */
    private void initFriendProfile(View viewToPopulate, Friend friend) {
        FriendProfileInfo friendProfileInfo =
                FriendProfileInfo.sUsernamesToProfileInfo.get(friend.getUsername());

        TextView score = (TextView) viewToPopulate.findViewById(R.id.friend_profile_score);
        TextView bestFriend1 = (TextView) viewToPopulate.findViewById(R.id.friend_profile_best_friend_one);
        TextView bestFriend2 = (TextView) viewToPopulate.findViewById(R.id.friend_profile_best_friend_two);
        TextView bestFriend3 = (TextView) viewToPopulate.findViewById(R.id.friend_profile_best_friend_three);
        // All three name slots and stars start hidden, so a recycled view keeps none of the
        // previous friend's names when the new list is shorter.
        bestFriend1.setVisibility(View.INVISIBLE);
        bestFriend2.setVisibility(View.INVISIBLE);
        bestFriend3.setVisibility(View.INVISIBLE);
        viewToPopulate.findViewById(R.id.best_friend_star_one).setVisibility(View.INVISIBLE);
        viewToPopulate.findViewById(R.id.best_friend_star_two).setVisibility(View.INVISIBLE);
        viewToPopulate.findViewById(R.id.best_friend_star_three).setVisibility(View.INVISIBLE);

        if (friendProfileInfo == null) { // not initialized
            score.setVisibility(View.INVISIBLE);
            TextView isQueryingServerText = (TextView)
                    viewToPopulate.findViewById(R.id.friend_profile_loading_text);
            if (mFriendProfileQueryFailed) {
                viewToPopulate.
                        findViewById(R.id.friend_profile_loading_bar).
                        setVisibility(View.GONE);
                isQueryingServerText.setText(getContext().getString(R.string.failed_profile));
                isQueryingServerText.setVisibility(View.VISIBLE);
            } else {
                viewToPopulate.
                        findViewById(R.id.friend_profile_loading_bar).
                        setVisibility(View.VISIBLE);
                isQueryingServerText.setText(R.string.loading);
                isQueryingServerText.setVisibility(View.VISIBLE);
            }
        } else { // already initialized
            score.setVisibility(View.VISIBLE);
            viewToPopulate.
                    findViewById(R.id.friend_profile_loading_bar).
                    setVisibility(View.INVISIBLE);
            viewToPopulate.
                    findViewById(R.id.friend_profile_loading_text).
                    setVisibility(View.INVISIBLE);

            score.setText(getContext().getString(R.string.best_friends_score) +
                    NumberFormatUtils.withCommas(friendProfileInfo.getScore()));
            ArrayList<String> bestFriends = friendProfileInfo.getBestFriends();
            // Only indexes 0 to 2 match a case, so names past the third are skipped; with two
            // names, slot three and its star stay hidden from the reset above.
            for (int i = 0; i < bestFriends.size(); i++) {
                switch (i) {
                    case 0:
                        bestFriend1.setVisibility(View.VISIBLE);
                        viewToPopulate.
                                findViewById(R.id.best_friend_star_one).
                                setVisibility(View.VISIBLE);
                        bestFriend1.setText(bestFriends.get(i));
                        break;
                    case 1:
                        bestFriend2.setVisibility(View.VISIBLE);
                        viewToPopulate.
                                findViewById(R.id.best_friend_star_two).
                                setVisibility(View.VISIBLE);
                        bestFriend2.setText(bestFriends.get(i));
                        break;
                    case 2:
                        bestFriend3.setVisibility(View.VISIBLE);
                        viewToPopulate.
                                findViewById(R.id.best_friend_star_three).
                                setVisibility(View.VISIBLE);
                        bestFriend3.setText(bestFriends.get(i));
                        break;
                }
            }
        }
    }

    /**
     * Writes the display name and a time-span line for a friend with a story collection;
     * recent-story rows look only at unviewed stories. Collapsed rows append a status (loading, a
     * load prompt, or press to view), while the open row shows the time span alone. With no
     * collection, nothing is changed. Callers pass -2, which never equals mLastOpenPosition
     * (always -1 or a real index), to force the collapsed form.
     */
    private void initStoryText(View view, Friend friend, int position) {
        StoryCollection storyCollection;
        storyCollection = User.getInstanceUnsafe().getFriendStoryCollection(friend.getUsername());
        if (storyCollection != null) {
            List<Story> stories;
            if (friend.isRecentStoryInMyFriendsFragment())
                stories = storyCollection.getUnviewedStories();
            else stories = storyCollection.getAllStories();

            TextView displayNameField;
            TextView timeField;
            displayNameField = (TextView) view.findViewById(R.id.name);
            displayNameField.setVisibility(View.VISIBLE);
            displayNameField.setText(friend.getDisplayNameSafe());

            timeField = (TextView) view.findViewById(R.id.secondary_text);
            timeField.setVisibility(View.VISIBLE);

            // A recent-story row with no unviewed stories left shows the double-tap-to-reply hint
            // instead of a time.
            if (stories.isEmpty() && friend.isRecentStoryInMyFriendsFragment()) {
                timeField.setText(R.string.double_tap_reply);
            } else {

                boolean oldestStoriesNotLoaded;
                String loadingProgress;

                // The same recent-story switch that chose the story list above also picks which
                // loaded and loading flags apply.
                if (friend.isRecentStoryInMyFriendsFragment())
                    oldestStoriesNotLoaded = !storyCollection.areOldestUnviewedStoriesLoaded();
                else
                    oldestStoriesNotLoaded = !storyCollection.areOldestStoriesLoaded();
                if (oldestStoriesNotLoaded) {
                    if (friend.isRecentStoryInMyFriendsFragment()) {
                        if (storyCollection.areOldestUnviewedStoriesLoading())
                            loadingProgress = getContext().getString(R.string.feed_loading);
                        else loadingProgress = "tap too load";
                    } else {
                        if (storyCollection.areOldestStoriesLoading())
                            loadingProgress = getContext().getString(R.string.feed_loading);
                        else loadingProgress = "tap too load";
                    }
                } else {
                    loadingProgress = getContext().getString(R.string.press_to_view);
                }
                if (position != mLastOpenPosition) // if it's not expanded, then we need to
                    // let them know what happens when it's expanded
                    timeField.setText(storyCollection.getRelativeTimeSpan(getContext()) +
                            " - " + loadingProgress);
                else
                    timeField.setText(storyCollection.getRelativeTimeSpan(getContext()));
            }
        }
    }

    /**
     * Text for one of the user's own story entries: the caption as the name line, hidden when it
     * is null or empty, and a second line showing posting, failed-tap-to-retry, or the story's
     * time span with a loading suffix.
     */
    private void initMyStoryText(View view, Friend friend) {
        StoryLogbook storyLogbook = friend.getStoryLogbook();
        TextView displayNameField = (TextView) view.findViewById(R.id.name);
        TextView timeField = (TextView) view.findViewById(R.id.secondary_text);
        String captionText = storyLogbook.getStory().getCaptionText();
        if (captionText != null && !captionText.equals("")) {
            displayNameField.setVisibility(View.VISIBLE);
            displayNameField.setText(captionText);
        } else {
            displayNameField.setVisibility(View.GONE);
        }

        timeField.setVisibility(View.VISIBLE);
        // The posting and failed branches show the caption again whenever it is non-null, so an
        // empty caption makes an empty, visible name line in those states.
        if (friend.isPosting()) {
            String caption = friend.getStoryLogbook().getStory().getCaptionText();
            if (caption != null) {
                displayNameField.setVisibility(View.VISIBLE);
                displayNameField.setText(caption);
            }
            timeField.setText(R.string.posting);
        } else if (friend.isFailed()) {
            String caption = friend.getStoryLogbook().getStory().getCaptionText();
            if (caption != null) {
                displayNameField.setVisibility(View.VISIBLE);
                displayNameField.setText(caption);
            }
            timeField.setText(R.string.failed_tap_to_retry);
        } else {
            Story story = storyLogbook.getStory();
            String loadingStatus = null;
            if (story.isLoading())
                loadingStatus = getContext().getString(R.string.feed_loading);
            if (loadingStatus != null) {
                timeField.setText(storyLogbook.getStory().
                        getRelativeTimeSpan(getContext()) + " - " + loadingStatus);
            } else {
                timeField.setText(storyLogbook.getStory().getRelativeTimeSpan(getContext()));
            }
        }
    }

    /**
     * The user's own row shows a dot only when they have stories; the mature icon is changed only
     * on that path.
     */
    private void initMyThumbnail(View viewToPopulate, ImageView storyDotView,
                                 ImageView matureDotView, Friend friend) {
        if (!User.getInstanceUnsafe().getMyStories().isEmpty()) {
            initStoryThumbnail(viewToPopulate, storyDotView, matureDotView, friend);
        } else {
            storyDotView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes a round thumbnail for a posting or failed upload from the story thumbnail cache, keyed
     * by the story's client id. A null logbook, a null story or a cache miss returns null so the
     * caller shows the placeholder; a hit is also stored in mThumbnailCache for this friend.
     */
    private Bitmap getThumbnailForPostingOrFailedStory(Friend friend) {
        Bitmap thumbnailBitmap;
        StoryLogbook storyLogbook = friend.getStoryLogbook();
        if (storyLogbook == null) {
            thumbnailBitmap = null;
        } else {
            Story story = storyLogbook.getStory();
            if (story == null) {
                thumbnailBitmap = null;
            } else {
                String clientId = story.getClientId();
                Bitmap cachedBitmap = Caches.STORY_THUMBNAIL_CACHE.
                        getBitmap(getContext(), clientId, null);
                if (cachedBitmap == null) {
                    thumbnailBitmap = null;
                } else {
                    thumbnailBitmap = makeCircleThumbnail(cachedBitmap);
                    mThumbnailCache.
                            putCachedThumbnail(friend, thumbnailBitmap);
                }
            }
        }
        return thumbnailBitmap;
    }

    /**
     * Chooses the dot image and its opacity. A recent-story row with no unviewed stories gets the
     * reply icon; posting or failed entries get a dimmed upload thumbnail; anything else gets the
     * cached circle, with opacity and spinner set by the loading state. Every path ends with the
     * dot VISIBLE.
     */
    public void initStoryThumbnail(View viewToPopulate, ImageView storyDotView,
                                   ImageView matureDotView, Friend friend) {
        StoryCollection storyCollection;
        storyCollection = User.getInstanceUnsafe().getFriendStoryCollection(friend.getUsername());
        Bitmap thumbnail;
        if (storyCollection != null && friend.isRecentStoryInMyFriendsFragment() &&
                storyCollection.getUnviewedStories().isEmpty()) { // replied to top story
            storyDotView.setImageResource(R.drawable.aa_viewed_stories_reply_icon);
            matureDotView.setVisibility(View.GONE);
        } else {
            if (friend.isPosting() || friend.isFailed()) { // posting story
                thumbnail = getThumbnailForPostingOrFailedStory(friend);
                if (thumbnail == null) {
                    storyDotView.setImageResource(R.drawable.story_circle_placeholder);
                } else {
                    storyDotView.setImageBitmap(thumbnail);
                }
                // An alpha of 0.7 marks an upload that is still going or has failed; the spinner
                // is shown only while posting.
                ApiHelper.safeSetAlpha(storyDotView, 0.7f);
                if (friend.isPosting()) {
                    viewToPopulate.findViewById(R.id.story_loading_progress_bar).
                            setVisibility(View.VISIBLE);
                }
                matureDotView.setVisibility(View.GONE);
            } else {
                // The cached bitmap, or the placeholder on a miss, is shown at once; the cache is
                // then asked to refresh this friend's entry.
                thumbnail = mThumbnailCache.getCachedThumbnail(friend);
                if (thumbnail == null) {
                    storyDotView.setImageResource(R.drawable.story_circle_placeholder);
                } else {
                    storyDotView.setImageBitmap(thumbnail);
                }
                mThumbnailCache.updateCachedThumbnail(getContext(), friend);
                // Order matters: "loaded" is tested before "loading", so a collection flagged as
                // both draws at full opacity with no spinner.
                if (storyCollection != null && (friend.isRecentStoryInMyFriendsFragment() ?
                        storyCollection.areOldestUnviewedStoriesLoaded() :
                        storyCollection.areOldestStoriesLoaded())) { // oldest stories have already been loaded
                    ApiHelper.safeSetAlpha(storyDotView, 1.0f);
                } else if (storyCollection != null && (friend.isRecentStoryInMyFriendsFragment() ?
                        storyCollection.areOldestUnviewedStoriesLoading() : storyCollection.
                        areOldestStoriesLoading())) {
                    // our feed has been set but oldest stories have not been loaded
                    setStoryDotAsLoading(viewToPopulate, storyDotView);
                } else if (storyCollection == null && friend.isMyStory()) { // our feed has not been set
                    Story story = friend.getStoryLogbook().getStory();
                    if (story.isLoading()) { // or maybe we are loading it,
                        // and we are waiting to set the feed to false until
                        // all the stories have been accounted for
                        setStoryDotAsLoading(viewToPopulate, storyDotView);
                    } else {
                        ApiHelper.safeSetAlpha(storyDotView, 1.0f);
                    }
                } else {
                    ApiHelper.safeSetAlpha(storyDotView, 1.0f);
                }
                // The mature icon follows the collection's flag, and with no collection it is
                // hidden.
                if (storyCollection != null && storyCollection.isMature()) {
                    matureDotView.setVisibility(View.VISIBLE);
                } else {
                    matureDotView.setVisibility(View.GONE);
                }
            }
        }

        storyDotView.setVisibility(View.VISIBLE);
    }

    /**
     * Dims the dot and shows the row's spinner; nothing here hides the spinner again, which relies
     * on getView's reset the next time the view is bound.
     */
    private void setStoryDotAsLoading(View viewToPopulate, View storyDot) {
        ApiHelper.safeSetAlpha(storyDot, 0.7f);
        viewToPopulate.findViewById(R.id.story_loading_progress_bar).
                setVisibility(View.VISIBLE);
    }

    /**
     * Plays a pop-in on the dot with the friend's cached thumbnail: over 200 ms it scales up from
     * half size and rotates back from 90 degrees about its centre, and it slides in from a quarter
     * of its own size; over 230 ms it fades in. AnimationSet(true) gives all four one shared
     * interpolator, and only the scale has fillAfter set.
     */
    public void animateNewStoryPie(Friend friend, ImageView storyDot) {
        storyDot.setImageBitmap(mThumbnailCache.getCachedThumbnail(friend));
        AnimationSet animationSet = new AnimationSet(true);

        // setup scale animation
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);

        // setup translation animation
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.25f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.25f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(200);

        // setup rotation animation
        RotateAnimation rotateAnimation = new RotateAnimation(90f, 0f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(200);

        // setup fade-in animation
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(230);

        // compose all animations
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(alphaAnim);
        storyDot.startAnimation(animationSet);
    }

    /**
     * Text for the user's own row. A non-stub row uses the story time span in its collapsed form
     * (-2). The stub checks failed uploads first, then posting ones, and otherwise falls back to
     * initText. Example: three failed stories pick the plural failed string with 3 as its
     * argument.
     */
    public void initMyText(View view, Friend friend) {
        if (!friend.isStub()) {
            initStoryText(view, friend, -2);
        } else {
            User user = User.getInstanceUnsafe();
            int numFailed = user.getFailedStories().size();
            TextView displayNameField = (TextView) view.findViewById(R.id.name);
            TextView usernameField = (TextView) view.findViewById(R.id.secondary_text);
            if (numFailed > 0) {
                displayNameField.setVisibility(View.VISIBLE);
                usernameField.setVisibility(View.VISIBLE);
                displayNameField.setText(friend.getDisplayNameSafe());
                if (numFailed == 1) {
                    usernameField.setText(R.string.snap_failed_to_post);
                } else {
                    usernameField.setText(
                            getContext().getResources().
                                    getString(R.string.snaps_failed_to_post, numFailed));
                }
            } else if (!user.isPostingStoriesListEmpty()) {
                displayNameField.setVisibility(View.VISIBLE);
                usernameField.setVisibility(View.VISIBLE);
                displayNameField.setText(friend.getDisplayNameSafe());
                if (user.getNumPostingStories() == 1) {
                    usernameField.setText(R.string.posting_1_snap);
                } else {
                    usernameField.setText(
                            getContext().getResources().
                                    getString(R.string.posting_n_snaps, user.getNumPostingStories()));
                }
            } else {
                initText(view, friend);
            }
        }
    }

    /**
     * Picks the name and second line for a row without stories. The user's own stub shows the
     * first story's time with a tap-to-view hint; pending friends show "Pending..."; friends with
     * a display name show it above the username; others show one line; friends with no username
     * show the display name and a phone number.
     */
    private void initText(View view, Friend friend) {
        TextView displayNameField = (TextView) view.findViewById(R.id.name);
        TextView usernameField = (TextView) view.findViewById(R.id.secondary_text);
        displayNameField.setVisibility(View.VISIBLE);
        usernameField.setVisibility(View.VISIBLE);

        if (friend.getUsername().
                equals(User.getInstanceUnsafe().getUsername())
                && !User.getInstanceUnsafe().getMyStories().isEmpty()
                && friend.isStub()) {
            displayNameField.setText(friend.getDisplayNameSafe());
            String subtext =
                    User.getInstanceUnsafe().getMyStories().get(0).getStory().
                            getRelativeTimeSpan(getContext()) + " - " +
                            getContext().getString(R.string.tap_to_view_my_story);
            usernameField.setText(subtext);
        } else if (friend.hasUsername()) {
            if (friend.isPending()) {
                if (friend.hasDisplayName())
                    displayNameField.setText(friend.getDisplayName());
                else
                    displayNameField.setText(friend.getUsername());
                usernameField.setText("Pending...");
            } else if (friend.hasDisplayName() || (friend.hasDisplayName() &&
                    friend.hasDuplicateDisplayName())) { // if we also display their username
                displayNameField.setText(friend.getDisplayName());
                usernameField.setText(friend.getUsername());
            } else {
                if (friend.hasDisplayName())
                    displayNameField.setText(friend.getDisplayName());
                else displayNameField.setText(friend.getUsername());
                usernameField.setVisibility(View.GONE);
            }
        } else { // no username, show the phone number instead
            displayNameField.setText(friend.getDisplayName());
            String phoneNumber = friend.getPhoneNumber();
            TelephonyManager manager = (TelephonyManager)
                    mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The number is reformatted in North American style only when the network country
            // reports US; elsewhere it is shown as stored.
            if (manager.getNetworkCountryIso().toUpperCase().equals("US")) {
                Editable phoneNumberEditable = Editable.Factory.getInstance().newEditable(phoneNumber);
                PhoneNumberUtils.formatNanpNumber(phoneNumberEditable);
                phoneNumber = phoneNumberEditable.toString();
            }
            usernameField.setText(phoneNumber);
        }
    }

    /**
     * Header views are recycled through a HeaderViewHolder tag. The title comes from the
     * sectionizer for the friend at this position, and visibility and colour are reset on every
     * bind because the ME and BLOCKED cases change them.
     */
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

        Friend friend = mFilteredFriendList.get(position);
        final FriendSectionizer.FriendSection friendSection =
                mSectionizer.getFriendSectionForItem(friend, position);
        String sectionTitle = mSectionizer.getSectionTitleSafe(friendSection, friend, mContext);

        holder.text.setText(sectionTitle);

        // make the header visible again in case we recycled it
        convertView.findViewById(R.id.text).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.text)).
                setTextColor(Color.argb(0xFF, 0x9D, 0x74, 0xCB));

        if (friendSection == FriendSectionizer.FriendSection.ME) {
            // the first story item is a stub that represents myself
            // there is no point in displaying a bar for the "my stories",
            // "Me" header over it
            convertView.findViewById(R.id.text).setVisibility(View.GONE);
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
        } else if(friendSection == FriendSectionizer.FriendSection.BLOCKED) {
            ((TextView) convertView.findViewById(R.id.text)).
                    setTextColor(Color.argb(0xFF, 0x94, 0x00, 0x38));
        }

        return convertView;
    }

    /**
     * Rows whose section titles are equal get the same id and so share one header; getHeaderView
     * derives the title in the same way, so the text drawn matches the group.
     */
    @Override
    public long getHeaderId(int position) {
        // headers are grouped by their section title
        Friend friend = mFilteredFriendList.get(position);
        FriendSectionizer.FriendSection friendSection =
                mSectionizer.getFriendSectionForItem(friend, position);
        String sectionTitle = mSectionizer.getSectionTitleSafe(friendSection, friend, mContext);
        return sectionTitle.hashCode();
    }

    /**
     * Counting the filtered list keeps ListView's positions in step with the list getView reads.
     */
    @Override
    public int getCount() {
        return mFilteredFriendList.size();
    }

    /**
     * A second tap on the same friend within 450 ms posts ReplyDoubleTapEvent; a tap on any other
     * friend opens a new window for that friend. Rows with an empty username, and the user's own
     * row, are ignored. Example: tapping a friend at 0 ms and again at 300 ms replies; at 0 ms and
     * 500 ms, the runnable has cleared the candidate at 450 ms, so the second tap opens a new
     * window.
     */
    private void checkForDoubleTap(Friend friend) {
        String friendsUsername = friend.getUsername();
        if (!friendsUsername.equals("") &&
                !friendsUsername.equals(User.getInstanceUnsafe().getUsername())) {
            if (mDoubleTapToReplyFriend != null
                    && mDoubleTapToReplyFriend.getUsername().equals(friendsUsername)) {
                BusProvider.getInstance().post(new ReplyDoubleTapEvent(friendsUsername));
                clearOpenViews(); // prevent other views from becoming open
                // A replied double tap ends the window, so a third tap starts a new one.
                mDoubleTapToReplyFriend = null;
                mDoubleTapToReplyHandler.removeCallbacks(mDoubleTapToReplyRunnable);
                return;
            }
            mDoubleTapToReplyFriend = friend;
            // When this delay runs out, the runnable forgets the candidate, so a slower second tap
            // starts a new window. An earlier tap's pending delay is dropped first.
            mDoubleTapToReplyHandler.removeCallbacks(mDoubleTapToReplyRunnable);
            mDoubleTapToReplyHandler.postDelayed(mDoubleTapToReplyRunnable, 450);
        }
    }

    /**
     * Holds the title view so recycled headers skip findViewById.
     */
    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Paints the source through a clamped BitmapShader as a filled 360-degree arc on a 102x102
     * ARGB canvas, giving an anti-aliased round image. The source is not scaled: only its top-left
     * 102x102 pixels show, and a smaller source has its edge pixels stretched outward by CLAMP. A
     * null source throws at once.
     */
    private Bitmap makeCircleThumbnail(Bitmap thumbnailRectangleBitmap) {

        if (thumbnailRectangleBitmap == null)
            throw new NullPointerException();
        Bitmap circleBitmap = Bitmap.createBitmap(102, 102,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader bitmapShader = new BitmapShader(thumbnailRectangleBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        RectF rectF = new RectF(0, 0, circleBitmap.getWidth(), circleBitmap.getHeight());
        canvas.drawArc(rectF, 0, 360, true, paint);

        return circleBitmap;
    }

    /**
     * Lets the click listener fill an expandable area just before it opens, without knowing
     * whether the area holds a profile or a viewer list.
     */
    public interface ExpandableViewInflater {
        void inflateExpandableView();
    }

    /**
     * Implemented by the host; see mFriendAdapterInterface.
     */
    public interface FriendAdapterInterface {
        boolean isMyStoriesOpen();
    }

    /**
     * performFiltering runs on the Filter's worker thread and only builds a new list, while
     * publishResults runs on the UI thread, swaps mFilteredFriendList and redraws, so the list
     * getView reads changes only on the UI thread.
     */
    private class FriendFilter extends Filter {
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The result list is used as is; for an empty constraint it is mUnfilteredFriendList
            // itself.
            mFilteredFriendList = (List<Friend>) filterResults.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Friend> filteredResults = getFilteredResults(
                    charSequence == null ? null : charSequence.toString());
            FilterResults results = new FilterResults();
            results.values = filteredResults;
            return results;
        }

        /**
         * Example: constraint "xy" keeps a friend with username "xy_team" and one with display
         * name "Xylo", matched as case-insensitive prefixes. Unless some username equals "xy"
         * exactly (a case-sensitive test), a suggestion Friend named "xy" is appended.
         */
        private List<Friend> getFilteredResults(final String constraint) {

            // don't filter the first item in the friend list
            List<Friend> newFilteredList;

            if (constraint == null || constraint.length() == 0) {
                newFilteredList = mUnfilteredFriendList;
            } else {
                newFilteredList = new ArrayList<Friend>();
                boolean constraintMatchesUsername = false;
                int index = 0;
                for (Friend friend : mUnfilteredFriendList) {
                    // The first unfiltered item is skipped, so it never appears in any non-empty
                    // search result.
                    if (index++ < 1)
                        continue;
                    // Every friend after the first needs a non-null username and display name
                    // here, or toUpperCase throws.
                    if (friend.getUsername().toUpperCase().startsWith(constraint.toUpperCase()) ||
                            friend.getDisplayName().toUpperCase().startsWith(constraint.toUpperCase()))
                        newFilteredList.add(friend);
                    if (constraint.equals(friend.getUsername()))
                        constraintMatchesUsername = true; // we don't want to add a search candidate
                    // at the bottom of the list when we already have one in these results
                }

                if (!constraintMatchesUsername) { // no exact username match, so offer the
                    // typed username as a suggestion
                    Friend candidate = new Friend(constraint, User.getInstanceUnsafe());
                    candidate.setFriendAsSuggestion(true);
                    newFilteredList.add(candidate);
                }
            }
            return newFilteredList;
        }
    }

    /**
     * Remembers one row's four count views and its friend so they can be hidden while that row is
     * open and restored later; it counts as populated while mViewsIcon is set.
     */
    private class MyStoryViewsToHideWhenItemIsExpanded {
        // the views that are always visible, but we must hide when the story item is expanded
        private View mViewsIcon;
        private View mViewsNumber;
        private View mScreenshotsNumber;
        private View mScreenshotsIcon;
        private Friend mFriend;

        /**
         * Showing is limited by the counts: each pair becomes visible only when its count is above
         * zero. The screenshot test also carries the views result, so with zero views the
         * screenshot pair stays hidden. Without logbook extra data, nothing changes.
         */
        void setVisible(boolean visible) {
            if (mViewsIcon != null) {
                StoryLogbook storyLogbook = mFriend.getStoryLogbook();
                if (storyLogbook != null && storyLogbook.getStoryExtra() != null) {
                    visible = storyLogbook.getStoryExtra().getViewCount() > 0 &&
                            visible; // prevent from becoming visible if no views
                    mViewsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
                    mViewsNumber.setVisibility(visible ? View.VISIBLE : View.GONE);
                    visible = storyLogbook.getStoryExtra().getScreenshotCount() > 0 &&
                            visible; // prevent from becoming visible if no screenshots
                    mScreenshotsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
                    mScreenshotsNumber.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }

        void initialize(Friend friend, View viewsIcon, View viewsNumber,
                        View screenshotsIcon, View screenshotsNumber) {
            mViewsIcon = viewsIcon;
            mViewsNumber = viewsNumber;
            mScreenshotsNumber = screenshotsNumber;
            mScreenshotsIcon = screenshotsIcon;
            mFriend = friend;
        }

        Friend getFriend() {
            return mFriend;
        }

        boolean isPopulated() {
            return mViewsIcon != null;
        }

        /**
         * mFriend is kept, but isPopulated turns false, so setVisible does nothing until
         * initialize runs again.
         */
        void clear() {
            mViewsIcon = null;
            mViewsNumber = null;
            mScreenshotsIcon = null;
            mScreenshotsNumber = null;
        }
    }

    /**
     * The open row's area, settings button and second text line, kept so a later open can collapse
     * that row; clear leaves mFriend set.
     */
    private class FriendProfileAndSettingsButton {
        View mProfileView = null;
        View mSettingsButton = null;
        TextView mSecondaryText = null;
        Friend mFriend;

        void clear() {
            mProfileView = null;
            mSettingsButton = null;
            mSecondaryText = null;
        }
    }

    /**
     * Posts a press event when the finger goes down, and a tap event plus a double-tap check when
     * it lifts. Returning false leaves the event to the row's own handling, so the row's
     * OnClickListener still fires on a tap.
     */
    private class StoryItemTouchListener implements View.OnTouchListener {
        private int mPosition;
        private Friend mFriend;

        public StoryItemTouchListener(int position, Friend friend) {
            mPosition = position;
            mFriend = friend;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    BusProvider.getInstance().post(new StoryListPressedEvent(mPosition));
                    break;
                case MotionEvent.ACTION_UP:
                    BusProvider.getInstance().post(new StoryListTappedEvent(mFriend));
                    checkForDoubleTap(mFriend);
                    break;
            }
            return false;
        }
    }

    /**
     * Defers initFriendProfile until the row is clicked, bound to the view and friend from the
     * bind that created it.
     */
    private class FriendProfileInflater implements ExpandableViewInflater {
        View mViewToPopulate;
        Friend mFriend;

        public FriendProfileInflater(View viewToPopulate, Friend friend) {
            mViewToPopulate = viewToPopulate;
            mFriend = friend;
        }

        @Override
        public void inflateExpandableView() {
            initFriendProfile(mViewToPopulate, mFriend);
        }
    }

    /**
     * Defers rebuilding the viewer list until the story entry is clicked, using the logbook from
     * the bind that created it.
     */
    private class StoryViewersListInflater implements ExpandableViewInflater {
        LinearLayout mStoryViewersListView;
        StoryLogbook mStoryLogbook;

        public StoryViewersListInflater(LinearLayout storyViewersListView,
                                        StoryLogbook storyLogbook) {
            mStoryViewersListView = storyViewersListView;
            mStoryLogbook = storyLogbook;
        }

        @Override
        public void inflateExpandableView() {
            FriendAdapter.this.initializeStoryViewersList(mStoryViewersListView, mStoryLogbook);
        }
    }

    /**
     * Toggles one row open or closed, using the settings button's visibility as the open flag
     * (VISIBLE means open). Opening fills the area, collapses the previous row, animates this one
     * and records it as open. Closing collapses it and restores the row's second line.
     */
    private class ExpandableListItemOnClickListener implements View.OnClickListener {
        private View mExpandingArea;
        private View mSettingsButton;
        private Friend mFriend;
        private ExpandableViewInflater mExpandableViewInflater;
        private View mListItemView;
        private TextView mSecondaryText;
        private boolean mHasStories = false;

        private ExpandableListItemOnClickListener(View expandingArea, View listItemView,
                                                  Friend friend, ExpandableViewInflater expandableViewInflater,
                                                  boolean hasStories) {
            mExpandingArea = expandingArea;
            mSettingsButton = listItemView.findViewById(R.id.friend_profile_settings_button);
            mSecondaryText = (TextView) listItemView.findViewById(R.id.secondary_text);
            mFriend = friend;
            mExpandableViewInflater = expandableViewInflater;
            mListItemView = listItemView;
            mHasStories = hasStories;
        }

        @Override
        public void onClick(View view) {
            boolean isVisible = mSettingsButton.getVisibility() == View.VISIBLE;
            if (isVisible) {
                closeCurrentlyOpenViewWithAnimation();
            } else {
                // Filling before the expand animation means animateExpanding measures the area
                // with its content in place.
                if (mExpandableViewInflater != null)
                    mExpandableViewInflater.inflateExpandableView();

                // Must run before setThisAsMostRecentlyOpenedExpandableView, which overwrites the
                // holders with this row's views.
                closeLastOpenedProfile();
                // Blocked friends and suggestions open with only the settings button; their area
                // is not animated.
                if (!mFriend.isBlocked() && !mFriend.isSuggestion())
                    animateExpanding(mExpandingArea);
                mSettingsButton.setVisibility(View.VISIBLE);

                // friends with stories show the story time span in the secondary text,
                // which is replaced by the username while the item is expanded
                if (User.getInstanceUnsafe().
                        getFriendStoryCollection(mFriend.getUsername()) != null
                        && mSecondaryText != null && !mFriend.isMyStory()) {
                    mSecondaryText.setVisibility(View.VISIBLE);
                    String text = (String) mSecondaryText.getText();
                    // a hyphen means the time span and loading status are shown
                    if (text != null && text.indexOf('-') != -1)
                        mSecondaryText.setText(mFriend.getUsername());
                }
                setThisAsMostRecentlyOpenedExpandableView();
                // The count views just recorded for this row stay hidden while it is open.
                mLastOpenMyStoryIconViews.setVisible(false);
                // The position comes from the tag getView put on the area when the row was bound.
                mLastOpenPosition = (Integer) mExpandingArea.getTag();
                // A profile is requested only when the static map has no entry; the failure flag
                // is reset first so later redraws show loading rather than an earlier failure.
                if (FriendProfileInfo.sUsernamesToProfileInfo.get(mFriend.getUsername()) == null) {
                    mFriendProfileQueryFailed = false;
                    BusProvider.getInstance().post(new GetFriendProfileEvent(mFriend));
                }
            }
            // Rows built with hasStories true leave the double-tap check to their touch listener,
            // so a single tap is not counted twice.
            if (!mHasStories)
                checkForDoubleTap(mFriend);
        }

        /**
         * Also used when the open row is clicked again. Blocked friends never animated open, so
         * they skip the collapse. The text restore uses the same helper getView would pick for
         * this kind of friend, with -2 to draw the collapsed form.
         */
        public void closeCurrentlyOpenViewWithAnimation() {
            if (!mFriend.isBlocked())
                animateCollapsing(mExpandingArea);
            mSettingsButton.setVisibility(View.GONE);
            mLastOpenPosition = -1;
            mLastOpenFriendProfile.clear();
            if (mLastOpenMyStoryIconViews.isPopulated())
                displayHiddenMyStoryViews();
            // restore the secondary text that was
            // replaced while the item was expanded
            if (mFriend.isMyStory())
                initMyStoryText(mListItemView, mFriend);
            else if (mFriend.hasStories(User.getInstanceUnsafe())) {
                initStoryText(mListItemView, mFriend, -2);
            } else {
                initText(mListItemView, mFriend);
            }
        }

        /**
         * Points both shared holders at this row; the next open from any row uses them to collapse
         * this one.
         */
        private void setThisAsMostRecentlyOpenedExpandableView() {
            mLastOpenFriendProfile.mProfileView = mExpandingArea;
            mLastOpenFriendProfile.mSettingsButton = mSettingsButton;
            mLastOpenFriendProfile.mSecondaryText = mSecondaryText;
            mLastOpenFriendProfile.mFriend = mFriend;
            mLastOpenMyStoryIconViews.initialize(mFriend,
                    mListItemView.findViewById(R.id.story_views_icon),
                    mListItemView.findViewById(R.id.story_views_number),
                    mListItemView.findViewById(R.id.story_screenshot_icon),
                    mListItemView.findViewById(R.id.story_screenshot_number));
        }

        /**
         * Undoes the previously open row through the shared holders: its counts are shown again,
         * its second line is rebuilt, its area collapses and its settings button is hidden.
         * getView clears the holders if their views have since been recycled for another position.
         */
        private void closeLastOpenedProfile() {
            if (mLastOpenMyStoryIconViews.isPopulated()) // when clicking a different my story item,
                // make it so that if we go back to the first one, it will have its icons visible
                mLastOpenMyStoryIconViews.setVisible(true);

            // initStoryText changes nothing when that friend has no story collection, so such rows
            // keep their current text.
            if (mLastOpenFriendProfile.mSecondaryText != null) {
                // when our profile is closed, make visible the story
                // time span once again
                FriendAdapter.this.
                        initStoryText((ViewGroup) mLastOpenFriendProfile.
                                        mSecondaryText.getParent(),
                                mLastOpenFriendProfile.mFriend, -2);
            }
            if (mLastOpenFriendProfile.mProfileView != null) {
                animateCollapsing(mLastOpenFriendProfile.mProfileView);
            }
            if (mLastOpenFriendProfile.mSettingsButton != null)
                mLastOpenFriendProfile.mSettingsButton.setVisibility(View.GONE);
        }

        /**
         * Shows the counts, then forgets the views so later opens leave this row alone.
         */
        private void displayHiddenMyStoryViews() {
            mLastOpenMyStoryIconViews.setVisible(true);
            mLastOpenMyStoryIconViews.clear();
        }

        /**
         * Shrinks the height from its current value to 0 over 300 ms and sets GONE only at the
         * end; the layout height stays 0 afterwards, and animateExpanding starts from 0 on the
         * next open.
         */
        private void animateCollapsing(final View viewToAnimate) {
            int origHeight = viewToAnimate.getHeight();

            // animate values to 0
            ValueAnimator animator = createHeightAnimator(viewToAnimate, origHeight, 0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    viewToAnimate.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
        }

        /**
         * Measures the area with unspecified size to learn its natural height, then grows it from
         * 0. Example: a measured height of 400 px on a screen where 150 dp is 300 px stops at 300
         * px.
         */
        private void animateExpanding(View viewToAnimate) {
            viewToAnimate.setVisibility(View.VISIBLE);

            // Calculate how to fit the view, then animate the expanding
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            viewToAnimate.measure(widthSpec, heightSpec);
            ValueAnimator animator = createHeightAnimator(viewToAnimate, 0,
                    // don't ever let the height be greater than 150dp
                    Math.min(mExpandingArea.getMeasuredHeight(),
                            (int) ViewUtils.convertDpToPixel(150, mContext)));
            animator.start();
        }

        /**
         * Each frame writes the animated value into the view's layout height and sets the params
         * again, which requests a new layout; the accelerate-decelerate curve eases both ends of
         * the change.
         */
        private ValueAnimator createHeightAnimator(final View viewToAnimate, int start, int end) {
            ValueAnimator animator = ValueAnimator.ofInt(start, end);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = viewToAnimate.getLayoutParams();
                    layoutParams.height = value;
                    viewToAnimate.setLayoutParams(layoutParams);
                }
            });

            return animator;
        }
    }

}
