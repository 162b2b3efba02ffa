package com.garvirex.snapsave.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages that are fragments. Each page's fragment is added to the pager once, tagged with the
 * pager id and its position, and is only detached when the pager lets it go, so its state is
 * kept. The page shown is the only one with a visible menu and a true user-visible hint; a page
 * that is still being added gets them once its transaction has run, so it already has its
 * activity when it hears that it is shown. All changes of one pager update go into one
 * transaction.
 */
public abstract class SnapchatFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurrentTransaction = null;
    private Fragment mCurrentPrimaryItem = null;
    private boolean mPrimaryItemShowPending = false;

    public SnapchatFragmentPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Creates the fragment for a page; called only when the page has no fragment yet.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }

        String tag = makeFragmentName(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurrentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurrentTransaction.add(container.getId(), fragment, tag);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        mCurrentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            mCurrentPrimaryItem = fragment;
            mPrimaryItemShowPending = fragment != null;
            if (fragment != null && mCurrentTransaction == null) {
                showPrimaryItem();
            }
        }
    }

    private void showPrimaryItem() {
        mPrimaryItemShowPending = false;
        mCurrentPrimaryItem.setMenuVisibility(true);
        mCurrentPrimaryItem.setUserVisibleHint(true);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurrentTransaction != null) {
            mCurrentTransaction.commitAllowingStateLoss();
            mCurrentTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
        if (mPrimaryItemShowPending) {
            showPrimaryItem();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeFragmentName(int viewId, int position) {
        return "pager:" + viewId + ":" + position;
    }
}
