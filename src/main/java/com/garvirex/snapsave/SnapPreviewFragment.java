/*
 * Shows a just-captured photo or video for review, lets the user draw, caption, filter, time, mute
 * or save it, and then hands it off for sending or for posting as a story. onCreateView takes the
 * captured event from the hosting activity, inflates the layout and picks a canvas implementation.
 * initializePreviewLayout then removes whichever of the image preview or the video container does
 * not apply. onResume registers with the event bus and starts video playback. The rotated bitmap,
 * the unrotated filtered bitmap, the landscape flag and the saved caption and stroke state are
 * shared by the layout code, the bus handlers and prepareSnapForSending, which builds the outgoing
 * media. The instance is retained, so onPause stores the caption and strokes and
 * adjustToPhoneRotation reapplies them to the rebuilt views.
 */
package com.garvirex.snapsave;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.api.PostStoryWithMediaTask;
import com.garvirex.snapsave.api.SaveMyMediaTask;
import com.garvirex.snapsave.camera.PhotoEffectTask;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.CaptionParameters;
import com.garvirex.snapsave.ui.CanvasView;
import com.garvirex.snapsave.ui.CanvasViewBase;
import com.garvirex.snapsave.ui.LegacyCanvasView;
import com.garvirex.snapsave.ui.SnapCaptionView;
import com.garvirex.snapsave.ui.SnapVideoView;
import com.garvirex.snapsave.ui.Stroke;
import com.garvirex.snapsave.util.AlertDialogUtils;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapMediaUtils;
import com.garvirex.snapsave.util.SnapTransitionDrawable;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.cache.SaveImageTask;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.CameraStateEvent;
import com.garvirex.snapsave.util.eventbus.ChangeOrientationEvent;
import com.garvirex.snapsave.util.eventbus.ColorPickedEvent;
import com.garvirex.snapsave.util.eventbus.DrawingEvent;
import com.garvirex.snapsave.util.eventbus.DrawingStateEvent;
import com.garvirex.snapsave.util.eventbus.NoFilterEvent;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;
import com.garvirex.snapsave.util.eventbus.SnapChangedEvent;
import com.garvirex.snapsave.util.eventbus.SnapPreviewBundleAvialableEvent;
import com.garvirex.snapsave.util.eventbus.SnapPreviewResumeEvent;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;
import com.garvirex.snapsave.util.eventbus.StoryPostedFromSnapPreviewEvent;
import com.garvirex.snapsave.util.eventbus.TimerViewEvent;
import com.garvirex.snapsave.util.eventbus.VideoUriAvailableEvent;
import com.garvirex.snapsave.util.fragment.AccessibilityFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.UUID;

import net.simonvt.widget.NumberPicker;

/**
 * Fragment whose fields outlive its views because of setRetainInstance, so view references are
 * reassigned in every onCreateView while media and drawing state carry over.
 */
public class SnapPreviewFragment extends AccessibilityFragment
{
  /**
   * Duration in seconds; the dim and brighten animations multiply it by 1000 to get 400 ms, and
   * brighten also divides elapsed seconds by it.
   */
  private final static float ANIMATION_DURATION = 0.4f;
  /**
   * Fragment-side copy of the canvas drawing flag; onResume pushes it back into the canvas, which
   * is rebuilt with each view.
   */
  private boolean mDrawingEnabled = false;
  private Bitmap mImageBitmap;
  /**
   * Unrotated bitmap holding the latest photo effect; while null, the captured photo bitmap is
   * used instead.
   */
  private Bitmap mImageBitmapUnrotatedEffect = null;
  private ImageView mImagePreview;
  private ImageButton mPreviewCloseButton;
  private ImageButton mDrawingButton;
  private ImageButton mDrawingOnButton;
  private ImageButton mDrawingUndoButton;
  private ImageButton mPreviewSaveSnapButton;
  private ImageView mSavedPictureIcon;
  private CanvasViewBase mCanvasView;
  private SnapVideoView mVideoView;
  private SnapCaptionView mCaptionView;
  private View mDrawingButtonBackground;
  private View mUndoButtonBackground;
  private Uri mVideoUri;
  private MediaPlayer mCurrentMediaPlayer;
  private ImageButton mMutedButton;
  private ImageButton mUnmutedButton;
  private boolean mIsVideoSnap = false;
  private View mDrawingToolsLayout;
  private TextView mDisplayTimeView;
  private View mTimePickerContainer;
  private View mTimePickerButton;
  private View mPostStoryButton;
  private NumberPicker mTimePicker;
  /**
   * Strokes, caption state and the rotation they were made in, filled by onPause and consumed by
   * adjustToPhoneRotation when the view is rebuilt.
   */
  private ArrayList<Stroke> mSavedCanvasState;
  private Bundle mSavedCaptionState;
  private int mSavedOrientation;
  private DisplayMetrics mDisplayMetrics;
  private SnapCapturedEvent mSnapCapturedEvent;
  private View mImagePreviewBottomButtons; // store this so we can animate it when opening and closing the timer
  /**
   * True when the display rotation is 90 or 270 degrees; set by rotateBitmapToScreen and read by
   * getSnapBitmap, prepareSnapForSending and onDestroyView.
   */
  private boolean mLandscapeMode = false;
  /**
   * System.nanoTime() at the start of the last dim animation, read by brightenSnapPreviewButtons
   * to size its starting alpha.
   */
  private long AnimationStartTime;
  /**
   * Selected display time in seconds, 1 to 10, taken from the picker or from preferences.
   */
  private int mTimerValue;
  /**
   * True while the time picker is shown, so a close request from the bus only hides it when it is
   * actually open.
   */
  private boolean mTimerIsUp = false;
  private SharedPreferences mSharedPreferences;
  private SharedPreferences.Editor sharedPreferencesEditor;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the captured event and saved states across configuration
    // changes; only the views are recreated.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Keep the window layout within the screen bounds while previewing
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // onDestroyView and onDestroy set this flag back when the preview goes away.
    params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    getWindow().setAttributes(params);

