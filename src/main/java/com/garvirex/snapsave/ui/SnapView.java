package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.UpdateSnapsTask;
import com.garvirex.snapsave.feed.SnapViewingSession;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.OptionCountDownTimer;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.cache.CacheType;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapMessageViewingEvent;

/**
 * Full-screen viewer for a received snap: its picture from the snap image cache (a video from the
 * snap video cache plays in a SnapVideoView), its caption and a countdown of its display time. When the time is up the snap is viewed and the server is told.
 * Hiding the view early stops the countdown only if it was started as cancellable; otherwise the
 * list row keeps counting down (mTimerIsOnListView).
 */
public class SnapView extends FrameLayout {

    private static final long COUNTDOWN_INTERVAL_MS = 100;

    /**
     * True when the list holding the snap shows its countdown, so the list is redrawn on each tick.
     */
    protected boolean mTimerIsOnListView = true;
    protected ReceivedSnap mSnap;
    protected StoryCollection mStoryCollection;
    protected Friend mFriend;
    protected OptionCountDownTimer mCountdownTimer;

    private BaseAdapter mListener;
    private User mUser;
    private boolean mIsMyStory;
    private SnapViewingSession mViewingSession;
    private ImageView mImageView;
    private SnapVideoView mVideoView;
    private TextView mCaptionView;
    private TextView mTimerView;

    public SnapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.snap_view, this, true);
        mImageView = (ImageView) findViewById(R.id.snap_view_image);
        mVideoView = (SnapVideoView) findViewById(R.id.snap_view_video);
        mCaptionView = (TextView) findViewById(R.id.snap_view_caption);
        mTimerView = (TextView) findViewById(R.id.snap_view_timer);
    }

    /**
     * Shows the snap and starts its countdown, unless it is already counting down (held again).
     * A snap whose picture or video is not in the cache is not shown.
     *
     * @param listener the adapter of the list holding the snap, redrawn as the snap changes
     * @param isMyStory true for one of the user's own stories, which is not marked viewed
     * @param isSnapTimerCancellable true if hiding the snap also stops its countdown
     */
    public void showSnap(Context context, ReceivedSnap snapToView, User myUser, BaseAdapter listener,
                         boolean isMyStory, boolean isSnapTimerCancellable) {
        Bitmap picture = snapToView.isVideo() ? null : Caches.SNAP_IMAGE_CACHE.getBitmap(context, snapToView.getId(), null);
        File video = snapToView.isVideo() ? getVideoFile(snapToView) : null;
        if (picture == null && video == null) {
            Timber.w("No media cached for snap %s", snapToView.getId());
            return;
        }
        mSnap = snapToView;
        mUser = myUser;
        mListener = listener;
        mIsMyStory = isMyStory;

        mImageView.setImageBitmap(picture);
        if (video != null) {
            mVideoView.setVideoPath(video.getPath());
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.start();
        }
        String caption = snapToView.getCaptionText();
        if (caption != null && caption.length() > 0) {
            mCaptionView.setText(caption);
            mCaptionView.setVisibility(View.VISIBLE);
        } else {
            mCaptionView.setVisibility(View.GONE);
        }
        setVisibility(View.VISIBLE);
        mViewingSession = new SnapViewingSession(snapToView.getSender(), snapToView.getId(), System.currentTimeMillis());

        if (snapToView.isTimerRunning()) {
            mTimerView.setText(snapToView.getTimeLeftString());
        } else {
            startCountdown(snapToView, isSnapTimerCancellable);
        }
        BusProvider.getInstance().post(new SnapMessageViewingEvent());
    }

    private void startCountdown(final ReceivedSnap snap, boolean isCancellable) {
        final long displayTimeMs = (long) (snap.getCanonicalDisplayTime() * 1000);
        snap.setTimeLeft(snap.getCanonicalDisplayTime());
        mTimerView.setText(Integer.toString(getTimeLeftToDisplay(displayTimeMs)));
        mCountdownTimer = new OptionCountDownTimer(displayTimeMs, COUNTDOWN_INTERVAL_MS, isCancellable) {
            @Override
            public void onTick(long millisUntilFinished) {
                snap.setTimeLeft(millisUntilFinished / 1000.0);
                mTimerView.setText(Integer.toString(getTimeLeftToDisplay(millisUntilFinished)));
                if (mTimerIsOnListView && mListener != null) {
                    mListener.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinish() {
                finishViewing(snap);
            }
        }.start();
    }

    private void finishViewing(ReceivedSnap snap) {
        if (mIsMyStory) {
            snap.setTimeLeft(0);
        } else {
            snap.markViewed();
            notifyServerOfViewingEvent();
        }
        hideView();
        optionalBusEventOnTimerFinish(snap, mStoryCollection, mFriend);
        if (mListener != null) {
            mListener.notifyDataSetChanged();
        }
    }

    /**
     * Queues the viewed snap for "/bq/update_snaps" and sends the queue.
     */
    protected void notifyServerOfViewingEvent() {
        SnapUtils.addSnapToListOfUpdates(mSnap);
        new UpdateSnapsTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the snap, as when the finger is lifted. A cancellable countdown stops here.
     */
    public void hideSnap() {
        hideView();
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    private void hideView() {
        if (getVisibility() == View.VISIBLE && mViewingSession != null) {
            setVisibility(View.GONE);
            mImageView.setImageBitmap(null);
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.GONE);
            mViewingSession.stoppedViewingAt(System.currentTimeMillis());
            mUser.addViewingSession(mViewingSession);
        }
    }

    private static File getVideoFile(ReceivedSnap snap) {
        try {
            File file = FileUtils.getFile(snap.getId(), CacheType.SNAP_VIDEOS);
            return file.isFile() ? file : null;
        } catch (ExternalStorageUnavailableException e) {
            Timber.w("No storage for the video of snap %s", snap.getId());
            return null;
        }
    }

    /**
     * Whole seconds shown for the time left, rounded up: 2.1 s shows 3.
     */
    protected int getTimeLeftToDisplay(long millisUntilFinished) {
        return (int) Math.ceil(millisUntilFinished / 1000.0);
    }

    /**
     * Runs when a snap's time is up: the camera's unopened count changes.
     */
    protected void optionalBusEventOnTimerFinish(ReceivedSnap snap, StoryCollection stories, Friend friend) {
        BusProvider.getInstance().post(new SnapMessageViewingEvent());
    }
}
