/*
 * Shows the saved stories as a grid: the layout is inflated, the close button hands control to the
 * activity's back navigation, and a fixed GalleryParamValues pointing at the stories directory is
 * passed to a GridAdapter attached to the grid view. The fragment instance is retained across
 * configuration changes. Private helpers also swap the tab host for a search list while showing or
 * hiding the soft keyboard, and animate a tab's underline between half and nine-tenths of its
 * height.
 */
package com.garvirex.snapsave.fragments.addfriends;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.gallery.data.GalleryParamValues;
import com.garvirex.snapsave.gallery.data.GridAdapter;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SearchViewActivatedEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;

/**
 * Fragment showing a grid of the saved stories.
 */
public class GalleryFragment extends AccessibilityFragment {

    /*
     * Tag Identifiers for the 2 different tabs
	 */
    private static final String FRIENDS_WHO_ADDED_ME_TAB_ID = "Friends Who Added Me";

    private static final String CONTACTS_TAB_ID = "Contacts";


    /**
     * Set only by the constructor, so it is false whenever the no-argument constructor creates the
     * fragment.
     */
    private boolean mIsNewUser;
    /**
     * True from activateSearchView until deactivateSearchView runs.
     */
    private boolean mSearchViewActivated;
    private EditText mSearchBar;

    private SearchContactsView mSearchContactsView;

    /**
     * Reassigned on every onCreateView, so a recreated view always gets freshly built values.
     */
    private GalleryParamValues paramValues;

    private InputMethodManager mInputManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("heisenberg", "galleryfragment onCreateView");
        View fragmentLayout = inflater.inflate(R.layout.gallery_main,
                container, false);

        // Set up the close button
        fragmentLayout.findViewById(R.id.exit_gallery_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing is delegated to the activity, which decides whether this pops
                        // the fragment or finishes the screen.
                        getActivity().onBackPressed();
                    }
                });
        paramValues = parseIntent();

        // Scoping AQuery to fragmentLayout makes the id lookup search this inflated layout, which
        // is not yet attached as the fragment's view.
        AQuery gridAq = new AQuery(getActivity(), fragmentLayout);
        gridAq.id(R.id.gallery_grid_view).adapter(
                new GridAdapter(getActivity(), R.layout.gallery_grid_item,
                        paramValues));

        // Final assignment of the view to the fragments view
        this.mFragmentLayout = fragmentLayout;

        return fragmentLayout;
    }


    /**
     * Reads no intent; every value is fixed here, with the path taken from FileUtils at call time.
     */
    private GalleryParamValues parseIntent() {
        GalleryParamValues.Builder paramsBuilder = new GalleryParamValues.Builder();
        paramsBuilder.setPath(FileUtils.getZwunkStoriesDirectory()
                                .toString());
        paramsBuilder.setShowImages(true);
        paramsBuilder.setShowVideo(true);
        // With traversal off, only the stories directory itself is used as the source.
        paramsBuilder.setShowTraverse(false);
        paramsBuilder.setDownSampling(true);
        return paramsBuilder
                .createGalleryParamValues();
    }

    /**
     * Constructor for the fragment. No other arguments other than if it is a new user.
     *
     * @param isNewUser - If the user is new.
     */
    public GalleryFragment(boolean isNewUser) {
        mIsNewUser = isNewUser;
    }


    /**
     * Android re-creates fragments through a public no-argument constructor, which here means
     * isNewUser is false.
     */
    public GalleryFragment() {
        this(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives rotation, so fields set in the constructor outlive the activity's
        // re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    /**
     * The bar is made visible and focused before showSoftInput, because the keyboard only opens
     * for a focused, shown view. The event is posted after the bar is ready, and the tab host is
     * then replaced by the search list.
     */
    private void activateSearchView() {
        mSearchViewActivated = true;

        findViewById(R.id.top_panel_title).setVisibility(View.GONE);

        mSearchBar.setVisibility(View.VISIBLE);
        mSearchBar.requestFocus();
        mInputManager.showSoftInput(mSearchBar, 0);

        BusProvider.getInstance().post(new SearchViewActivatedEvent());

        findViewById(R.id.tabHost).setVisibility(View.GONE);
        findViewById(R.id.search_list).setVisibility(View.VISIBLE);
    }

    private void deactivateSearchView() {
        mSearchViewActivated = false;

        findViewById(R.id.top_panel_title).setVisibility(View.VISIBLE);

        mSearchBar.setText("");
        mSearchBar.clearFocus();
        // The fragment's root view supplies the window token, so getView() must be non-null when
        // this runs.
        mInputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // INVISIBLE keeps the bar's layout space, unlike the title, which was GONE.
        mSearchBar.setVisibility(View.INVISIBLE);

        findViewById(R.id.tabHost).setVisibility(View.VISIBLE);
        findViewById(R.id.search_list).setVisibility(View.GONE);
    }



    /**
     * A null parent means the root's layout params from add_friends_tabs are not applied. The icon
     * is set as a background, so it stretches to the view's bounds.
     */
    private View createTabView(int iconId) {
        View tabView = LayoutInflater.from(getActivity()).inflate(
                R.layout.add_friends_tabs, null);
        View tabIconImage = tabView.findViewById(R.id.add_friend_tab_icon);
        tabIconImage.setBackgroundResource(iconId);
        return tabView;
    }

    private void expandUnderline(View tabView) {
        View tabUnderline = tabView
                .findViewById(R.id.add_friend_tab_underline);
        // Only the Y axis changes, from 0.5 to 0.9 of the height. The pivot at 1f RELATIVE_TO_SELF
        // is the bottom edge, so the underline grows upward. The X pivot has no effect because X
        // stays at 1.
        ScaleAnimation scaleY = new ScaleAnimation(1, 1, 0.5f, 0.9f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        scaleY.setDuration(110);
        scaleY.setInterpolator(new DecelerateInterpolator());
        // Without fillAfter, the underline would snap back to full height after the 110 ms
        // animation.
        scaleY.setFillAfter(true);
        tabUnderline.startAnimation(scaleY);
    }

    private void shrinkUnderline(View tabView) {
        View tabUnderline = tabView
                .findViewById(R.id.add_friend_tab_underline);
        // This is the reverse of expandUnderline, scaling from 0.9 down to 0.5 around the same
        // bottom-edge pivot.
        ScaleAnimation scaleY = new ScaleAnimation(1, 1, 0.9f, 0.5f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        scaleY.setDuration(110);
        scaleY.setInterpolator(new DecelerateInterpolator());
        scaleY.setFillAfter(true);
        tabUnderline.startAnimation(scaleY);
    }
}
