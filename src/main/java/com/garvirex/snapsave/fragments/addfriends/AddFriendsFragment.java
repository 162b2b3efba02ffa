/*
 * Shows the add-friends screen: a two-tab pager (friends who added me, contacts), a search mode
 * that swaps the tabs for a search list, and a refresh button. onCreateView builds the pages and
 * tabs, then wires the search, refresh, back and continue buttons. Tab clicks and page swipes each
 * update the other, so the tab underline and the visible page stay in step. While resumed, the
 * fragment listens on the event bus to leave search mode or reload the search list. The page
 * fragments are kept in mPages so that onDestroyView can remove them when this screen is removed.
 */
package com.garvirex.snapsave.fragments.addfriends;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.api.FindFriendsTask;
import com.garvirex.snapsave.api.SyncTask;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.ViewUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.ContactsOnSnapchatUpdatedEvent;
import com.garvirex.snapsave.util.eventbus.DeactivateSearchViewEvent;
import com.garvirex.snapsave.util.eventbus.FriendActionCompletedEvent;
import com.garvirex.snapsave.util.eventbus.SearchViewActivatedEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AddFriendsFragment extends AccessibilityFragment {

    /**
     * Tab ids are matched again in onTabChanged, where FRIENDS_WHO_ADDED_ME_TAB_ID maps to page 0,
     * CONTACTS_TAB_ID to page 1, and any other id throws.
     */
    private static final String FRIENDS_WHO_ADDED_ME_TAB_ID = "Friends Who Added Me";
    private static final String CONTACTS_TAB_ID = "Contacts";
    private InputMethodManager mInputManager;
    /**
     * When true, the up arrow is hidden, the bottom panel with the continue button stays visible,
     * and the pager opens on the contacts page (1) instead of page 0.
     */
    private boolean mIsNewUser;
    private EditText mSearchBar;
    private SearchContactsView mSearchContactsView;
    /**
     * True from activateSearchView until deactivateSearchView; the search button toggles on it,
     * and the back area presses Back twice while it is set.
     */
    private boolean mSearchViewActivated;
    /**
     * Filled in setUpTabsAndPager and read in onDestroyView to remove each page.
     */
    private List<Fragment> mPages;

    /**
     * The flag is not kept in arguments, so an instance built through this constructor always
     * behaves as an existing user.
     */
    public AddFriendsFragment() {
        this(false);
    }

    public AddFriendsFragment (boolean isNewUser) {
        mIsNewUser = isNewUser;
    }

    //retain instance across configuration changes
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mIsNewUser and mPages across a configuration change, while
        // onCreateView still rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Otto delivers events only to registered objects, so events posted while this fragment is
        // paused never reach its handlers.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * The pages are in the activity's fragment manager, so they go when this screen is removed;
     * else the next pager would find them by their tags and show them with their views still in
     * this one. With the activity, its fragment manager and the pages go too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isRemoving is false when the view is torn down for other reasons, so the pages are left
        // in place then.
        if (isRemoving()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            for (Fragment page : mPages) {
                transaction.remove(page);
            }
            // commitAllowingStateLoss does not throw if the activity has already saved its state.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentLayout = inflater.inflate(R.layout.add_friends, container, false);
        ViewUtils.addMarginToWindowToAvoidShifting(getWindow(), mFragmentLayout, getActivity());
        setUpTabsAndPager();

        mSearchBar = (EditText) findViewById(R.id.search_bar);
        mInputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mSearchContactsView = (SearchContactsView) findViewById(R.id.search_list);
        // SearchContactsView is added as a TextWatcher, so every edit to the search bar, including
        // the clear in deactivateSearchView, is passed to it.
        mSearchBar.addTextChangedListener(mSearchContactsView);

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both enters and leaves search mode, chosen by mSearchViewActivated.
                if(mSearchViewActivated){
                    deactivateSearchView();
                    // Home leaves search on Back until told it has ended.
                    BusProvider.getInstance().post(new DeactivateSearchViewEvent());
                }else{
                    activateSearchView();
                }
            }
        });

        //set up the refresh button
        final FrameLayout refreshButton = (FrameLayout)findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays unclickable and shows the spinner until every task started
                // below has finished.
                refreshButton.setClickable(false);
                findViewById(R.id.refresh_progressbar).setVisibility(View.VISIBLE);
                findViewById(R.id.refresh_imageview).setVisibility(View.INVISIBLE);

                boolean accessGivenToContacts = User.getInstanceUnsafe().hasGivenSnapchatAccessToContacts();
                // The latch serves as a counter of tasks still running: 2 with contact access
                // (find friends and sync), otherwise 1. Each onPostExecute counts down, and the
                // one that reaches 0 restores the button. For example, with access given, if sync
                // ends first the count drops to 1 and nothing changes, and the find-friends result
                // then brings it to 0. Nothing ever awaits the latch.
                final CountDownLatch countDownLatch = new CountDownLatch(accessGivenToContacts ? 2 : 1);

                if (accessGivenToContacts) {
                    //do "find friends", but only if user already gave permission
                    FindFriendsTask findFriendsTask = new FindFriendsTask(getActivity()){
                        @Override
                        protected void onPostExecute(ServerResponse response) {
                            // The task's own result handling runs before the count is updated.
                            super.onPostExecute(response);
                            countDownLatch.countDown();
                            if (countDownLatch.getCount() == 0) {
                                refreshButton.setClickable(true);
                                findViewById(R.id.refresh_progressbar).setVisibility(View.INVISIBLE);
                                findViewById(R.id.refresh_imageview).setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    findFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                //do "sync"
                SyncTask syncTask = new SyncTask(getActivity()) {
                    @Override
                    protected void onPostExecute(ServerResponse response) {
                        super.onPostExecute(response);
                        countDownLatch.countDown();
                        if (countDownLatch.getCount() == 0) {
                            refreshButton.setClickable(true);
                            findViewById(R.id.refresh_progressbar).setVisibility(View.INVISIBLE);
                            findViewById(R.id.refresh_imageview).setVisibility(View.VISIBLE);
                        }
                    }
                };
                // Sync always runs, whether or not contact access was given.
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // A new user leaves this screen only through the continue button.
        if (mIsNewUser) {
            //don't show the back button
            findViewById(R.id.up_arrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.add_friends_back_button_area).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchViewActivated) {
                        getActivity().onBackPressed(); //do once to exit out of search mode
                    }
                    getActivity().onBackPressed(); //exit out of friends fragment
                }
            });
        }

        // The bottom panel exists only for new users, and its continue button acts as Back.
        if (mIsNewUser) {
            findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            findViewById(R.id.bottom_panel).setVisibility(View.GONE);
        }

        return mFragmentLayout;
    }

    private void activateSearchView(){
        // The flag is set first, so a DeactivateSearchViewEvent arriving from now on will close
        // search.
        mSearchViewActivated = true;
        findViewById(R.id.top_panel_title).setVisibility(View.GONE);
        mSearchBar.setVisibility(View.VISIBLE);
        mSearchBar.requestFocus();
        mInputManager.showSoftInput(mSearchBar, 0);

        // Tells other subscribers that search mode is on; the matching DeactivateSearchViewEvent
        // ends it.
        BusProvider.getInstance().post(new SearchViewActivatedEvent());

        // The search list takes the tab host's place until deactivateSearchView swaps them back.
        findViewById(R.id.tabHost).setVisibility(View.GONE);
        findViewById(R.id.search_list).setVisibility(View.VISIBLE);
    }

    private void deactivateSearchView(){
        mSearchViewActivated = false;
        findViewById(R.id.top_panel_title).setVisibility(View.VISIBLE);
        // Clearing the text also notifies mSearchContactsView through its TextWatcher.
        mSearchBar.setText("");
        mSearchBar.clearFocus();
        // Hiding the keyboard needs a window token, which comes from the fragment's root view.
        mInputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // INVISIBLE keeps the bar's space in the layout, unlike GONE used for the title when
        // searching.
        mSearchBar.setVisibility(View.INVISIBLE);

        findViewById(R.id.tabHost).setVisibility(View.VISIBLE);
        findViewById(R.id.search_list).setVisibility(View.GONE);
    }

    @Subscribe
    public void onDeactivateSearchViewEvent(DeactivateSearchViewEvent deactivateSearchViewEvent) {
        // Acts only while in search mode, then posts the event again. Because the flag is already
        // cleared, the re-posted event reaching this handler does nothing, so there is no loop.
        if(mSearchViewActivated){
            deactivateSearchView();
            BusProvider.getInstance().post(new DeactivateSearchViewEvent());
        }
    }

    @Subscribe
    public void onContactsOnSnapchatUpdatedEvent(ContactsOnSnapchatUpdatedEvent contactsOnSnapchatUpdatedEvent) {
        // The search list is rebuilt whenever the contacts or a friend's state change, even when
        // search mode is off.
        mSearchContactsView.updateSearchList();
    }

    @Subscribe
    public void onFriendActionCompletedEvent(FriendActionCompletedEvent friendActionCompletedEvent) {
        mSearchContactsView.updateSearchList();
    }

    private void setUpTabsAndPager() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new FriendsWhoAddedMeFragment());
        fragments.add(new ContactBookFragment());
        // The same list object is given to the adapter, so tab index, page position and mPages
        // index agree.
        mPages = fragments;
        MyPagerAdapter pageAdapter = new MyPagerAdapter(getFragmentManager(), fragments);
        final ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);

        final TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before tabs can be added.
        tabHost.setup();

        //set up tab for "friends who added me"
        final TabHost.TabSpec friendsWhoAddedMeTab = tabHost.newTabSpec(FRIENDS_WHO_ADDED_ME_TAB_ID);
        final View friendsWhoAddedTabView = createTabView(R.drawable.add_friend_tab_add_friends_selector);
        friendsWhoAddedMeTab.setIndicator(friendsWhoAddedTabView);
        // Both tabs use the same pager as their content, so a tab change only switches the pager's
        // page through the listener below.
        friendsWhoAddedMeTab.setContent(R.id.viewpager);
        tabHost.addTab(friendsWhoAddedMeTab);

        //set up tab for "contacts on snapchat"
        final TabHost.TabSpec contactsOnAndOffSnapchatTab = tabHost.newTabSpec(CONTACTS_TAB_ID);
        final View addContactsTabView = createTabView(R.drawable.add_friend_tab_contacts_selector);
        contactsOnAndOffSnapchatTab.setIndicator(addContactsTabView);
        contactsOnAndOffSnapchatTab.setContent(R.id.viewpager);
        tabHost.addTab(contactsOnAndOffSnapchatTab);

        //Set up event when user clicks on heading for each tab
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The picked tab's underline grows, the other one shrinks, and the pager moves to
                // the matching page.
                if (tabId.equals(FRIENDS_WHO_ADDED_ME_TAB_ID)) {
                    //make FRIENDS_WHO_ADDED_ME_TAB_ID's tab's underline "big", and normal size for the other tab
                    expandUnderline(friendsWhoAddedTabView);
                    shrinkUnderline(addContactsTabView);
                    pager.setCurrentItem(0);
                }
                else if (tabId.equals(CONTACTS_TAB_ID)) {
                    expandUnderline(addContactsTabView);
                    shrinkUnderline(friendsWhoAddedTabView);
                    pager.setCurrentItem(1);
                }
                else {
                    throw new RuntimeException("Unexpected tabId: " + tabId);
                }
            }
        });

        //react to user swiping page to a new page
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the tab fires onTabChanged, which asks the pager for the page it
                // already shows; that is how a swipe also moves the underline.
                tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //set default view to "contacts on and off snapchat"
        pager.setCurrentItem(1);

        //existing users start on "friends who added me"
        if (!mIsNewUser) {
            // An existing user goes from page 1 to page 0 and ends on page 0, and a new user stays
            // on page 1. Each change reaches the tab host through onPageSelected.
            pager.setCurrentItem(0);
        }
    }

    private View createTabView(int resourceForSelector) {
        // The indicator is inflated with no parent. Its icon's background is the given selector
        // drawable.
        View topView = LayoutInflater.from(getActivity()).inflate(R.layout.add_friends_tabs,null);
        topView.findViewById(R.id.add_friend_tab_icon).setBackgroundResource(resourceForSelector);
        return topView;
    }

    private void expandUnderline(View snapchatTabView) {
        View tabUnderline = snapchatTabView.findViewById(R.id.add_friend_tab_underline);
        // The underline's height scales from 0.5 to 0.9 while its width stays 1, pivoting on its
        // bottom edge, so it grows upward. For example, a 10 px underline goes from 5 px to 9 px.
        // fillAfter keeps the 0.9 scale after the 110 ms run.
        ScaleAnimation animate = new ScaleAnimation(1.f, 1.f, 0.5f, 0.9f,
                Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 1.f);
        animate.setDuration(110);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setFillAfter(true);
        tabUnderline.startAnimation(animate);
    }

    private void shrinkUnderline(View snapchatTabView) {
        View tabUnderline = snapchatTabView.findViewById(R.id.add_friend_tab_underline);
        // This is the reverse of expandUnderline, 0.9 down to 0.5, and it stays at 0.5 afterward.
        // An underline that was never expanded is first drawn at 0.9 and then shrinks.
        ScaleAnimation animSmall = new ScaleAnimation(1.f, 1.f, 0.9f, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 1.f);
        animSmall.setDuration(110);
        animSmall.setInterpolator(new DecelerateInterpolator());
        animSmall.setFillAfter(true);
        tabUnderline.startAnimation(animSmall);
    }

    /**
     * Serves the fragments built in setUpTabsAndPager, where position equals tab index.
     * FragmentPagerAdapter calls getItem only for pages not already in the fragment manager.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * This is the list built in setUpTabsAndPager, so getItem(0) is the friends-who-added-me
         * page and getItem(1) is the contacts page.
         */
        private List<Fragment> fragments;

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to getCount()-1 makes the list throw IndexOutOfBoundsException.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
