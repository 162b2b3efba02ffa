/*
 * Shows the user's snaps in a list and turns taps, holds and releases into loading, viewing,
 * replying and retrying snaps. The list is redrawn whenever a send broadcast or a feed event
 * arrives. The bus subscription and the broadcast receiver are registered only between onResume
 * and onPause. onFeedShown runs when the page is both resumed and visible to the user; it clears
 * the unread counters and may start a sync. A refresh hides the button until the next
 * SnapMessageFeedRefreshedEvent restores it.
 */
package com.garvirex.snapsave.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garvirex.snapsave.FeedAdapter;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.api.LoadSnapMessageMediaTask;
import com.garvirex.snapsave.api.RetrySnapTask;
import com.garvirex.snapsave.api.StorySyncTask;
import com.garvirex.snapsave.api.UploadMediaTask;
import com.garvirex.snapsave.api.SyncTask;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.ui.SnapView;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.ReplyDoubleTapEvent;
import com.garvirex.snapsave.util.eventbus.SnapMessageFeedRefreshedEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.squareup.otto.Subscribe;

/**
 * The feed page: the user's received and sent snaps with their status lines. Tapping an unloaded
 * received snap loads it, pressing and holding a loaded one shows it, a double tap replies to its
 * sender, and a tap on a failed sent snap retries it. The refresh button syncs snaps and stories.
 */
public class FeedFragment extends AccessibilityFragment {

    /**
     * Measured with SystemClock.uptimeMillis, so changes to the wall clock don't affect it.
     */
    private static final long DOUBLE_TAP_MS = 450;

    private User mUser;
    private FeedAdapter mAdapter;
    private SnapView mSnapView;
    private View mRefreshButton;
    private View mRefreshProgressBar;
    /**
     * Cleared after a double tap, so a third quick tap counts as a new first tap.
     */
    private ReceivedSnap mLastTappedSnap;
    private long mLastTapTime;

    /**
     * A snap being sent changed state (uploaded, sent or failed): its row is shown anew.
     */
    private final BroadcastReceiver mMediaSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only exists between onResume and onPause, so mAdapter has already been
            // set when it fires.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentLayout = inflater.inflate(R.layout.feed, container, false);
        mUser = User.getInstance(getActivity());

