/*
 * Lets fragment subclasses call findViewById, getWindow, registerReceiver and similar helpers
 * without a prefix. Every helper except findViewById goes through getActivity, so they only work
 * while the fragment is attached to an activity. findViewById instead searches mFragmentLayout,
 * which a subclass must assign before calling it.
 */
package com.garvirex.snapsave.util.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

// Forwards common Activity methods to the hosting activity so subclasses can call them directly.
public class AccessibilityFragment extends Fragment {

    /**
     * Root view that findViewById searches; nothing in this class assigns it, so it stays null
     * until a subclass does.
     */
    protected View mFragmentLayout;
    /**
     * Starts false and is not changed in this class; subclasses set and read it.
     */
    protected boolean mFragmentIsVisible = false;

    protected View findViewById(int id) {
        return mFragmentLayout.findViewById(id);
    }

    protected Window getWindow() {
        return getActivity().getWindow();
    }

    protected Intent getIntent() {
        return getActivity().getIntent();
    }

    protected AssetManager getAssets() {
        return getActivity().getAssets();
    }

    protected Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    /**
     * The receiver is registered on the host activity, so unregisterReceiver must run while that
     * same activity hosts the fragment.
     */
    protected void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    protected void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    protected void startService(Intent intent) {
        getActivity().startService(intent);
    }

    protected void requestWindowFeature(int featureId) {
        getActivity().requestWindowFeature(featureId);
    }

    protected void setRequestedOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
    }

    protected void sendBroadcast(Intent intent) {
        getActivity().sendBroadcast(intent);
    }
}