    // The captured event is fetched only on the first view creation, because the retained instance
    // keeps it afterwards.
    if (mSnapCapturedEvent == null)
    {
      Timber.d("mSnapCapturedEvent is null. Getting a new one from LandingPageActivity");
      mSnapCapturedEvent = ((LandingPageActivity) getActivity()).getSnapCapturedEvent();
      if (mSnapCapturedEvent == null)
      {
        // An empty event stands in so initializePreviewLayout can still call getType while the
        // back press leaves the screen.
        mSnapCapturedEvent = new SnapCapturedEvent();

        // This is a problem!
        getActivity().onBackPressed();
      }
    }

    mFragmentLayout = inflater.inflate(R.layout.snap_preview, container, false);
    // Preferences are read only while attached; initializeTimePicker and the canvas choice check
    // for null before using them.
    if (getActivity() != null) {
      mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      sharedPreferencesEditor = mSharedPreferences.edit();
    }
    mDisplayMetrics = getResources().getDisplayMetrics();

    // The enhanced canvas is used only when preferences exist, beta mode is on and the preference
    // flag is set; every other case gets the legacy canvas.
    if (mSharedPreferences != null && Timber.betaMode() && mSharedPreferences.getBoolean("enhancedCanvasEnabled", false)) {
      mCanvasView = new CanvasView(getActivity());
    } else {
      mCanvasView = new LegacyCanvasView(getActivity()); // compatibility (safer) option
    }

    // The canvas is added in code because its class is chosen at runtime rather than in the
    // layout.
    FrameLayout canvasFrame = (FrameLayout) findViewById(R.id.canvas_layout);
    canvasFrame.addView(mCanvasView);
    mUndoButtonBackground = findViewById(R.id.undo_button_color_background);
    mDrawingButtonBackground = findViewById(R.id.drawing_button_color_background);
    mImagePreview = (ImageView) findViewById(R.id.image_preview);
    mPreviewCloseButton = (ImageButton) findViewById(R.id.picture_x);
    mDrawingButton = (ImageButton) findViewById(R.id.drawing_btn);
    mDrawingOnButton = (ImageButton) findViewById(R.id.drawing_btn_selected);
    mDrawingUndoButton = (ImageButton) findViewById(R.id.undo_btn);
    mPreviewSaveSnapButton = (ImageButton) findViewById(R.id.picture_save_pic);
    mSavedPictureIcon = (ImageView) findViewById(R.id.picture_saved);
    mDrawingToolsLayout = findViewById(R.id.drawing_tools);
    mDisplayTimeView = (TextView) findViewById(R.id.display_time);
    mTimePickerButton = findViewById(R.id.time_picker_button);
    mPostStoryButton = findViewById(R.id.story_button);
    mMutedButton = (ImageButton) findViewById(R.id.muted_button);
    mUnmutedButton = (ImageButton) findViewById(R.id.unmuted_button);
    mCaptionView = (SnapCaptionView) findViewById(R.id.snap_caption_view);
    mTimePicker = (NumberPicker) findViewById(R.id.time_picker);
    mTimePickerContainer = findViewById(R.id.time_picker_container);
    mImagePreviewBottomButtons = findViewById(R.id.picture_view_menu);

    // Must run after the lookups above, because the listeners and the time picker setup use those
    // fields, and the time picker also needs mSharedPreferences.
    initializePreviewLayout();
    initializeTimePicker();

    // The pencil background shows the current stroke color and the undo background shows the color
    // of the last stroke.
    mDrawingButtonBackground.setBackgroundColor(mCanvasView.getColor());
    mCanvasView.setColor(mCanvasView.getColor());
    mUndoButtonBackground.setBackgroundColor(mCanvasView.getLastColor());

