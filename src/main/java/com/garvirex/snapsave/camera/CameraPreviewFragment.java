package com.garvirex.snapsave.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirex.snapsave.LandingPageActivity;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.camera.cameraview.CameraView;
import com.garvirex.snapsave.camera.cameraview.VideoCamera;
import com.garvirex.snapsave.camera.cameraview.VideoEvent;
import com.garvirex.snapsave.camera.cameraview.VideoEventListener;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.ui.VideoProgressBar;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.cache.Storage;
import com.garvirex.snapsave.util.eventbus.AddFriendsPageVisitedEvent;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.CameraButtonPressedEvent;
import com.garvirex.snapsave.util.eventbus.CameraStateEvent;
import com.garvirex.snapsave.util.eventbus.CancelReplyEvent;
import com.garvirex.snapsave.util.eventbus.HardwareKeyEvent;
import com.garvirex.snapsave.util.eventbus.HideTitleBarEvent;
import com.garvirex.snapsave.util.eventbus.LockScreenOpenedEvent;
import com.garvirex.snapsave.util.eventbus.RefreshCameraNotificationBoxesEvent;
import com.garvirex.snapsave.util.eventbus.RemoveViewedStoriesEvent;
import com.garvirex.snapsave.util.eventbus.ReplyDoubleTapEvent;
import com.garvirex.snapsave.util.eventbus.SnapMessageFeedRefreshedEvent;
import com.garvirex.snapsave.util.eventbus.SnapMessageViewingEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.garvirex.snapsave.util.fragment.FragmentPageChangeCallback;
import com.squareup.otto.Subscribe;

public class CameraPreviewFragment extends AccessibilityFragment implements VideoEventListener {

    private ImageButton mGoToFeedButton;

    private ImageButton mCameraFlashOnButton;
    private ImageButton mCameraFlashOffButton;
    private ImageButton mCameraSwitchButton;

    private Button mTakeSnapButton;
    private VideoProgressBar mVideoProgressBar;

    private SharedPreferences mSharedPreferences;

    private boolean hardwareKeyIsDown = false;

    private CameraView mCameraView;

    private boolean mUserRequestingRecord = false;

    private boolean mRecordingVideo = false;

    private int mPreferredCameraNum = 0;

    private SharedPreferences.Editor mSharedPreferencesEditor;

    private FragmentPageChangeCallback mPageChangeCallback;

    private boolean mDoubleTapCameraToggle = false;

    private Handler mDoubleTapCameraToggleHandler = new Handler();

    private Runnable mDoubleTapCameraToggleRunnable = new Runnable() {
        @Override
        public void run() {
            mDoubleTapCameraToggle = false;
        }
    };