        mSnapView = (SnapView) findViewById(R.id.feed_snap_view);
        mRefreshProgressBar = findViewById(R.id.feed_refresh_progressbar);
        mRefreshButton = findViewById(R.id.feed_refresh_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // The adapter shows the User's list of snaps; the notifyDataSetChanged calls in this class
        // redraw it after that list changes.
        mAdapter = new FeedAdapter(getActivity(), R.layout.feed_item, mUser.getSnaps());
        ListView listView = (ListView) findViewById(R.id.feed_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mTapListener);
        listView.setOnItemLongClickListener(mHoldListener);
        listView.setOnTouchListener(mReleaseListener);
        return mFragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Unregistered in onPause, so each registration is paired with one unregistration.
        getActivity().registerReceiver(mMediaSentReceiver, new IntentFilter(UploadMediaTask.MEDIA_SENT_ACTION));
        mAdapter.notifyDataSetChanged();
        // A page can be resumed without being on screen, so the feed counts as shown only when it
        // is also the visible page.
        if (getUserVisibleHint()) {
            onFeedShown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        getActivity().unregisterReceiver(mMediaSentReceiver);
        mSnapView.hideSnap();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before the views exist. Requiring isResumed means onCreateView has
        // run, and the null check keeps hideSnap from running too early.
        if (isVisibleToUser && isResumed()) {
            onFeedShown();
        } else if (!isVisibleToUser && mSnapView != null) {
            mSnapView.hideSnap();
        }
    }

    /**
     * The feed has been seen: the notification counts start again, and a sync runs if the user
     * asks for one on opening the feed.
     */
    private void onFeedShown() {
        // A snap just sent from the preview is in the list already.
        mAdapter.notifyDataSetChanged();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Resets the counters of snaps and senders received since the feed was last opened.
        editor.putInt("snapsSinceLastOpened", 0);
        editor.putString("sendersSinceLastOpened", "");
        ApiHelper.safeSharedPreferencesSave(editor);
        if (mUser.syncOnFeedOpen()) {
            // The flag is cleared before refreshing, so one request triggers exactly one sync.
            mUser.setSyncOnFeedOpen(false);
            refresh();
        }
    }

    private void refresh() {
        // The button stays hidden until the next SnapMessageFeedRefreshedEvent arrives.
        mRefreshButton.setVisibility(View.INVISIBLE);
        mRefreshProgressBar.setVisibility(View.VISIBLE);
        // Both syncs run on the thread pool, so the snap sync and the story sync can run at the
        // same time.
        new SyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // null while a story sync is already running
        StorySyncTask storySyncTask = StorySyncTask.getInstance(getActivity());
        if (storySyncTask != null) {
            storySyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Posted after a sync and around each snap's loading, with an error when one failed.
     */
    @Subscribe
    public void onSnapMessageFeedRefreshedEvent(SnapMessageFeedRefreshedEvent snapMessageFeedRefreshedEvent) {
        // Any event of this kind restores the button, including events posted around loading a
        // single snap.
        mRefreshProgressBar.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();

        SnapMessageFeedRefreshedEvent.RefreshError error = snapMessageFeedRefreshedEvent.getError();
        if (error != null) {
            int messageId;
            switch (error) {
                // Authentication and storage failures get their own message; every other error
                // shows the general refresh failure.
                case AUTHENTICATION_ERROR:
                    messageId = R.string.feed_authentication_error;
                    break;
                case EXTERNAL_STORAGE_UNAVAILABLE:
                    messageId = R.string.feed_storage_unavailable;
                    break;
                default:
                    messageId = R.string.feed_refresh_failed;
                    break;
            }
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
        }
    }

    private final AdapterView.OnItemClickListener mTapListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Snap snap = mAdapter.getItem(position);
            // Only a failed sent snap reacts to a tap. It is sent again with its stored media
            // type, id, recipients, display time and video URI.
            if (snap instanceof SentSnap && snap.failed()) {
                SentSnap sentSnap = (SentSnap) snap;
                new RetrySnapTask(getActivity(), sentSnap.getMediaType(), sentSnap.getId(), sentSnap.getRecipients(),
                        sentSnap.getDisplayTime(), mAdapter, sentSnap.getVideoUriString())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (snap instanceof ReceivedSnap) {
                ReceivedSnap receivedSnap = (ReceivedSnap) snap;
                // A load starts only for a snap that is not loaded, not loading and not viewed, so
                // repeated taps don't start a second load.
                if (!receivedSnap.isLoaded() && !receivedSnap.isLoading() && !receivedSnap.hasBeenViewed()) {
                    new LoadSnapMessageMediaTask(receivedSnap, mUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Checked for every received snap, whether or not a load was started.
                checkForDoubleTap(receivedSnap);
            }
        }
    };

    /**
     * A second tap on the same received snap within DOUBLE_TAP_MS replies to its sender.
     */
    private void checkForDoubleTap(ReceivedSnap snap) {
        long now = SystemClock.uptimeMillis();
        // For example, taps on the same snap at 1000 ms and 1300 ms are 300 ms apart, under 450,
        // so they reply. A second tap at 1500 ms is 500 ms apart, so it only becomes the new first
        // tap.
        if (snap == mLastTappedSnap && now - mLastTapTime < DOUBLE_TAP_MS) {
            mLastTappedSnap = null;
            BusProvider.getInstance().post(new ReplyDoubleTapEvent(snap.getSender()));
        } else {
            mLastTappedSnap = snap;
            mLastTapTime = now;
        }
    }

    /**
     * Holding a loaded, unviewed snap shows it. While one snap counts down, no other is
     * shown.
     */
    private final AdapterView.OnItemLongClickListener mHoldListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Snap snap = mAdapter.getItem(position);
            if (!(snap instanceof ReceivedSnap)) {
                // Returning false leaves the long press unconsumed, as it does for any snap that
                // isn't shown.
                return false;
            }
            ReceivedSnap receivedSnap = (ReceivedSnap) snap;
            if (receivedSnap.isLoaded() && !receivedSnap.hasBeenViewed()
                    && (receivedSnap.isTimerRunning() || !SnapUtils.isATimerRunning())) {
                mSnapView.showSnap(getActivity(), receivedSnap, mUser, mAdapter, false, false);
                return true;
            }
            return false;
        }
    };

    /**
     * Lifting the finger hides the snap; while it shows, the list does not scroll.
     */
    private final View.OnTouchListener mReleaseListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While no snap is shown, returning false lets the list handle the touch as usual.
            if (mSnapView.getVisibility() != View.VISIBLE) {
                return false;
            }
            int action = event.getAction();
            // Only a release or a cancel hides the snap; every other event is consumed by the true
            // below.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSnapView.hideSnap();
            }
            return true;
        }
    };
}