    return mFragmentLayout;
  }

  /**
   * Decides photo or video from the event, drops the view the snap does not use, wires all
   * listeners and, for a photo, shows the screen-rotated bitmap and restores any saved caption and
   * strokes.
   */
  private void initializePreviewLayout() {
    // Any type other than BITMAP is treated as a video.
    if (mSnapCapturedEvent.getType() == SnapCapturedEvent.SnapType.BITMAP)
    {
      mIsVideoSnap = false;
    } else {
      mIsVideoSnap = true;
    }

    if (!mIsVideoSnap && mSnapCapturedEvent.getPhotoBitmap() != null) {
      // A photo preview releases the orientation lock so the screen can follow the device while
      // the bitmap is counter-rotated.
      BusProvider.getInstance().post(new ChangeOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    }

    RelativeLayout snapPreviewLayout = ((RelativeLayout) findViewById(R.id.snap_preview_relative_layout));

    ImageView imagePreview = (ImageView) findViewById(R.id.image_preview);
    View videoContainer = findViewById(R.id.video_container);

    if (mIsVideoSnap) {
      if (videoContainer != null) {
        videoContainer.setVisibility(View.VISIBLE);
      }
      // Removing the image view from the layout means mImagePreview, found earlier, is detached
      // for video snaps.
      snapPreviewLayout.removeView(imagePreview);
    } else {
      // leave the videoContainer hidden!
      snapPreviewLayout.removeView(videoContainer);
    }

    setFieldAttributes();
    mCaptionView.mIsVideoSnap = mIsVideoSnap;

    if (!mIsVideoSnap && mSnapCapturedEvent.getPhotoBitmap() != null) {
      Bitmap unrotatedBitmap;
      // Reusing the filtered bitmap keeps an applied effect when the view is rebuilt after a
      // rotation.
      if (mImageBitmapUnrotatedEffect == null) {
        unrotatedBitmap = mSnapCapturedEvent.getPhotoBitmap();
      } else {
        unrotatedBitmap = mImageBitmapUnrotatedEffect;
      }

      // Also updates mLandscapeMode, which later decides the extra rotation in getSnapBitmap.
      mImageBitmap = rotateBitmapToScreen(unrotatedBitmap);

      if (mImageBitmap == null)
      {
        throw new RuntimeException("SnapPreviewFragment is trying to display a null bitmap");
      }

      imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imagePreview.setImageBitmap(mImageBitmap);
      imagePreview.setVisibility(View.VISIBLE);

      // Caption and drawing are restored only on the photo path, after the bitmap is in place.
      adjustToPhoneRotation();
    }
  }

  /**
   * Counter-rotates a bitmap by the current display rotation, for example ROTATION_90 applies 270
   * degrees and sets landscape mode. ROTATION_0 returns the input itself without a transform. An
   * unknown rotation falls through with an identity matrix and leaves mLandscapeMode unchanged.
   */
  private Bitmap rotateBitmapToScreen(Bitmap input) {
    Matrix imageManipulationMatrix = new Matrix();
    int orientation;

    orientation = getCurrentPhoneRotation();
    switch (orientation) {
    case Surface.ROTATION_0: // no rotation
      mLandscapeMode = false;
      return input;
    case Surface.ROTATION_90:
      imageManipulationMatrix.postRotate(270);
      mLandscapeMode = true;
      break;
    case Surface.ROTATION_180:
      imageManipulationMatrix.postRotate(180);
      mLandscapeMode = false;
      break;
    case Surface.ROTATION_270:
      imageManipulationMatrix.postRotate(90);
      mLandscapeMode = true;
      break;
    default:
      break;
    }

    // do the matrix manipulation
    input = SnapMediaUtils.safeTransformBitmap(input, imageManipulationMatrix);
    return input;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Both registrations are balanced by the unregister calls in onPause; the caption view
    // subscribes on its own.
    BusProvider.getInstance().register(this);
    BusProvider.getInstance().register(mCaptionView);

    // The video view is rebuilt on each resume because onPause stops playback.
    if (mIsVideoSnap) {
      initVideoLayout();
      // String concatenation turns the Uri into a string that initVideoPreview parses back.
      initVideoPreview(""+mSnapCapturedEvent.getVideoUri());
    }
    // Reapplies the retained drawing flag to the canvas created with the new view.
    mCanvasView.setDrawingEnabled(mDrawingEnabled);
    if (mDrawingEnabled) {
      instantiateDrawingLayout();
    }
  }

  /**
   * Opens drawing mode: tells subscribers drawing is on, shows the tools, hides the pencil, and
   * shows undo only when the canvas already has strokes.
   */
  private void instantiateDrawingLayout() {
    BusProvider.getInstance().post(new DrawingStateEvent(true));
    mDrawingToolsLayout.setVisibility(View.VISIBLE);
    mDrawingButton.setVisibility(View.GONE);
    // if there are strokes -> set to visible if invisible
    if (!mCanvasView.isEmpty()) {
      mDrawingUndoButton.setVisibility(View.VISIBLE);
      mUndoButtonBackground.setVisibility(View.VISIBLE);
    } else {
      mUndoButtonBackground.setVisibility(View.INVISIBLE);
      mDrawingUndoButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Hides the drawing and timer controls for video, starts in the unmuted state and puts a freshly
   * inflated video view into the container. Clearing the container first keeps repeated calls from
   * stacking views.
   */
  private void initVideoLayout()
  {
    mDrawingButton.setVisibility(View.GONE);
    mTimePickerButton.setVisibility(View.INVISIBLE);
    // this hides the "3" symbol, but as a TextView it retains space and can be clicked
    mDisplayTimeView.setText("");

    mUnmutedButton.setVisibility(View.VISIBLE);

    // The video view is inflated from a drawable resource id with no parent and then added to the
    // container by hand.
    mVideoView = (SnapVideoView) ((LayoutInflater) this
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
      R.drawable.video_view_centered, null);
    LinearLayout videoContainer = (LinearLayout) findViewById(R.id.video_container);
    videoContainer.removeAllViews();
    videoContainer.addView(mVideoView);
  }

  /**
   * Points the video view at the file, removes the playback controls and defers sizing, looping
   * and mute until the player is prepared.
   */
  private void initVideoPreview(final String videoFile)
  {
    mVideoUri = Uri.parse(videoFile);
    mVideoView.setVideoURI(mVideoUri);
    mVideoView.setMediaController(null);
    mVideoView
      .setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
          // Kept so the mute buttons can change its volume; it stays null until preparation
          // finishes, which is why doMuteVideo checks it.
          mCurrentMediaPlayer = mp;
          mCurrentMediaPlayer.setLooping(true);
          mCurrentMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
          {

            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
            }

          });
          // Sizing waits until here because the video dimensions are only known once the player is
          // prepared.
          fitVideoInVideoView(mCurrentMediaPlayer);
          mVideoView.requestLayout();
          // A visible muted button marks the muted state, so a user's earlier mute is reapplied to
          // the new player.
          if (mMutedButton.getVisibility() == View.VISIBLE)
          {
            doMuteVideo();
          }
        }
      });
    // Called before preparation completes; the video view begins playing once the player is ready.
    mVideoView.start();

  }

  /**
   * Compares the video's height/width ratio with the screen's. For example, a 720x1280 video on a
   * 1080x1920 screen gives 1.78 against 1.78, so the view is set to 1080x1920. A 720x720 video
   * gives 1.0 against 1.78, so no size is set.
   */
  private void fitVideoInVideoView(MediaPlayer mp) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();

    float aspectRatio = (float) mp.getVideoHeight() / mp.getVideoWidth();
    int videoWidth = metrics.widthPixels;
    int videoHeight = (int) (videoWidth * aspectRatio);

    float displayRatio = (float) metrics.heightPixels / metrics.widthPixels;

    // A taller video, or one within 0.1 of the screen ratio, gets full screen width with its
    // height scaled to keep its shape.
    if (aspectRatio >= displayRatio || Math.abs(aspectRatio - displayRatio) < 0.1) {
      // for tall phones, only correct the height
      // `= 0.1` is the margin of error at which the video and the screen are so similar we don't need to correct it
      Timber.d("Setting Aspect Ratio = " + videoWidth + " x " + videoHeight);
      mVideoView.setVideoAspect(videoWidth, videoHeight);
    } else {
      if (aspectRatio < displayRatio) {
        Timber.d("Not setting AR. Video has a shorter aspectRatio of "+aspectRatio+" vs " + displayRatio);
      }
      if (Math.abs(aspectRatio - displayRatio) >= 0.1) {
        Timber.d("Not setting AR. Video basically fits with a AR of "+aspectRatio+" vs " + displayRatio);
      }
    }
  }

  /**
   * Stops playback, announces a camera-state event, unregisters from the bus and keeps the caption
   * and strokes so the next view can restore them.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    if (mVideoView != null && mVideoView.isPlaying())
    {
      mVideoView.stopPlayback();
    }
    BusProvider.getInstance().post(new CameraStateEvent(true));
    BusProvider.getInstance().unregister(this);
    // Specifically unregister to allow this to be destroyed
    BusProvider.getInstance().unregister(mCaptionView);
    if (mCaptionView != null) {
      // Read back by adjustToPhoneRotation after the view is recreated.
      mSavedCaptionState = mCaptionView.onSaveState();
      mCaptionView.stopEditing();
    }
    if (mCanvasView != null) {
      // Strokes are captured before canvas.onPause runs.
      mSavedCanvasState = mCanvasView.getSavedDrawing();
      mCanvasView.onPause();
    }
  }

  /**
   * Releases the canvas and, in landscape mode only, recycles the bitmap shown in the preview and
   * clears it. At ROTATION_0 the shown bitmap is the captured event's own bitmap, which onDestroy
   * releases through the event.
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // release the canvas view's resources
    mCanvasView.recycle();


    if (mLandscapeMode) {
      // free memory used as imageview drawable
      ImageView imageView = (ImageView) findViewById(R.id.image_preview);
      Drawable drawable = imageView.getDrawable();
      if (drawable instanceof BitmapDrawable) {
        Timber.d("imageview drawable recycled babe");
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        bitmap.recycle();
      }
      imageView.setImageBitmap(null);
    }

    // Let the window layout extend beyond the screen again
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Undoes the flag change made in onCreateView.
    params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    getWindow().setAttributes(params);
  }

  /**
   * Recycles and clears the screen-rotated photo bitmap; a second call does nothing because the
   * field is nulled.
   */
  private void cleanupImageData()
  {
    if (mImageBitmap != null)
    {
      mImageBitmap.recycle();
      mImageBitmap = null;
    }
  }

  /**
   * Final teardown: clears the static friend selection, releases the photo bitmap and the captured
   * event, and restores the window flag.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    SendToFragment.clearCheckedFriends();

    // Only photo snaps hold mImageBitmap.
    if (!mIsVideoSnap)
    {
      cleanupImageData();
    }

    if (mSnapCapturedEvent != null) {
      mSnapCapturedEvent.recycle();
    }
    // Nulling the event makes a later onCreateView fetch a new one from the activity.
    mSnapCapturedEvent = null;

    // Let the window layout extend beyond the screen again
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    getWindow().setAttributes(params);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Timber.d("ON DETACH FROM ACTIVITY");
  }

  /**
   * Initialize all the field attributes
   */
  private void setFieldAttributes()
  {

    // Hides the soft keyboard, which caption editing may have opened, before leaving through the
    // activity's back handling.
    mPreviewCloseButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPreviewCloseButton.getApplicationWindowToken(), 0);
        getActivity().onBackPressed();
      }
    });

    // Both the plain and the selected pencil buttons toggle drawing, so either one can end it.
    mDrawingButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        doToggleDrawing();
      }
    });

    mDrawingOnButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        doToggleDrawing();
      }
    });

    mDrawingUndoButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        doUndoStroke();
      }
    });

    // Save follows the snap type: a file copy for video, a composed bitmap for photos.
    mPreviewSaveSnapButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (mIsVideoSnap)
        {
          doSaveVideoToGallery();
        } else
        {
          doSaveImageToGallery();
        }
      }
    });

    // onCLick for timePickerButton is split into different parts of code because of
    // shared code with displayTimeView

    mTimePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens only while hidden; drawing is turned off first so touches reach the picker instead
        // of the canvas.
        if (mTimePickerContainer.getVisibility() == View.GONE) {
          if (mDrawingEnabled) {
            doToggleDrawing();
          }
          showTimePicker();
          BusProvider.getInstance().post(new TimerViewEvent(true));
        }
      }
    });

    // A reply has no story option, so the button is hidden and gets no listener.
    if (((LandingPageActivity) getActivity()).getReplyEvent() == null) {
      mPostStoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is skipped only when the user has posted from here before and also chose
        // never to see it again.
        Boolean hasPostedFromSnapPreviewBefore = mSharedPreferences.getBoolean("hasPostedFromSnapPreviewBefore", false);
        if (hasPostedFromSnapPreviewBefore && User.getInstanceUnsafe().shouldNeverShowPostDialog()) {
          doPostActivity();
        } else {
          AlertDialog postStoryDialog = buildPostStoryDialog();
          postStoryDialog.show();
        }
      }
    });
    } else { // is a reply
      mPostStoryButton.setVisibility(View.GONE);
    }

    // Mute buttons show the current state, so tapping the muted icon unmutes and tapping the
    // unmuted icon mutes.
    mMutedButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        doUnmuteVideo();
      }

    });

    findViewById(R.id.picture_send_pic).setOnClickListener(
      new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // Posts the prepared snap on the bus; nothing is posted when preparation returns null.
          doSendActivity();
        }
      });

    mUnmutedButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        doMuteVideo();
      }

    });

    // Mirrors the button's pressed look onto the time text; returning false lets the click
    // listener still run.
    mTimePickerButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            mDisplayTimeView.setPressed(true);
            break;

          case MotionEvent.ACTION_UP:
            mDisplayTimeView.setPressed(false);
            break;

          case MotionEvent.ACTION_MOVE:
            // Raw screen coordinates are compared with the button's on-screen box, and leaving it
            // clears the highlight.
            boolean stillPressed = inRegion(motionEvent.getRawX(), motionEvent.getRawY(), view);
            if (!stillPressed) {
              mDisplayTimeView.setPressed(false);
            }
            break;
          default:
            break;
        }

        return false;
      }
    });
  }

  /**
   * Builds the story confirmation: Add stores the never-show choice on the user and posts, while
   * Cancel simply dismisses.
   */
  private AlertDialog buildPostStoryDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    final View dialogLayout = inflater.inflate(R.layout.post_story_dialog, null);
    CheckBox neverShowAgainCheckbox = (CheckBox) dialogLayout.findViewById(R.id.never_show_again_checkbox);
    neverShowAgainCheckbox.setText(getString(R.string.never_show_again));

    builder.setView(dialogLayout)
            .setTitle(R.string.add_to_your_story)
            .setMessage(R.string.add_to_your_story_explanation)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The checkbox is looked up again because the outer local is not final and cannot
                // be captured by the listener.
                CheckBox neverShowAgainCheckbox = (CheckBox) dialogLayout.findViewById(R.id.never_show_again_checkbox);
                User.getInstanceUnsafe().setNeverShowPostStoryDialog(neverShowAgainCheckbox.isChecked());
                doPostActivity();
              }
            });
    return builder.create();
  }

  /**
   * Strict bounds test in screen coordinates. A view at (100, 200) sized 50x40 contains (120,
   * 210), but x = 100 or x = 150 lies outside.
   */
  private boolean inRegion(float xCoord, float yCoord, View child) {
    int[] coordBuffer = new int[2];
    child.getLocationOnScreen(coordBuffer);
    return coordBuffer[0] + child.getWidth() > xCoord
      && coordBuffer[1] + child.getHeight() > yCoord && coordBuffer[0] < xCoord && coordBuffer[1] < yCoord;
  }

  /**
   * Slides the picker up. When the slide starts, the bottom buttons fade out over 750 ms and
   * become GONE at the end so they take no touches.
   */
  private void showTimePicker() {
    mTimerIsUp = true;
    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_from_bottom);
    if (anim != null) {
      mTimePickerContainer.setVisibility(View.VISIBLE);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
          fadeOut.setDuration(750L);
          fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              mImagePreviewBottomButtons.setVisibility(View.GONE);
            }
          });
          mImagePreviewBottomButtons.startAnimation(fadeOut);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
      });
      mTimePickerContainer.startAnimation(anim);
    }
  }

  /**
   * Returns null when there is no event or a photo event has no bitmap. A video carries its Uri,
   * mute flag and caption position; a photo carries the composed bitmap and timer. Both get
   * caption text, the landscape flag and a reference back to this fragment.
   */
  private SnapReadyForSendingEvent prepareSnapForSending() {
    SnapReadyForSendingEvent readyForSendingEvent = null;
    // save Snap as a Bitmap or Video file
    if (mSnapCapturedEvent != null &&
            (mSnapCapturedEvent.getType() != SnapCapturedEvent.SnapType.BITMAP || mSnapCapturedEvent.getPhotoBitmap() != null))
    {
      CaptionParameters captionParameters = null;

      if (mIsVideoSnap)
      {
        if (!mCaptionView.isBlank()) {
          // Caption top as a fraction of screen height, for example 960 px on a 1920 px screen
          // gives 0.5.
          double captionHeightPercentage = (double) mCaptionView.getCaptionTop() / mDisplayMetrics.heightPixels;
          captionParameters = new CaptionParameters(mCaptionView.getText().toString(), 0, captionHeightPercentage);
        }

        readyForSendingEvent = new SnapReadyForSendingEvent(mSnapCapturedEvent.getVideoUri().toString());
        if (mMutedButton.getVisibility() == View.VISIBLE) {
          readyForSendingEvent.setVideoMuted();
        }

        // Playback stops once the video is handed off.
        if (mVideoView != null && mVideoView.isPlaying()) {
          mVideoView.stopPlayback();
        }

      } else { // Photo
        Bitmap smallBitmap = getSnapBitmap();

        // If no bitmap could be composed, the user is sent back and null is returned, so callers
        // send nothing.
        if (smallBitmap == null) {
          getActivity().onBackPressed();
          return readyForSendingEvent;
        }
        readyForSendingEvent = new SnapReadyForSendingEvent(smallBitmap);
        readyForSendingEvent.setTimerValue(mTimerValue);
      }

      if (!mCaptionView.isBlank()) {
        readyForSendingEvent.setCaptionText(mCaptionView.getText().toString());
      }
      // On the photo path this is null, since only videos build caption parameters.
      readyForSendingEvent.setCaptionParameters(captionParameters);
      readyForSendingEvent.setLandscapeMode(mLandscapeMode);
      readyForSendingEvent.mPreviewFragment = this;
    }
    return readyForSendingEvent;
  }

  /**
   * Records the first post in preferences, then saves the media and posts it as a story, chaining
   * the story task to run only after the save task finishes.
   */
  private void doPostActivity() {
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putBoolean("hasPostedFromSnapPreviewBefore", true);
    ApiHelper.safeSharedPreferencesSave(editor);
    final SnapReadyForSendingEvent readyForSendingEvent = prepareSnapForSending();
    if (readyForSendingEvent != null) {
      // The client id is the username, a tilde and a random UUID, all uppercased, such as
      // USERNAME~<UUID>; it ties the save, the story post and the local pending entry together.
      final String clientId = (User.getInstanceUnsafe().getUsername() + "~" + UUID.randomUUID().toString()).toUpperCase();

      SaveMyMediaTask saveMyMediaTask = new SaveMyMediaTask(getActivity(), readyForSendingEvent, clientId, readyForSendingEvent.getBitmapAspectRatio()) {
        @Override
        protected void onPostExecute(Void result) {
          super.onPostExecute(result);
          // Started from onPostExecute so the story post always follows the completed media save.
          PostStoryWithMediaTask storyTask = new PostStoryWithMediaTask(SnapPreviewFragment.this.getActivity(), readyForSendingEvent, clientId);
          storyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      };
      saveMyMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // The pending story is recorded immediately, without waiting for either task.
      User.getInstanceUnsafe().addPostingStory(clientId, readyForSendingEvent.getCaptionDisplayText(), readyForSendingEvent.getIntegerTimerValue(), readyForSendingEvent.getType());

      BusProvider.getInstance().post(new StoryPostedFromSnapPreviewEvent());
    }
  }

  private void doSendActivity() {
    final SnapReadyForSendingEvent readyForSendingEvent = prepareSnapForSending();
    if (readyForSendingEvent != null) {
      BusProvider.getInstance().post(readyForSendingEvent);
    }
  }

  /**
   * Flattens the preview, strokes and caption into one bitmap. In landscape mode the result is
   * rotated 270 degrees, and the unrotated composite is recycled and replaced.
   */
  private Bitmap getSnapBitmap() {
    Bitmap bmp = SnapMediaUtils.getImageBitmap(mImagePreview, mCanvasView, mCaptionView);

    if (mLandscapeMode) {
      // this media needs to be repositioned manually
      Matrix rotationMatrix = new Matrix();
      rotationMatrix.postRotate(270);
      Bitmap rotatedBitmap = SnapMediaUtils.safeTransformBitmap(bmp, rotationMatrix);
      bmp.recycle();
      bmp = rotatedBitmap;
    }
    return bmp;
  }

  /**
   * Branches on the canvas's own flag, then flips the fragment flag and pushes it to the canvas;
   * the two are expected to agree.
   */
  private void doToggleDrawing()
  {
    if (mCanvasView.getDrawingEnabled())
    {
      BusProvider.getInstance().post(new DrawingStateEvent(false));
      mDrawingToolsLayout.setVisibility(View.GONE);
      mDrawingButton.setVisibility(View.VISIBLE);
    } else
    {
      instantiateDrawingLayout();
    }

    mDrawingEnabled = !mDrawingEnabled;
    mCanvasView.setDrawingEnabled(mDrawingEnabled);
  }

  /**
   * Proceeds only when a captured bitmap exists, but saves a fresh composite with strokes and
   * caption, built by getBitmapToSave inside the task.
   */
  private void doSaveImageToGallery() {
    Bitmap bitmapToSave = mSnapCapturedEvent.getPhotoBitmap();


    if (bitmapToSave != null) {
      final Context context = getActivity();

      // Inform the user we've started saving the file
      Toast.makeText(context, getString(R.string.preview_saving), Toast.LENGTH_SHORT).show();

      SaveImageTask imageTask = new SaveImageTask(context) {
        @Override
        protected void onPostExecute(Boolean result) {
          // On success the save button becomes the saved icon until markAsUnsaved reverses it.
          if (result) {
            // Display that the save succeeded
            mPreviewSaveSnapButton.setVisibility(View.GONE);
            mSavedPictureIcon.setVisibility(View.VISIBLE);
          }

          super.onPostExecute(result);
        }

        @Override
        protected Bitmap getBitmapToSave() {
          return SnapMediaUtils.getImageBitmap(mImagePreview, mCanvasView, mCaptionView);
        }
      };

      imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
  }

  /**
   * Copies the video file to the gallery on the calling thread, and on success swaps the save
   * button for the saved icon as the photo path does.
   */
  private void doSaveVideoToGallery()
  {
    boolean saveSucceeded = FileUtils.copyVideoFileToGallery(getActivity(), mVideoUri);
    if (saveSucceeded)
    {
      AlertDialogUtils.toastIt(R.string.video_preview_saved, getActivity());
      mPreviewSaveSnapButton.setVisibility(View.GONE);
      mSavedPictureIcon.setVisibility(View.VISIBLE);
    } else
    {
      AlertDialogUtils.toastIt(R.string.preview_save_failed, getActivity());
    }
  }

  /**
   * Removes the last stroke; an empty canvas hides undo, otherwise both buttons take the new
   * current and last colors.
   */
  private void doUndoStroke() {
    mCanvasView.undoStroke();
    if (mCanvasView.isEmpty()) {
      mDrawingUndoButton.setVisibility(View.GONE);
      mUndoButtonBackground.setVisibility(View.INVISIBLE);
    } else {
      mDrawingButtonBackground.setBackgroundColor(mCanvasView.getColor());
      mUndoButtonBackground.setBackgroundColor(mCanvasView.getLastColor());
    }

  }

  /**
   * Does nothing until the player is prepared; a mute before that is reapplied in onPrepared only
   * if the buttons already show muted.
   */
  private void doMuteVideo()
  {
    // try control volume
    if (mCurrentMediaPlayer != null)
    {
      mCurrentMediaPlayer.setVolume(0f, 0f);
      mUnmutedButton.setVisibility(View.GONE);
      mMutedButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Restores full volume on both channels and swaps the buttons back.
   */
  private void doUnmuteVideo()
  {
    mCurrentMediaPlayer.setVolume(1f, 1f);
    mMutedButton.setVisibility(View.GONE);
    mUnmutedButton.setVisibility(View.VISIBLE);
  }

  /**
   * Offers values 1 to 10 with localized labels, starts from the stored preference or 3, and
   * closes the picker when the selected value is pressed.
   */
  private void initializeTimePicker()
  {

    String[] times = new String[]{getString(R.string.second1),
      getString(R.string.second2), getString(R.string.second3),
      getString(R.string.second4), getString(R.string.second5),
      getString(R.string.second6), getString(R.string.second7),
      getString(R.string.second8), getString(R.string.second9),
      getString(R.string.second10)};
    mTimePicker.setMinValue(1);
    mTimePicker.setMaxValue(times.length);
    mTimePicker.setDisplayedValues(times);
    mTimePicker.setFocusable(true);
    mTimePicker.setFocusableInTouchMode(true);
    // Wrapping is off, so scrolling past 10 does not jump back to 1.
    mTimePicker.setWrapSelectorWheel(false);
    int userPreferredTime = 3; // to prevent initializing the timer as 0
    if (mSharedPreferences != null) {
      userPreferredTime = mSharedPreferences.getInt("snapchatTimerPreference", 3);
    }
    mTimePicker.setValue(userPreferredTime);
    mTimerValue = userPreferredTime;
    mDisplayTimeView.setText("" + userPreferredTime);
    mTimePicker.setOnValuePressListener(new NumberPicker.OnValuePressListener() {
      @Override
      public void onValuePress(NumberPicker picker) {
        hideTimePicker();
      }
    });
  }

  /**
   * Announces the close, slides the picker down and fades the bottom buttons in over 350 ms, then
   * stores the chosen value in the timer text and preferences. All of this happens only when the
   * animation loads.
   */
  private void hideTimePicker() {
    mTimerIsUp = false;
    BusProvider.getInstance().post(new TimerViewEvent(false));
    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_to_bottom);
    if (anim != null) {
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          mImagePreviewBottomButtons.setVisibility(View.VISIBLE);
          AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
          fadeIn.setDuration(350L);
          mImagePreviewBottomButtons.startAnimation(fadeIn);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
      });
      mTimePickerContainer.startAnimation(anim);
      // Set GONE right after the slide starts, so the next tap on the timer button sees it as
      // hidden.
      mTimePickerContainer.setVisibility(View.GONE);
      // Saved to preferences so the next preview starts with the same time.
      mTimerValue = mTimePicker.getValue();
      mDisplayTimeView.setText(Integer.toString(mTimerValue));
      sharedPreferencesEditor.putInt("snapchatTimerPreference", mTimerValue);
      ApiHelper.safeSharedPreferencesSave(sharedPreferencesEditor);

    }
  }

  /**
   * On the first view the saved states are still null and the orientation is 0; afterwards the
   * strokes are mapped from the previous rotation to the current one.
   */
  private void adjustToPhoneRotation()
  {
    // Have to redraw views upon rotation
    mCaptionView.onRestoreState(mSavedCaptionState);
    mCanvasView.applySavedDrawing(mSavedCanvasState, mSavedOrientation);

    // Remember the orientation the drawing now belongs to
    mSavedOrientation = getCurrentPhoneRotation();
  }

  /**
   * While a stroke is drawn the controls are dimmed; when it completes they brighten, the snap
   * counts as unsaved and undo appears in the stroke's color.
   */
  @Subscribe
  public void onDrawingEvent(DrawingEvent drawingEvent)
  {

    if (drawingEvent.getType() == DrawingEvent.DrawingEventType.DRAWING_STROKE)
    {
      dimSnapPreviewButtons();
    } else if (drawingEvent.getType() == DrawingEvent.DrawingEventType.COMPLETED_STROKE)
    {
      brightenSnapPreviewButtons();
      markAsUnsaved();
      mDrawingUndoButton.setVisibility(View.VISIBLE);
      mUndoButtonBackground.setVisibility(View.VISIBLE);
      mUndoButtonBackground.setBackgroundColor(mCanvasView.getLastColor());
    }
  }

  /**
   * Fades five controls to 40% opacity over 400 ms and holds them there with fillAfter, recording
   * the start time for the brighten step.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void dimSnapPreviewButtons()
  {
    AlphaAnimation dimButtonsAnimation = new AlphaAnimation(1.0f, .4f);
    dimButtonsAnimation.setDuration((long) (ANIMATION_DURATION * 1000));
    dimButtonsAnimation.setFillAfter(true);

    AnimationStartTime = System.nanoTime();

    findViewById(R.id.picture_x).startAnimation(dimButtonsAnimation);
    findViewById(R.id.time_picker_button).startAnimation(dimButtonsAnimation);
    findViewById(R.id.picture_send_pic).startAnimation(dimButtonsAnimation);
    findViewById(R.id.picture_save_pic).startAnimation(dimButtonsAnimation);
    findViewById(R.id.display_time).startAnimation(dimButtonsAnimation);
  }

  /**
   * Starts the brighten from an alpha scaled by how far the dim got. A stroke ending 0.2 s after
   * dimming began gives 0.5 of 0.4, so alpha runs from 0.2 to 1; after 0.4 s or more it starts at
   * 0.4.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void brightenSnapPreviewButtons()
  {
    // Nanoseconds become seconds through the 1e9 divisor, then a fraction of the 0.4 s duration.
    float percentageElapsed = (System.nanoTime() - AnimationStartTime) / 1000000000.0f / ANIMATION_DURATION;
    if (percentageElapsed > 1.0f)
    {
      percentageElapsed = 1.0f;
    }

    AlphaAnimation brightenButtonsAnimation = new AlphaAnimation(.4f * percentageElapsed, 1.0f);
    brightenButtonsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    brightenButtonsAnimation.setDuration((long) (ANIMATION_DURATION * 1000));

    findViewById(R.id.picture_x).startAnimation(brightenButtonsAnimation);
    findViewById(R.id.time_picker_button).startAnimation(brightenButtonsAnimation);
    findViewById(R.id.picture_send_pic).startAnimation(brightenButtonsAnimation);
    findViewById(R.id.picture_save_pic).startAnimation(brightenButtonsAnimation);
    findViewById(R.id.display_time).startAnimation(brightenButtonsAnimation);
  }

  /**
   * Reads the display rotation; any exception, such as a missing window service, leaves
   * ROTATION_0.
   */
  @SuppressWarnings("deprecation")
  private int getCurrentPhoneRotation()
  {
    int rotation = Surface.ROTATION_0;
    try
    {
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      rotation = display.getRotation();
    } catch (Exception e)
    {
    }
    return rotation;
  }

  public boolean isVideoSnap()
  {
    return mIsVideoSnap;
  }

  /**
   * The new color applies to later strokes and is shown on the pencil background.
   */
  @Subscribe
  public void onColorPickedEvent(ColorPickedEvent colorPickedEvent) {
    mCanvasView.setColor(colorPickedEvent.getColor());
    mDrawingButtonBackground.setBackgroundColor(mCanvasView.getColor());
  }

  /**
   * Only a close request while the picker is open hides it.
   */
  @Subscribe
  public void onTimerViewEvent(TimerViewEvent timerViewEvent) {
    if (timerViewEvent.shouldClose() && mTimerIsUp) {
      hideTimePicker();
    }
  }

  /**
   * Any change marks the snap unsaved. For photos with new text, an effect built from the caption
   * runs on the unrotated bitmap, and the result is rotated and cross-faded in over 800 ms.
   */
  @Subscribe
  public void onSnapChangedEvent(SnapChangedEvent snapChangedEvent) {
    markAsUnsaved();

    if (!mIsVideoSnap && snapChangedEvent.mNewTextEntered) {
      // apply effect
      PhotoEffectTask effectTask = new PhotoEffectTask(mCaptionView.getText()) {
        @Override
        public void onPostExecute(Bitmap unrotatedEffectBitmap) {
          if (unrotatedEffectBitmap != null) {
            mImageBitmapUnrotatedEffect = unrotatedEffectBitmap;
            mImageBitmap = rotateBitmapToScreen(mImageBitmapUnrotatedEffect);

            Bitmap currentBitmap;
            try {
              // A preview drawable that is not a BitmapDrawable ends the update after logging,
              // with mImageBitmap already replaced.
              currentBitmap = ((BitmapDrawable) mImagePreview.getDrawable()).getBitmap();
            } catch (ClassCastException e) {
              Timber.e("ClassCastException");
              e.printStackTrace();
              return;
            }

            Drawable[] layers = new Drawable[2];
            layers[0] = new BitmapDrawable(SnapPreviewFragment.this.getResources(), currentBitmap);
            layers[1] = new BitmapDrawable(SnapPreviewFragment.this.getResources(), mImageBitmap);

            SnapTransitionDrawable transitionDrawable = new SnapTransitionDrawable(layers) {
              @Override
              public void onTransitionEnd() {
                // At the end of the transition the plain bitmap replaces the transition drawable,
                // so the next cast to BitmapDrawable succeeds.
                mImagePreview.setImageBitmap(mImageBitmap);
                mImagePreview.postInvalidate();
              }
            };
            mImagePreview.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(800);
          }
        }
      };
      // The field keeps the last effect's output, so each new effect is applied on top of the
      // previous one.
      if (mImageBitmapUnrotatedEffect == null) {
        mImageBitmapUnrotatedEffect = mSnapCapturedEvent.getPhotoBitmap();
      }
      effectTask.execute(mImageBitmapUnrotatedEffect);

    }
  }

  /**
   * Drops all effects by going back to the captured bitmap, then cross-fades to it the same way an
   * effect is shown.
   */
  @Subscribe
  public void onNoFilterEvent(NoFilterEvent noFilterEvent) {
    mImageBitmapUnrotatedEffect = mSnapCapturedEvent.getPhotoBitmap();
    mImageBitmap = rotateBitmapToScreen(mImageBitmapUnrotatedEffect);

    Bitmap currentBitmap;
    try {
      currentBitmap = ((BitmapDrawable) mImagePreview.getDrawable()).getBitmap();
    } catch (ClassCastException e) {
      Timber.e("ClassCastException");
      e.printStackTrace();
      return;
    }

    Drawable[] layers = new Drawable[2];
    layers[0] = new BitmapDrawable(getResources(), currentBitmap);
    layers[1] = new BitmapDrawable(getResources(), mImageBitmap);

    SnapTransitionDrawable transitionDrawable = new SnapTransitionDrawable(layers) {
      @Override
      public void onTransitionEnd() {
        mImagePreview.setImageBitmap(mImageBitmap);
        mImagePreview.postInvalidate();
      }
    };
    mImagePreview.setImageDrawable(transitionDrawable);
    transitionDrawable.startTransition(800);
  }

  /**
   * Restores the save button after any edit, so the edited snap can be saved again.
   */
  public void markAsUnsaved() {
    mSavedPictureIcon.setVisibility(View.GONE);
    mPreviewSaveSnapButton.setVisibility(View.VISIBLE);
  }

  /**
   * Subscribed but empty, so the event is received and ignored.
   */
  @Subscribe
  public void onSnapPreviewBundleAvailableEvent(SnapPreviewBundleAvialableEvent snapPreviewBundleAvialableEvent)
  {
    // Intentionally does nothing.
  }

  /**
   * A video restarts playback from the captured Uri; a photo releases the orientation lock again.
   */
  @Subscribe
  public void onSnapPreviewResumeEvent(SnapPreviewResumeEvent snapPreviewResumeEvent)
  {
    if (mIsVideoSnap)
    {
      initVideoPreview(""+mSnapCapturedEvent.getVideoUri());
    } else
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  @Subscribe
  public void onVideoUriAvailableEvent(VideoUriAvailableEvent videoUriAvailableEvent)
  {
    // The video path comes with the event.
    String videoFile = videoUriAvailableEvent.getVideoUriString();
    // Rebuilds the video view for the new file rather than reusing the old one.
    initVideoLayout();
    initVideoPreview(videoFile);
  }
}
