/*
 * Overlays one draggable caption field on the snap preview and runs it through an open and close
 * editing cycle. Taps on the frame, hardware key presses and bus events for drawing, timer and
 * layout changes all lead to CaptionEditText.startEditing or stopEditing, which show or hide the
 * keyboard and run fade or slide animations. While an animation runs, mIsAnimating makes the frame
 * pass touches through. The caption's vertical place is held as top padding on the outer frame.
 * mKeyboardHeight, saved per orientation in shared preferences, is the slide target above the soft
 * keyboard. onSaveState and onRestoreState carry the text and the top position as a fraction of
 * screen height.
 */
package com.garvirex.snapsave.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.ChangeOrientationEvent;
import com.garvirex.snapsave.util.eventbus.DrawingStateEvent;
import com.garvirex.snapsave.util.eventbus.GlobalLayoutEvent;
import com.garvirex.snapsave.util.eventbus.HardwareKeyEvent;
import com.garvirex.snapsave.util.eventbus.SnapChangedEvent;
import com.garvirex.snapsave.util.eventbus.TimerViewEvent;
import com.squareup.otto.Subscribe;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Listens to touches on itself: a tap on the frame opens, reopens or closes the caption, while
 * drags on the caption are handled by the inner field.
 */
public class SnapCaptionView extends FrameLayout implements View.OnTouchListener {

    /**
     * Caption text size as a fraction of the shorter screen side, e.g. 1080 px × .053125 = 57.375
     * px, which at density 3 becomes about 19.1 sp.
     */
    public static final float FONT_RATIO = .053125f;
    /**
     * Read by the text watcher in landscape: while true, a caption that fits portrait width does
     * not release the landscape lock.
     */
    public boolean mIsVideoSnap;
    /**
     * Marks that no keyboard height is known yet; startEditing then only raises the keyboard and
     * waits for onGlobalLayoutEvent to measure it.
     */
    private static final int KEYBOARD_HEIGHT_UNINITIALIZED = -1;
    /**
     * Duration in milliseconds of every fade and slide animation.
     */
    private static final int CAPTION_ANIMATION_DURATION = 410;
    /**
     * Pixels of slack above and below the caption within which a tap on the frame reopens it.
     */
    private static final int TOUCH_COORD_TOLERANCE = 75;

    private CaptionEditText mCaptionEditText; // Moved via touch events
    /**
     * Start of the opening slide and target of the closing slide; dragging and restoring also
     * update it.
     */
    private int mCaptionInitializationTouchPoint; // Recorded at edit text opening

    /**
     * Set from DrawingStateEvent; while true, both the frame and the caption pass touches on.
     */
    private boolean mDrawingEnabled = false;
    /**
     * True from an animation's start to its end, so onTouch ignores taps that would start a second
     * animation.
     */
    private boolean mIsAnimating = false;

    /**
     * Caption top used while editing with the soft keyboard, computed in onGlobalLayoutEvent and
     * persisted per orientation.
     */
    private int mKeyboardHeight = KEYBOARD_HEIGHT_UNINITIALIZED;

    /**
     * Oriented to the rotation at construction: width is the larger side in landscape and the
     * smaller in portrait.
     */
    private int mWidthPixels; // Initialized in the constructor.
    private int mHeightPixels;

    /**
     * Fixed at construction; selects the preference key for the keyboard height and turns on the
     * orientation lock logic in the text watcher.
     */
    private boolean mLandscapeMode = false;
    /**
     * Set from TimerViewEvent; while open, a touch only posts an event to close the timer.
     */
    private boolean mTimerOpen = false;

    /**
     * Kept so onSaveState can write the keyboard height without fetching preferences again.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor;

    private InputMethodManager mKeyboardManager;

    public SnapCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, construction stops here, leaving no caption child and every field
        // at its default.
        if (isInEditMode()) { return; }

        mKeyboardManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Display display = ( (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();

        // Only 90 and 270 degrees count as landscape; 0 and 180 stay portrait.
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) { mLandscapeMode = true; }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        /* In order to keep the caption size consistent on all phones, find the
         * smaller dimension and create the caption dynamically based on that */
        if (mLandscapeMode) {
            // Example: metrics of 1080 by 1920 give width 1920 and height 1080 here, and the
            // reverse in portrait, whichever order the metrics report them in.
            mWidthPixels = Math.max(dm.widthPixels, dm.heightPixels);
            mHeightPixels = Math.min(dm.widthPixels, dm.heightPixels);
        } else {
            mWidthPixels = Math.min(dm.widthPixels, dm.heightPixels);
            mHeightPixels = Math.max(dm.widthPixels, dm.heightPixels);
        }