    /**
     * A click within 450 ms of the previous one switches cameras. Each click re-arms the flag and
     * schedules its reset, so a single tap only arms it.
     */
    private final OnClickListener mDoubleTapCameraToggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDoubleTapCameraToggle) {
                switchCameras();
            }
            mDoubleTapCameraToggle = true;
            mDoubleTapCameraToggleHandler.postDelayed(mDoubleTapCameraToggleRunnable, 450);
        }
    };

    private final OnClickListener mGoToFeedButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            mPageChangeCallback.changePage(0);
        }
    };

    private final OnClickListener
            mFlashToggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCameraView != null) {
                if (mCameraView.getFlashEnabled()) {
                    mCameraView.setFlashMode(false);
                } else {
                    mCameraView.setFlashMode(true);
                }
                refreshFlashButton();
            }
        }
    };

    private final OnClickListener
            mCameraToggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switchCameras();
        }
    };

    private final OnClickListener
            mTakePhotoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps do nothing while a video is being recorded or before the camera view exists.
            if (!mRecordingVideo && mCameraView != null) {
                mCameraView.takePhotograph();
            }
        }
    };

    private OnClickListener mMyFriendsOnClickListener =
            new OnClickListener() {

        @Override
        public void onClick(View view) {
            mPageChangeCallback.changePage(2);
        }
    };

    private final OnLongClickListener
            mRecordVideoLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed; mRecordVideoUpListener consumes the
            // later release of the hold, even if recording did not start or has already stopped,
            // so it delivers no photo click. With no external storage the press is consumed, so
            // only the toast results.
            boolean returnValue = false;
            // Before recording, the cache directories are set up lazily if they are not set yet.
            if (FileUtils.isExternalStorageAvailable()) {
                if (Storage.getExternalCacheDirectory() == null) {
                    Storage.setCacheDirectories(getActivity().getCacheDir(),
                            getActivity().getExternalFilesDir(null));
                }
                Timber.d("Paging enabled should be false.");
                // true is posted here and false on release, bracketing the hold.
                BusProvider.getInstance().post(new CameraButtonPressedEvent(true));
                mUserRequestingRecord = true;
                doRecordVideo();
            } else {
                Toast.makeText(getActivity(), R.string.camera_insert_sd_card, Toast.LENGTH_LONG).show();
                returnValue = true;
            }
            return returnValue;
        }
    };

    private final OnTouchListener
            mRecordVideoUpListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnValue = true;

            // Releasing the button does not stop recording by itself. It only clears
            // mUserRequestingRecord, and the next EVENT_FILE_SIZE_UPDATED in onVideoEvent calls
            // doStopRecordingVideo. The release of a hold is consumed, whether or not it is still
            // recording, so that press does not also reach the take-photo click listener.
            if ((event.getAction() == MotionEvent.ACTION_UP) && mUserRequestingRecord) {
                BusProvider.getInstance().post(new CameraButtonPressedEvent(false));
                mUserRequestingRecord = false;
            } else {
                returnValue = false;
            }

            return returnValue;
        }
    };

    private final CameraView.CameraReadyCallback
            mCameraReadyCallback = new CameraView.CameraReadyCallback() {
        @Override
        public void onReady() {

            refreshFlashButton();
            if (mCameraSwitchButton != null) {
                if (mCameraView != null && mCameraView.supportsMultipleCameras()) {
                    mCameraSwitchButton.setVisibility(View.VISIBLE);
                    mCameraSwitchButton.setOnClickListener(mCameraToggleClickListener);
                    mCameraView.setOnClickListener(mDoubleTapCameraToggleClickListener);
                } else {
                    mCameraSwitchButton.setVisibility(View.GONE);
                }
            }
            // The layout background is dropped once the preview is ready, since the live preview
            // now fills it.
            findViewById(R.id.camera_activity_layout).setBackgroundDrawable(null);


        }

        @Override
        public void onFailed() {
            Context context = getActivity();
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(R.string.could_not_open_camera);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Ends the whole process with status -1, not just this screen.
                    System.exit(-1);
                }
            });
            alert.show();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentPageChangeCallback, or this cast throws.
        mPageChangeCallback = (FragmentPageChangeCallback) activity;
    }

    private void switchCameras() {
        // Click listeners are detached so taps during the switch cannot start another one. onReady
        // and resumeCamera attach them again once the camera reports back.
        mCameraSwitchButton.setOnClickListener(null);
        mCameraView.setOnClickListener(null);
        mCameraView.switchCamera();
        // The new camera number is stored, then read back, so mPreferredCameraNum matches what the
        // next resume will open.
        mPreferredCameraNum = mCameraView.getCameraNumber();
        saveCameraNum();
        findPreferredCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Timber.d("Creating Camera View");
        mFragmentLayout = inflater.inflate(R.layout.camera_preview, container, false);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSharedPreferencesEditor = mSharedPreferences.edit();

        mCameraFlashOnButton = (ImageButton) findViewById(R.id.camera_flash_on);
        mCameraFlashOffButton = (ImageButton) findViewById(R.id.camera_flash_off);
        mCameraSwitchButton = (ImageButton) findViewById(R.id.camera_switch_camera);
        mTakeSnapButton = ((Button) findViewById(R.id.camera_take_snap_button));
        mGoToFeedButton = (ImageButton) findViewById(R.id.camera_feed_button);
        mVideoProgressBar = (VideoProgressBar) findViewById(R.id.video_progress_bar);

        mCameraFlashOnButton.setOnClickListener(mFlashToggleClickListener);
        mCameraFlashOffButton.setOnClickListener(mFlashToggleClickListener);

        mTakeSnapButton.setOnClickListener(mTakePhotoClickListener);

        mTakeSnapButton.setOnLongClickListener(mRecordVideoLongClickListener);
        mTakeSnapButton.setOnTouchListener(mRecordVideoUpListener);

        mGoToFeedButton.setOnClickListener(mGoToFeedButtonListener);
        (findViewById(R.id.camera_my_friends_button)).setOnClickListener(mMyFriendsOnClickListener);

        mGoToFeedButton = (ImageButton) findViewById(R.id.camera_feed_button);


        findPreferredCamera();

        // The overlay is hidden only when a camera view already exists and surface views are not
        // in use.
        if( mCameraView!=null && !ApiHelper.SHOULD_USE_SURFACEVIEWS ) {
            findViewById(R.id.dummy_overlay).setVisibility(View.GONE);
        }

        saveUser();
        return mFragmentLayout;
    }


    @Subscribe
    public void onKeyDownEvent(HardwareKeyEvent keyDownEvent) {
        LandingPageActivity landingPageActivity = (LandingPageActivity) getActivity();
        // Keys are ignored unless the camera page is the one showing.
        if(landingPageActivity.isCameraFragmentShowing() && Build.VERSION.SDK_INT >= 11){
            int keyCode = keyDownEvent.keyCode;

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode ==  KeyEvent.KEYCODE_CAMERA) {
                if (keyDownEvent.event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Held keys repeat ACTION_DOWN, and this flag lets only the first one become a
                    // touch. Otherwise every repeat would restart the press on the snap button.
                    if (!hardwareKeyIsDown) {
                        hardwareKeyIsDown = true;
                        // Synthesizes a press at the centre of the snap button so volume and
                        // camera keys behave like holding it. A button at x=100 with width 120 is
                        // pressed at x=160. getX and getY need SDK 11, hence the version check
                        // above.
                        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, mTakeSnapButton.getX()
                                        + mTakeSnapButton.getWidth() / 2f, mTakeSnapButton.getY() + mTakeSnapButton.getHeight() / 2f,
                                0);
                        findViewById(R.id.camera_preview_layout).dispatchTouchEvent(motionEvent);
                    }
                } else if (keyDownEvent.event.getAction() == KeyEvent.ACTION_UP) {
                    hardwareKeyIsDown = false;
                    MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mTakeSnapButton.getX()
                                    + mTakeSnapButton.getWidth() / 2, mTakeSnapButton.getY() + mTakeSnapButton.getHeight() / 2, 0);
                    findViewById(R.id.camera_preview_layout).dispatchTouchEvent(motionEvent);
                }
            }
        }
    }

    private void findPreferredCamera() {
        // Defaults to camera 0 when no preference has been saved.
        mPreferredCameraNum = mSharedPreferences.getInt("snapchatCameraPreference", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("Camera Preview resuming. Good only if preview frag isn't showing");
        BusProvider.getInstance().register(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        // The camera is resumed only with the screen on and the keyguard gone.
        // LockScreenOpenedEvent calls onResume again once the lock screen is dismissed.
        if (isScreenOn) {
            KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (!kManager.inKeyguardRestrictedInputMode()) {
                User user = User.getInstanceUnsafe();
                // A logged-out user is sent back instead of opening the camera.
                if (!user.isLoggedIn()) {
                    getActivity().onBackPressed();
                } else {
                    findPreferredCamera();
                    resumeCamera();
                    refreshNotificationBoxes();
                    VideoCamera.setPreferredBitrate(mSharedPreferences.getInt("videoQuality",
                            VideoCamera.getDefaultBitrateSetting()), getActivity());
                    VideoCamera.setPreferredOrientationCompensation(mSharedPreferences.getInt("videoOrientation",
                            VideoCamera.VIDEO_ORIENTATION_SETTING_STANDARD));
                    // Any hold still in progress when the fragment paused is dropped.
                    mUserRequestingRecord = false;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bus events stop while paused. The camera view is paused but kept, unlike in
        // shutdownCamera.
        BusProvider.getInstance().unregister(this);
        if (mCameraView != null) {
            mCameraView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SnapUtils.markAllLoadingSnapsAsUnloaded();
        saveUser();
    }

    private void refreshNotificationBoxes () {

        refreshNotificationBox((ImageButton) findViewById(R.id.camera_feed_button),
                               (TextView) findViewById(R.id.number_unread_snaps),
                                R.drawable.camera_feed_notification_button_selector,
                                R.drawable.camera_feed_empty_button_selector,
                                SnapUtils.getNumberOfUnopenedSnaps());

        User user = User.getInstanceUnsafe();

        ImageButton addFriendsButton = (ImageButton) findViewById(R.id.camera_my_friends_button);

        TextView numberUnviewedStoryCollectionsAndFriendAdds =
                (TextView) findViewById(R.id.number_unviewed_story_collections_and_friend_adds);

        int numUnseenStoryCollections = user.getNumUnseenStoryCollections();
        // One badge covers both unseen friend requests and unseen story collections.
        refreshNotificationBox( addFriendsButton, numberUnviewedStoryCollectionsAndFriendAdds,
                                R.drawable.friend_feed_notification_button_selector,
                                R.drawable.camera_my_friends_button_selector,
                                user.getNumUnseenFriendRequests() + numUnseenStoryCollections);
    }


    private void refreshNotificationBox(ImageButton notificationButton, TextView newItemCountTextView, int newItemsDrawable, int noNewItemsDrawable, int numNewItems) {

        if (numNewItems > 0) {
            notificationButton.setImageResource(newItemsDrawable);
            // Counts 1 to 9 are shown as digits, 10 or more as "+", and zero or less as blank.
            // Three friend requests plus eight unseen collections gives 11, shown as "+".
            if (numNewItems < 10) {
                newItemCountTextView.setText("" + numNewItems);
            } else {
                newItemCountTextView.setText("+");
            }
        } else {
            notificationButton.setImageResource(noNewItemsDrawable);
            newItemCountTextView.setText("");
        }
    }

    private void saveCameraNum() {
        mSharedPreferencesEditor.putInt("snapchatCameraPreference", mCameraView.getCameraNumber());
        ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
    }

    private void saveUser() {
        User user = User.getInstanceUnsafe();
        // Nothing is saved when there is no current user instance.
        if (user != null) {
            mSharedPreferencesEditor.putString("currentUser", user.getUsername());
            ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
        }
    }


    private void refreshFlashButton() {
        // With no camera view or no flash support both buttons are hidden. Otherwise exactly one
        // of on or off is shown.
        if (mCameraView != null && mCameraView.supportsFlash()) {
            if (mCameraView.getFlashEnabled()) {
                mCameraFlashOffButton.setVisibility(View.GONE);
                mCameraFlashOnButton.setVisibility(View.VISIBLE);
            } else {
                mCameraFlashOnButton.setVisibility(View.GONE);
                mCameraFlashOffButton.setVisibility(View.VISIBLE);
            }
        } else {
            mCameraFlashOnButton.setVisibility(View.GONE);
            mCameraFlashOffButton.setVisibility(View.GONE);
        }
    }

    private void doRecordVideo() {

        Timber.d("Entering doRecordVideo.");
        // A second long press while recording does nothing.
        if (!mRecordingVideo) {
            if (mCameraView != null) {
                boolean videoRecordingPossible = mCameraView.startVideoRecording();
                if (!videoRecordingPossible) {
                    mRecordingVideo = false;
                } else {
                    mRecordingVideo = true;
                    startVideoRecordingProgressAnimation();
                    // Flash and camera-switch controls stay hidden for the length of the
                    // recording.
                    mCameraFlashOnButton.setVisibility(View.GONE);
                    mCameraFlashOffButton.setVisibility(View.GONE);
                    mCameraSwitchButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void startVideoRecordingProgressAnimation() {
        View videoRecordingButton = findViewById(R.id.video_recording_button);
        videoRecordingButton.setVisibility(View.VISIBLE);
        AlphaAnimation showVideoRecordingButtonAnimation = new AlphaAnimation(0.0f, 1.0f);
        showVideoRecordingButtonAnimation.setDuration(200);

        videoRecordingButton.startAnimation(showVideoRecordingButtonAnimation);
        mVideoProgressBar.setVisibility(View.VISIBLE);
        mVideoProgressBar.startRecordingAnimation();
    }

    private void doStopRecordingVideo() {
        if (mRecordingVideo) {
            // The flag is cleared first so further video events are ignored while the view stops
            // recording.
            mRecordingVideo = false;

            View videoRecordingButton = findViewById(R.id.video_recording_button);
            videoRecordingButton.clearAnimation();
            videoRecordingButton.setVisibility(View.GONE);

            mVideoProgressBar.reset();
            mVideoProgressBar.setVisibility(View.GONE);

            // Restores whichever flash button matches the current flash state. Both were hidden
            // while recording.
            refreshFlashButton();
            mCameraView.stopVideoRecording();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Timber.d("Looks like camprevs gon hide dis shit");
            if( getView()!= null ) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides any soft keyboard left open from another page when the camera becomes
                // visible.
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            // The title bar is hidden and viewed stories removed only when no fragments are
            // stacked above the base level.
            if( ((LandingPageActivity)getActivity()).getFragmentStackLevel() == 0 ) {
                Timber.d("Not aborting the hide title event!");
                BusProvider.getInstance().post(new HideTitleBarEvent());
                BusProvider.getInstance().post(new RemoveViewedStoriesEvent());
            }

        }
    }

    @Override
    public void onVideoEvent(VideoEvent videoEvent) {

        // Video events are ignored unless this fragment started a recording.
        if (mRecordingVideo) {
            switch (videoEvent.getEventType()) {

                case EVENT_MAX_DURATION_REACHED:
                case EVENT_MAX_FILE_SIZE_REACHED: {
                    // both limits stop the recording the same way
                    doStopRecordingVideo();
                    break;
                }
                case EVENT_FILE_SIZE_UPDATED: {
                    Timber.d("Video size updated to " + videoEvent.getVideoSize());
                    // This is where a release of the button, real or synthesized from a hardware
                    // key, takes effect. Recording stops at the first size update after
                    // mUserRequestingRecord went false.
                    if (!mUserRequestingRecord) {
                        doStopRecordingVideo();
                    }
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onViewedFriendFeedEvent(AddFriendsPageVisitedEvent e) {
        refreshNotificationBoxes();
    }

    @Subscribe
    public void onRefreshCameraNotificationBoxesEvent(RefreshCameraNotificationBoxesEvent e) {
        refreshNotificationBoxes();
    }

    @Subscribe
    public void onFeedRefreshedEvent (SnapMessageFeedRefreshedEvent e) {
        refreshNotificationBoxes();
    }

    @Subscribe
    public void onSnapViewingEvent(SnapMessageViewingEvent e) {
        refreshNotificationBoxes();
    }

    @Subscribe
    public void onCameraStateEvent(CameraStateEvent cameraStateEvent) {
        if(cameraStateEvent.mResume) {
            resumeCamera();
        } else {
            shutdownCamera();
        }
    }

    private void resumeCamera(){
        if (mCameraView == null) {
            RelativeLayout cameraActivity = (RelativeLayout) findViewById(R.id.camera_activity_layout);
            mCameraView = (CameraView) cameraActivity.findViewById(R.id.camera_preview);
            if( mCameraView == null ) {
                // the layout has no camera preview, so create one and keep the overlays on top
                RelativeLayout cameraActivityLayout = (RelativeLayout) findViewById(R.id.camera_activity_layout);
                mCameraView = new CameraView(getActivity());
                mCameraView.setId(R.id.camera_preview);
                cameraActivityLayout.addView(mCameraView);
                // addView places the new preview above existing children, so the controls and
                // overlay are raised back on top of it.
                cameraActivityLayout.findViewById(R.id.camera_preview_layout).bringToFront();
                cameraActivityLayout.findViewById(R.id.dummy_overlay).bringToFront();
            }
            // Callbacks are attached only when the view is first found or built. A view kept
            // across pause and resume keeps its listeners.
            mCameraView.setCameraReadyCallback(mCameraReadyCallback);
            mCameraView.setVideoEventListener(this);
        }
        mCameraView.onResume(mPreferredCameraNum);
        // Clears any pressed state left from before the pause, including one synthesized from a
        // hardware key.
        mTakeSnapButton.setPressed(false);
        if(mCameraView.supportsMultipleCameras()) {
            mCameraView.setOnClickListener(mDoubleTapCameraToggleClickListener);
        }
    }

    private void shutdownCamera() {
        if(mCameraView != null) {
            mCameraView.onPause();
            // The field is nulled so the next resumeCamera looks up or rebuilds the view instead
            // of resuming this one.
            mCameraView = null;
            RelativeLayout cameraActivity = (RelativeLayout) findViewById(R.id.camera_activity_layout);
            CameraView cameraView = (CameraView) findViewById(R.id.camera_preview);
            cameraActivity.removeView(cameraView);
        }
    }

    @Subscribe
    public void onLockScreenOpenedEvent(LockScreenOpenedEvent lockScreenOpenedEvent) {
        onResume();
    }

    @Subscribe
    public void onReplyDoubleTap(ReplyDoubleTapEvent replyDoubleTapEvent) {
        // INVISIBLE keeps the layout space, so onCancelReplyEvent can restore these views without
        // the layout shifting.
        mGoToFeedButton.setVisibility(View.INVISIBLE);
        (findViewById(R.id.camera_my_friends_button)).setVisibility(View.INVISIBLE);
        findViewById(R.id.number_unread_snaps).setVisibility(View.INVISIBLE);
        findViewById(R.id.number_unviewed_story_collections_and_friend_adds).setVisibility(View.INVISIBLE);
    }

    @Subscribe
    public void onCancelReplyEvent(CancelReplyEvent cancelReplyEvent) {
        Timber.d("cancel show snap event in camprevfrag");
        mGoToFeedButton.setVisibility(View.VISIBLE);
        (findViewById(R.id.camera_my_friends_button)).setVisibility(View.VISIBLE);
        findViewById(R.id.number_unread_snaps).setVisibility(View.VISIBLE);
        findViewById(R.id.number_unviewed_story_collections_and_friend_adds).setVisibility(View.VISIBLE);
    }
}
