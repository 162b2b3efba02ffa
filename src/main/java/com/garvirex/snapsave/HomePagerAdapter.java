package com.garvirex.snapsave;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garvirex.snapsave.camera.CameraPreviewFragment;
import com.garvirex.snapsave.feed.FeedFragment;
import com.garvirex.snapsave.util.SnapchatFragmentPagerAdapter;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;

import java.util.ArrayList;
import java.util.List;


/**
 * Three fixed pages: feed, camera and friends. Every fragment created is recorded so that
 * removeAllFragments can remove it later.
 */
public class HomePagerAdapter extends SnapchatFragmentPagerAdapter {
    
    private static final int NUM_PAGES = 3;
    private List<AccessibilityFragment> mPagerFragments = new ArrayList<AccessibilityFragment>();
    private FragmentManager mFragmentManager;
    
    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }
    
    @Override
    public Fragment getItem(int screenNumber) {
        // Screen numbers outside 0 to 2 return null.
        Fragment fragment = null;
        Timber.d("Creating pager fragments");
        AccessibilityFragment myFriendsFragment;
        switch (screenNumber) {
            case 0:
                fragment = new FeedFragment();
                // Each call appends until removeAllFragments removes them all and empties the
                // list.
                mPagerFragments.add((FeedFragment)fragment);
                break;
            case 1:
                fragment = new CameraPreviewFragment();
                mPagerFragments.add((CameraPreviewFragment)fragment);
                break;
            case 2:
                myFriendsFragment = new MyFriendsFragment();
                mPagerFragments.add(myFriendsFragment);
                fragment = myFriendsFragment;
                break;
        }
        return fragment;
    }
    
    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    public void removeAllFragments() {
        for (AccessibilityFragment fragment : mPagerFragments) {
            // Each fragment is removed in its own transaction and commit.
            mFragmentManager.beginTransaction().remove(fragment).commit();
        }
        mPagerFragments.clear();
    }
}