        SharedPreferences sharedPreferences =PreferenceManager
                                    .getDefaultSharedPreferences(getContext());

        mSharedPreferencesEditor = sharedPreferences.edit();

        // A never-saved height reads as -1, so the first edit in that orientation only raises the
        // keyboard.
        if (mLandscapeMode) {
            mKeyboardHeight = sharedPreferences.getInt("caption_view_keyboard_height_landscape", KEYBOARD_HEIGHT_UNINITIALIZED);
        } else {
            mKeyboardHeight = sharedPreferences.getInt("caption_view_keyboard_height_portrait", KEYBOARD_HEIGHT_UNINITIALIZED);
        }
        // The caption must exist before addView; it starts invisible and unfocused.
        createCaptionEditText();
        addView(mCaptionEditText);
        setOnTouchListener(this);
    }

    /**
     * Persists the current keyboard height for this orientation and returns the text plus the
     * caption top as a fraction of screen height, e.g. top 1152 on a 1920 px screen saves 0.6.
     */
    public Bundle onSaveState() {
        if (mLandscapeMode) {
            mSharedPreferencesEditor.putInt("caption_view_keyboard_height_landscape", mKeyboardHeight);
        } else {
            mSharedPreferencesEditor.putInt("caption_view_keyboard_height_portrait", mKeyboardHeight);
        }
        ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
        Bundle state = new Bundle();
        state.putFloat("captionViewTop", (float)mCaptionEditText.getTop() / mHeightPixels);
        state.putString("captionViewText", getText());
        return state;
    }

    /**
     * Must be called after layout inflation.
     * @param state Bundle to restore both the height ratio and text
     */
    public void onRestoreState(Bundle state) {
        // A null bundle leaves the caption as constructed.
        if (state != null) {
            String text = state.getString("captionViewText");
            mCaptionEditText.setText(text);

            // Empty text keeps the caption hidden; any other text shows it without a cursor at the
            // saved place.
            if (text.equals("")) {
                mCaptionEditText.setVisibility(View.INVISIBLE);
            } else {
                mCaptionEditText.setVisibility(View.VISIBLE);
            }
            mCaptionEditText.setCursorVisible(false);

            float captionViewTop = state.getFloat("captionViewTop");
            // Converts the saved fraction back to pixels for this screen, e.g. 0.6 × 1920 = 1152,
            // and makes that the opening point for the next slide.
            int relativeTopPosition = (int) (mHeightPixels * captionViewTop);
            mCaptionEditText.setCaptionPosition(relativeTopPosition);
            mCaptionInitializationTouchPoint = relativeTopPosition;
        }
    }

    public void stopEditing() {
        mCaptionEditText.stopEditing();
    }

    @Subscribe
    public void onDrawingStateEvent(DrawingStateEvent drawingStateEvent) {
        // Any change of drawing state closes a caption that is being edited.
        mDrawingEnabled = drawingStateEvent.isEnabled();
        if (mCaptionEditText.isFocused()) { mCaptionEditText.stopEditing(); }
    }

    @Subscribe
    public void onTimerViewEvent(TimerViewEvent timerViewEvent) {
        // Remembered so onTouch turns the next touch into a timer close.
        mTimerOpen = timerViewEvent.isOpen();
    }

    @Subscribe
    public void onGlobalLayoutEvent(GlobalLayoutEvent globalLayoutEvent) {
        // TODO: Figure out if I can do this less hackily.
        Rect previewAreaRectangle = new Rect();
        // Measures how much of the window the soft keyboard hides: root height minus the height of
        // the visible frame.
        getRootView().getWindowVisibleDisplayFrame(previewAreaRectangle);

        int heightDifference = getRootView().getHeight() - (previewAreaRectangle.bottom - previewAreaRectangle.top);
        if (heightDifference > 100) { // keyboard is being displayed
            // TODO: Find the size of navigation bar and subtract
            int keyboardHeight = mHeightPixels - heightDifference - mCaptionEditText.getHeight();
            Timber.d("Keyboard Opened. Height set at " + keyboardHeight + " and mkh = " + mKeyboardHeight);
            // A changed height, including the first after -1, reruns startEditing so the caption
            // slides to the new place; an equal height does nothing, so repeated layout passes do
            // not restart the animation.
            if (mKeyboardHeight != keyboardHeight) { // The keyboard is being switched
                mKeyboardHeight = keyboardHeight;

                mCaptionEditText.startEditing(false);
            }
        }
    }

    /**
     * Implements hardware keyboard opening if the user begins to type and no edit text is focused.
     */
    @Subscribe
    public void onKeyDownEvent(HardwareKeyEvent keyDownEvent) {
        // Only a key that yields a character opens the caption; a unicode value of 0 is ignored.
        if (!mCaptionEditText.mIsEditing &&
                keyDownEvent.event.getUnicodeChar() != 0) {
            // Hardware typing has no touch point, so the caption opens at 62% of screen height,
            // e.g. 1190 on a 1920 px screen.
            mCaptionInitializationTouchPoint = (int) (mHeightPixels * 0.620);
            mCaptionEditText.startEditing(true);
            // The key itself is appended, since the field had no focus when it was pressed.
            mCaptionEditText.append("" + (char) keyDownEvent.event.getUnicodeChar());
        }
    }

    /**
     * Builds the caption from the EditText attributes in R.layout.caption_edit_text
     * and gives it {@code FrameLayout.LayoutParams} for this view.
     */
    private void createCaptionEditText() {
        // Stays null if the document ends before an EditText start tag is seen.
        AttributeSet attributes = null;
        XmlResourceParser parser = getResources().getLayout(R.layout.caption_edit_text);
        int state = 0;
        // A parse exception leaves state unchanged and the loop reads on; the first EditText start
        // tag wraps the parser's current position as an attribute set.
        do {
            try {
                state = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (state == XmlPullParser.START_TAG && parser.getName().equals("EditText")) {
                attributes = Xml.asAttributeSet(parser);
                break;
            }
        } while (state != XmlPullParser.END_DOCUMENT);
        // The attribute set reads from the open parser, so it is closed only after the field's
        // constructor has used it.
        mCaptionEditText = new CaptionEditText(getContext(), attributes);
        parser.close();
        // Full width and content height, so the frame's top padding alone decides where the
        // caption sits.
        mCaptionEditText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consume = true;

        // Returns false to pass touches on while drawing, while animating, and when the touch only
        // closes the timer; otherwise it consumes the whole gesture and acts on ACTION_UP alone.
        if (mDrawingEnabled || mIsAnimating) {
            consume = false;
        } else {
            if (mTimerOpen) {
                BusProvider.getInstance().post(new TimerViewEvent(false));
                consume = false;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                // A tap closes an open caption, opens a hidden one at the tap, or reopens a shown
                // one if it lands near it.
                if (mCaptionEditText.isFocused()) {
                    mCaptionEditText.stopEditing();
                } else if (mCaptionEditText.getVisibility() != View.VISIBLE) {
                    // The tap's raw screen y becomes the opening point.
                    mCaptionInitializationTouchPoint = (int) motionEvent.getRawY();
                    mCaptionEditText.startEditing(false);
                } else { // visible but not focused
                    if (mCaptionEditText.withinTouchTolerance(motionEvent)) {
                        mCaptionEditText.startEditing(false);
                    }
                }
            }
        }
        return consume;
    }

    public int getCaptionTop(){
        return mCaptionEditText.getTop();
    }

    public String getText(){
        return mCaptionEditText.getText().toString();
    }

    public boolean isBlank(){
        return mCaptionEditText.isBlank();
    }

    /**
     * Caption field: sets its input type and size, trims text that is too wide, and runs the drag,
     * open and close logic.
     */
    private class CaptionEditText extends EditText {

        private static final int INVALID_POINTER_ID = -1;

        private boolean mIsEditing = false; // Controls CET visibility per input.
        private boolean mCaptionMoving = false; // Prevent caption from opening upon release.
        /**
         * Drag limits in raw pixels, computed on the first touch down; -1 means not yet computed.
         */
        private int mPositionUpperBound = -1;
        private int mPositionLowerBound = -1;
        /**
         * Raw y of the previous touch sample; each move shifts the caption by the difference.
         */
        private float mLastTouchY;

        /**
         * Pointer whose movement drives the drag; reset on up and cancel.
         */
        private int mActivePointerId = INVALID_POINTER_ID;

        /** Runs the keyboard checks that startEditing schedules; stopEditing drops those pending. */
        private Handler mKeyboardCheckHandler = new Handler();

        private TextWatcher mTextWatcher = new TextWatcher() {

            // Share of the width the text may fill.
            private static final float WIDTH_PERCENTAGE = .95f;

            // Length after the last accepted change, used to tell typing from deletion.
            private int mPreviousLength = 0;

            @Override
            public void afterTextChanged(Editable e) {
                String captionText = e.toString();

                // Second width cap at 1.49 times the shorter side, e.g. 1609.2 px on a 1080 px
                // side; it binds in landscape, where 95% of 1920 is 1824.
                float iPhone4BoundaryHeight = 1.49f * Math.min(mWidthPixels, mHeightPixels);
                if (getPaint().measureText(captionText) > (mWidthPixels * WIDTH_PERCENTAGE) ||
                        getPaint().measureText(captionText) > iPhone4BoundaryHeight) {
                    // Too wide: drop the last character.
                    String shortened = captionText.substring(0, captionText.length() - 1);
                    // Clearing and appending each notify this watcher again, so the shortened text
                    // is measured anew and the change events are posted from those nested calls.
                    e.clear();
                    e.append(shortened);
                } else {
                    boolean isCharacterEntry = false;
                    int currentLength = captionText.length();

                    // Longer text than last time counts as typing; equal or shorter text, such as
                    // after a deletion, posts false.
                    if (currentLength > mPreviousLength) { isCharacterEntry = true; }

                    mPreviousLength = currentLength;

                    BusProvider.getInstance().post(new SnapChangedEvent(isCharacterEntry));
                }

                if (mLandscapeMode) { // Lock the orientation if the caption is wider than a portrait screen.
                    // Compares against portrait width, 95% of the shorter side, e.g. 1026 px on a
                    // 1080 px side.
                    if (getPaint().measureText(captionText) > (Math.min(mWidthPixels, mHeightPixels) * WIDTH_PERCENTAGE) ||
                            getPaint().measureText(captionText) > iPhone4BoundaryHeight) {
                        BusProvider.getInstance().post(new ChangeOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
                    } else if (!mIsVideoSnap) { // Unless the user is expecting a landscape video, release the lock.
                        BusProvider.getInstance().post(new ChangeOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        public CaptionEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

            // The first branch needs betaMode and the stored enhancedKeyboardEnabled flag; all
            // three turn suggestions off, and only the pre-ICS branch leaves out sentence
            // capitalisation.
            if (Timber.betaMode() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enhancedKeyboardEnabled", false)) {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
            } else if (ApiHelper.PRE_ICS) {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            addTextChangedListener(mTextWatcher);
            setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // IME_NULL comes from Enter on a hardware keyboard and IME_ACTION_DONE from
                    // the soft keyboard's done key; returning false lets default handling run too.
                    if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        stopEditing();
                    }
                    return false;
                }
            });

            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

            // Size in sp is the pixel size divided by density, so the caption takes the same share
            // of the shorter side on every screen.
            setTextSize((Math.min(mWidthPixels, mHeightPixels) * FONT_RATIO) /
                    dm.density);

            setGravity(Gravity.CENTER);
            setVisibility(View.INVISIBLE);
            clearFocus();
            getRootView().requestFocus();
        }

        /**
         * On API 11 and later sets alpha fully on or off; earlier, hides by shrinking the text to
         * 0.1 and restores the computed size.
         */
        public void setAlphaVisibility(boolean visible) {
            if (Build.VERSION.SDK_INT >= 11) {
                super.setAlpha(visible ? 1.0f : 0.0f);
            } else { // setAlpha not supported before api 11
                if (visible) {
                    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                    setTextSize((Math.min(mWidthPixels, mHeightPixels) * FONT_RATIO) /
                            dm.density);
                } else {
                    setTextSize(0.1f);
                }
            }
        }

        /**
         * Same 100 px test as onGlobalLayoutEvent, callable at any time.
         */
        private boolean softwareKeyboardInView() {
            Rect previewAreaRectangle = new Rect();
            getRootView().getWindowVisibleDisplayFrame(previewAreaRectangle);

            int heightDifference = getRootView().getHeight() - (previewAreaRectangle.bottom - previewAreaRectangle.top);
            return heightDifference > 100; // keyboard is being displayed
        }

        public boolean isBlank(){
            return getText().toString().equals("");
        }

        @Override
        public boolean onKeyPreIme (int keyCode, KeyEvent event) {
            // We need this to properly track "going back" or inputting backspace.
            if (mIsEditing &&
                    event.getAction() == KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_BACK) {
                stopEditing();
            }
            // Delete on an empty caption while no soft keyboard is shown also closes it.
            if (mIsEditing &&
                    !softwareKeyboardInView() &&
                    keyCode == KeyEvent.KEYCODE_DEL &&
                    isBlank()) {
                stopEditing();
            }
            // Returns the default handler's result in every case, so these checks never consume
            // the key.
            return super.onKeyPreIme(keyCode, event);
        }

        /**
         * This will push the actual edit field to the correct location
         * using padding.
         * @param y Integer between 0 and {@code mHeightPixels}
         */
        private void setCaptionPosition(int y) {
            // Padding goes on the outer frame, not on the field, so the field's own top moves and
            // getTop reports it.
            SnapCaptionView.this.setPadding(0, y, 0, 0);
            requestLayout();
        }

        /**
         * Handle animation as well as initialization stuff required for editing.
         *
         * @param hardwareKeyboard <code>true</code> if to keyboard is EXPECTED to be hardware, false otherwise
         */
        public void startEditing(boolean hardwareKeyboard) {

            if (!hardwareKeyboard) { // Hardware keyboards don't trigger onGlobalLayout

                // After 600 ms, if no soft keyboard is shown, the stored height is dropped and
                // editing restarts in hardware mode, fading in at the opening point.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (!softwareKeyboardInView()) { // Might be a hardware keyboard
                            mKeyboardHeight = KEYBOARD_HEIGHT_UNINITIALIZED;
                            startEditing(true);
                        }
                    }
                };
                mKeyboardCheckHandler.postDelayed(r, 600);

                // With no stored height, this call only forces the keyboard up;
                // onGlobalLayoutEvent then measures it and calls startEditing again, which reaches
                // the steps below.
                if (mKeyboardHeight == KEYBOARD_HEIGHT_UNINITIALIZED) {
                    Timber.d("show keyboard");
                    mKeyboardManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    return;
                }
            }

            // Made visible and opaque before the animation so the animation is what the user sees.
            mIsEditing = true;
            mCaptionEditText.setVisibility(View.VISIBLE);
            mCaptionEditText.setAlphaVisibility(true);
            invalidate();

            // If the drag flag is still set it is cleared, and the caption only becomes visible,
            // with no focus, animation or keyboard request.
            if (mCaptionMoving) {
                mCaptionMoving = false;
            } else {
                requestFocus();
                // The cursor stays hidden while animating; the animation's end listener turns it
                // on.
                setCursorVisible(false);

                Animation openCaptionAnimation;

                if (hardwareKeyboard) { // eliminates a sliding animation

                    // Hardware mode places the caption at the opening point at once and fades it
                    // in.
                    mCaptionEditText.setCaptionPosition(mCaptionInitializationTouchPoint);
                    openCaptionAnimation = new FadeAnimation(true);
                } else {
                    // Software mode slides from the opening point to the keyboard height, e.g.
                    // from 1190 to 1000.
                    openCaptionAnimation =
                            new SlideAnimation(mCaptionInitializationTouchPoint, mKeyboardHeight, true);
                }
                mCaptionEditText.startAnimation(openCaptionAnimation);

                Timber.d("Keyboard display being requested");
                mKeyboardManager.showSoftInput(mCaptionEditText, InputMethodManager.SHOW_FORCED);
            }
        }

        public void stopEditing() {
            /* We don't know if the user is going to reopen the keyboard, so
             * we'll just let the natural soft input shutdown occur. */
            mIsEditing = false;
            // Drops the pending 600 ms check so a closed caption is not reopened in hardware mode.
            mKeyboardCheckHandler.removeCallbacksAndMessages(null);
            // Sampled before the hide request, because the keyboard may already be going when the
            // close animation is chosen.
            boolean softwareKeyboardInView = softwareKeyboardInView();

            mKeyboardManager.hideSoftInputFromWindow(getWindowToken(), 0);

            // reset the caption state should the keyboard remain on.
            if (isBlank() || softwareKeyboardInView) {
                mCaptionEditText.setVisibility(View.INVISIBLE);
            }
            clearFocus();
            getRootView().requestFocus();

            setCursorVisible(false);

            Animation captionCloseAnimation = null;

            // Empty text fades out; text with the soft keyboard shown slides from its current top
            // back to the opening point; text without a soft keyboard gets no animation.
            if (isBlank()) { // Nothing entered
                captionCloseAnimation = new FadeAnimation(false);
            } else if (softwareKeyboardInView) {
                captionCloseAnimation =
                        new SlideAnimation(
                                SnapCaptionView.this.mCaptionEditText.getTop(),
                                mCaptionInitializationTouchPoint,
                                true);
            }

            if (captionCloseAnimation != null)
                mCaptionEditText.startAnimation(captionCloseAnimation);
        }

        /**
         * Drags the caption vertically unless it is focused with the soft keyboard shown.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean consume = true;
            // While drawing, returns false so the touch passes on.
            if (mDrawingEnabled) { consume = false; }

            if (consume) {
                // A focused caption with the soft keyboard up behaves as a normal text field for
                // cursor and selection.
                if (hasFocus() && softwareKeyboardInView()) {
                    // allow the EditText to handle its own events.
                    consume = super.onTouchEvent(ev);
                } else {
                    final int action = MotionEventCompat.getActionMasked(ev);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            // Down records the raw y and the first pointer, and computes drag
                            // limits if they are unset.
                            mLastTouchY = ev.getRawY();

                            mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                            Timber.d("Pointer ID = " + mActivePointerId);

                            initializeCaptionBounds();
                            break;
                        }

                        // Up ends the gesture: after a drag only the flag is cleared; a plain tap
                        // opens editing.
                        case MotionEvent.ACTION_UP: {
                            mActivePointerId = INVALID_POINTER_ID;
                            if (mCaptionMoving) {
                                mCaptionMoving = false;
                            } else {
                                startEditing(false);
                            }
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL: {
                            mActivePointerId = INVALID_POINTER_ID;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {

                            final float y = ev.getRawY();
                            final float dy = y - mLastTouchY;
                            // A move at least as large as the y precision marks a drag, so the
                            // release does not open editing.
                            if (Math.abs(dy) >= ev.getYPrecision()) {
                                mCaptionMoving = true;
                            }
                            // New top is the current top plus the finger's travel, clamped, e.g.
                            // top 900 with dy 40 and limits 150 to 1650 gives 940.
                            float mPosY = getTop();
                            mPosY = clampCoordinateToBoundaries((int) (mPosY + dy));

                            setCaptionPosition((int)mPosY);

                            invalidate();
                            // The dragged place becomes the opening point, so later slides start
                            // and end there.
                            mCaptionInitializationTouchPoint = (int) mPosY;
                            mLastTouchY = y;
                            break;
                        }

                        case MotionEventCompat.ACTION_POINTER_UP: {
                            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                            final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                            if (pointerId == mActivePointerId) {

                                // When the tracked finger lifts, tracking moves to index 1 if it
                                // was at 0, otherwise to index 0.
                                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                // Moves read raw screen Y, so the other pointer's Y is shifted by
                                // the view's offset on the screen.
                                mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex) + ev.getRawY() - ev.getY();
                                mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                            }
                            break;
                        }
                    }
                }
            }
            return consume;
        }

        /**
         * Lower bound is applied first, then upper; e.g. with 150 and 1650, 50 becomes 150 and
         * 1800 becomes 1650.
         */
        public int clampCoordinateToBoundaries(int coordinate) {
            if (coordinate < mPositionLowerBound) {
                coordinate = mPositionLowerBound;
            }
            if (coordinate > mPositionUpperBound) {
                coordinate = mPositionUpperBound;
            }
            return coordinate;
        }

        public void initializeCaptionBounds() {
            // Computed once, on the first touch down, when the caption's height is known; later
            // calls keep those values.
            if (mPositionLowerBound == -1 ||
                    mPositionUpperBound == -1) {

                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                /* Keep the caption within a picture of aspect ratio 1.5 centred
                 * on the screen, and within the screen itself. */
                mPositionUpperBound = (int) ((1.5f * dm.widthPixels) / 2f + dm.heightPixels / 2f - getHeight());

                mPositionUpperBound = Math.min(mPositionUpperBound, dm.heightPixels - getHeight());

                mPositionLowerBound = (int) (dm.heightPixels / 2f - ((1.5f * dm.widthPixels) / 2f));

                mPositionLowerBound = Math.max(mPositionLowerBound, 0);
            }
        }

        /**
         * Fades between alpha 0 and 1 in the chosen direction; fill-after holds the last frame
         * until the end listener sets real visibility and clears the animation.
         */
        private class FadeAnimation extends AlphaAnimation {
            FadeAnimation(final boolean endVisible) {

                super((endVisible) ? 0.0f : 1.0f ,(endVisible) ? 1.0f : 0.0f);

                setDuration(CAPTION_ANIMATION_DURATION);
                setFillAfter(true);

                setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Set at start and cleared at end so onTouch passes touches through
                        // meanwhile.
                        SnapCaptionView.this.mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Showing ends with the cursor on; hiding also zeroes alpha, so the field
                        // stays hidden once the animation is cleared.
                        if (endVisible) {
                            mCaptionEditText.setVisibility(View.VISIBLE);
                            mCaptionEditText.setAlphaVisibility(true);
                            setCursorVisible(true);
                        } else {
                            mCaptionEditText.setVisibility(View.INVISIBLE);
                            mCaptionEditText.setAlphaVisibility(false);
                        }
                        CaptionEditText.this.invalidate();
                        CaptionEditText.this.clearAnimation();
                        SnapCaptionView.this.mIsAnimating = false;
                    }
                });
            }
        }

        /**
         * Translates from yStart to yEnd in absolute pixels measured from the frame top, since the
         * padding is set to 0 when the animation is built.
         */
        private class SlideAnimation extends TranslateAnimation {
            SlideAnimation(final int yStart, final int yEnd, final boolean endVisible) {
                super(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                        yStart, Animation.ABSOLUTE, yEnd);

                setDuration(CAPTION_ANIMATION_DURATION);
                setFillAfter(true);
                // Provide a slowdown as the caption animates into place.
                setInterpolator(new DecelerateInterpolator());

                mCaptionEditText.setCaptionPosition(0);

                setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        SnapCaptionView.this.mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (endVisible) {
                            mCaptionEditText.setVisibility(View.VISIBLE);
                            mCaptionEditText.setAlphaVisibility(true);
                            setCursorVisible(true);
                        } else {
                            mCaptionEditText.setVisibility(View.INVISIBLE);
                            mCaptionEditText.setAlphaVisibility(false);
                        }
                        CaptionEditText.this.invalidate();
                        // Padding takes over from the translation before clearAnimation, so the
                        // caption stays at yEnd instead of jumping to the frame top.
                        mCaptionEditText.setCaptionPosition(yEnd);
                        CaptionEditText.this.clearAnimation();
                        SnapCaptionView.this.mIsAnimating = false;
                    }
                });
            }
        }

        /**
         * True when the raw y is inside the caption or within 75 px of its edges, e.g. top 900 and
         * height 120 accept 826 through 1094.
         */
        public boolean withinTouchTolerance(MotionEvent e) {
            return e.getRawY() > mCaptionEditText.getTop() - TOUCH_COORD_TOLERANCE &&
                    e.getRawY() < mCaptionEditText.getTop() +
                            mCaptionEditText.getHeight() +
                            TOUCH_COORD_TOLERANCE;
        }
    }
}
