/*
 * A vertical color picker that turns every touch event on its swatch strip or its borders into a
 * color and posts it as a ColorPickedEvent through BusProvider. One touch listener serves all four
 * touchable views. Holding a press for 300 ms runs mExtendColorPickerRunnable, which slides the
 * left border, stretches the center border and widens the swatch strip to show the lightener and
 * darkener columns. Lifting cancels a pending extension and, only if the strip was opened, fades
 * those columns out and then plays the reverse animations. mTouchIsDown and mColorSwatchIsOpen are
 * the state shared between the listener and the delayed runnable.
 */
package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.util.ViewUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.ColorPickedEvent;

public class ColorPickerView extends RelativeLayout {

	/**
	 * Swatch colors from top to bottom. calculateColor hard-codes indexes 0 to 10 and
	 * special-cases entries 3, 9 and 10, so reordering or resizing this array changes which colors
	 * those branches match.
	 */
	private static final int[] COLOR_PICKER_COLORS = new int[] { 0xFFFF0000,
			0xFFFF0099, 0xFFCC00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF25E805,
			0xFFFFFF00, 0xFFFFA200, 0xFFA95E1B, 0xFF000000, 0xFFFFFFFF };
	private static final int COLOR_PICKER_ANIMATION_DURATION = 140;

	/**
	 * Divides the strip height into equal bands in calculateColor.
	 */
	private static final int NUM_SWATCHES = COLOR_PICKER_COLORS.length;

	private View mBorderCenter;
	private View mBorderLeft;
	private View mColorSwatches;

	private boolean mTouchIsDown = false;
	private boolean mColorSwatchIsOpen = false;
	/**
	 * Reused output array for getLocationOnScreen, with x at index 0 and y at index 1, so a touch
	 * does not allocate a new one.
	 */
	private int[] mColorPickerSwatchesPosition = new int[2];
	/**
	 * Scratch hue, saturation and value triple that every calculateColor call overwrites.
	 */
	private float[] mCurrentColorHSV = new float[3];

	/**
	 * The opening animations are built once in the constructor and replayed by the runnable.
	 * fillAfter keeps the shift and scale at their end state, while the swatch expansion lasts
	 * because it rewrites the real layout width.
	 */
	private TranslateAnimation mShiftColorPickerLeft;
	private HorizontalExpandAnimation mColorSwatchExpandAnimation;
	private ScaleAnimation mColorPickerTransformation;
	
	/**
	 * Bound to the looper of the thread that constructs the view, and used only to delay the
	 * extension after ACTION_DOWN.
	 */
	private Handler mExtendedColorPickerHandler = new Handler();
	private Runnable mExtendColorPickerRunnable = new Runnable() {

		@Override
		public void run() {
			// A release before the delay clears mTouchIsDown, and the open flag stops the opening
			// animations from replaying while the strip is already wide.
			if (!mColorSwatchIsOpen && mTouchIsDown) {
				mBorderLeft.startAnimation(mShiftColorPickerLeft);
				mBorderCenter.startAnimation(mColorPickerTransformation);

				// once the color swatch is revealed, fade in the
				// lightener/darkener
				mColorSwatchExpandAnimation
						.setAnimationListener(new Animation.AnimationListener() {

							// The fade-in starts together with the expansion rather than after it,
							// so the columns appear while the strip widens. One AlphaAnimation
							// instance drives both views.
							@Override
							public void onAnimationStart(Animation animation) {
								AlphaAnimation anim = new AlphaAnimation(0, 1);
								anim.setDuration(COLOR_PICKER_ANIMATION_DURATION);
								anim.setFillAfter(true);

								findViewById(R.id.color_picker_lightener)
										.startAnimation(
												anim);
								findViewById(R.id.color_picker_darkener)
										.startAnimation(
												anim);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}

						});

				// The flag is set here and nowhere else, and ACTION_UP uses it to decide whether
				// to run the closing sequence.
				mColorSwatches.startAnimation(mColorSwatchExpandAnimation);
				mColorSwatchIsOpen = true;
			}

		}

	};

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_color_picker, this, true);

		mBorderCenter = findViewById(R.id.color_picker_container_center);
		View borderRight = findViewById(R.id.color_picker_container_right);
		mBorderLeft = findViewById(R.id.color_picker_container_left);
		mColorSwatches = findViewById(R.id.color_picker_swatches);

		// calculateColor runs before the action checks, so a color is posted for every event,
		// including moves and the final up. Returning true consumes ACTION_DOWN, which keeps the
		// rest of the gesture coming to this listener.
		OnTouchListener mColorPickerListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				calculateColor(event);

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					mTouchIsDown = true;

					// The 300 ms delay separates a tap, which only picks a base color, from a
					// press-and-hold, which opens the strip.
					mExtendedColorPickerHandler.postDelayed(
							mExtendColorPickerRunnable, 300);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					mTouchIsDown = false;

					// Removing the pending runnable means a release within 300 ms never opens the
					// strip.
					mExtendedColorPickerHandler
							.removeCallbacks(mExtendColorPickerRunnable);

					// fade out the lightener/darkener
					final AlphaAnimation flashColorPickerAnimation = new AlphaAnimation(
							1, 0);
					flashColorPickerAnimation.setDuration(200);
					flashColorPickerAnimation.setFillAfter(true);

					flashColorPickerAnimation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Runs only after the fade-out ends, so the columns vanish
									// before the strip narrows. It reverses
									// mColorPickerTransformation from 6.5 back to 1 around the
									// right edge and vertical middle. No fillAfter is needed
									// because the final scale is the identity.
									final ScaleAnimation mWidenColorPicker = new ScaleAnimation(
											6.5f, 1.0f, 1.0f, 1.0f,
											ScaleAnimation.RELATIVE_TO_SELF, 1,
											ScaleAnimation.RELATIVE_TO_SELF,
											0.5f);
									mWidenColorPicker
											.setDuration(COLOR_PICKER_ANIMATION_DURATION);
									mBorderCenter
											.startAnimation(mWidenColorPicker);

									// animate the shift left animation
									TranslateAnimation shiftColorPickerLeft = new TranslateAnimation(
											(int) ViewUtils
													.convertDpToPixel(
															-29.5f,
															getContext()),
											0f, 0f, 0f);
									shiftColorPickerLeft
											.setDuration(COLOR_PICKER_ANIMATION_DURATION);
									shiftColorPickerLeft.setFillAfter(true);
									mBorderLeft
											.startAnimation(shiftColorPickerLeft);

									// contract color swatch
									HorizontalExpandAnimation colorSwatchContractAnimation = new HorizontalExpandAnimation(
											mColorSwatches.getWidth(),
											(int) ViewUtils.convertDpToPixel(
													15f, getContext()),
											mColorSwatches);
									colorSwatchContractAnimation
											.setDuration(COLOR_PICKER_ANIMATION_DURATION);
									mColorSwatches
											.startAnimation(colorSwatchContractAnimation);

								}

							});

					// If the strip never opened, this fade is not started, so its onAnimationEnd
					// and the closing animations never run.
					if (mColorSwatchIsOpen) {
						findViewById(R.id.color_picker_lightener)
								.startAnimation(
										flashColorPickerAnimation);
						findViewById(R.id.color_picker_darkener)
								.startAnimation(
										flashColorPickerAnimation);
					}

					mColorSwatchIsOpen = false;
				}

				return true;
			}
		};

		// assign touch listener to the swatches
		mColorSwatches.setOnTouchListener(mColorPickerListener);

		// assign touch listener to the picker borders
		mBorderLeft.setOnTouchListener(mColorPickerListener);
		borderRight.setOnTouchListener(mColorPickerListener);
		mBorderCenter.setOnTouchListener(mColorPickerListener);

		// shift color picker to the left of the screen animation
		mShiftColorPickerLeft = new TranslateAnimation(0f,
				(int) ViewUtils.convertDpToPixel(-29.5f, getContext()), 0f, 0f);
		mShiftColorPickerLeft.setDuration(COLOR_PICKER_ANIMATION_DURATION);
		mShiftColorPickerLeft.setFillAfter(true);

		// swatch expand animation
		mColorSwatchExpandAnimation = new HorizontalExpandAnimation(
				(int) ViewUtils.convertDpToPixel(15f, getContext()),
				(int) ViewUtils.convertDpToPixel(45f, getContext()),
				mColorSwatches);
		mColorSwatchExpandAnimation.setDuration(COLOR_PICKER_ANIMATION_DURATION);

		// horizontal scaling animation
		mColorPickerTransformation = new ScaleAnimation(1.0f, 6.5f, 1.0f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 1,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		mColorPickerTransformation.setDuration(COLOR_PICKER_ANIMATION_DURATION);
		mColorPickerTransformation.setFillAfter(true);
	}

	/**
	 * Compares raw screen coordinates with the strip's getLocationOnScreen position, so the result
	 * does not depend on which of the four views got the touch. A touch more than 4 × 15dp left of
	 * the strip's right edge, or below 12 band heights under its top, uses a full-screen HSV
	 * gradient instead of a swatch.
	 */
	private void calculateColor(MotionEvent event) {
		int yCoordinate = (int) event.getRawY();
		int xCoordinate = (int) event.getRawX();

		int colorSwatchHeight = mColorSwatches.getHeight();
		// Integer division: a 550 px strip gives 50 px bands. Leftover pixels at the bottom fall
		// through to the final else, which picks index 10.
		int individualSwatchHeight = colorSwatchHeight / NUM_SWATCHES;

		mColorSwatches.getLocationOnScreen(mColorPickerSwatchesPosition);
		final int colorPickerSwatchesTop = mColorPickerSwatchesPosition[1];
		final int colorPickerSwatchesRight = mColorPickerSwatchesPosition[0]
				+ mColorSwatches.getWidth();

		// check to see if the color touch event was within the bounds of the
		// color swatch
		if (xCoordinate < colorPickerSwatchesRight
				- 4 * ViewUtils.convertDpToPixel(15f, getContext())
				|| yCoordinate > colorPickerSwatchesTop + individualSwatchHeight
						* 12) {
			// case for if the color picker is outside of the RGB swatches
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			// Hue runs from 0 to 360 down the screen. The left half raises value at full
			// saturation, and the right half lowers saturation at full value. On a 1080 × 1920
			// screen, y = 960 gives hue 180, x = 270 gives saturation 1 and value 0.5, and x = 810
			// gives saturation 0.5 and value 1.
			mCurrentColorHSV[0] = (float) 360 * yCoordinate / dm.heightPixels;

			if (xCoordinate < dm.widthPixels / 2) {
				mCurrentColorHSV[1] = 1;
				mCurrentColorHSV[2] = (float) 2 * xCoordinate / dm.widthPixels;
			} else {
				mCurrentColorHSV[1] = 2.0f - 2.0f * xCoordinate
						/ dm.widthPixels;
				mCurrentColorHSV[2] = 1;
			}

			int resultingColor = Color.HSVToColor(mCurrentColorHSV);
			ColorPickedEvent colorEvent = new ColorPickedEvent(resultingColor);

			BusProvider.getInstance().post(colorEvent);
			return;
		}

		// Band k covers top + k·h up to top + (k+1)·h. With h = 50, y = top + 120 is below top +
		// 150 and picks index 2. A touch above the top also gets index 0, because only upper
		// bounds are tested.
		int resultingColor;
		if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight) {
			resultingColor = COLOR_PICKER_COLORS[0];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 2) {
			resultingColor = COLOR_PICKER_COLORS[1];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 3) {
			resultingColor = COLOR_PICKER_COLORS[2];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 4) {
			resultingColor = COLOR_PICKER_COLORS[3];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 5) {
			resultingColor = COLOR_PICKER_COLORS[4];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 6) {
			resultingColor = COLOR_PICKER_COLORS[5];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 7) {
			resultingColor = COLOR_PICKER_COLORS[6];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 8) {
			resultingColor = COLOR_PICKER_COLORS[7];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 9) {
			resultingColor = COLOR_PICKER_COLORS[8];
		} else if (yCoordinate < colorPickerSwatchesTop + individualSwatchHeight
				* 10) {
			resultingColor = COLOR_PICKER_COLORS[9];
		} else {
			resultingColor = COLOR_PICKER_COLORS[10];
		}

		// calculate the x offsets to determine if the lightener or darkener was
		// touched. Otherwise return the standard color.
		if (xCoordinate < colorPickerSwatchesRight
				- ViewUtils.convertDpToPixel(15f, getContext())
				&& xCoordinate >= colorPickerSwatchesRight
						- 2 * ViewUtils.convertDpToPixel(15f, getContext())) {
			Color.colorToHSV(resultingColor, mCurrentColorHSV);
			mCurrentColorHSV[1] *= 0.5f;
			// Halving saturation would leave black and white unchanged, because their saturation
			// is 0. So they, and blue, get fixed replacements, with white becoming
			// semi-transparent at alpha 120.
			if (resultingColor == COLOR_PICKER_COLORS[9]) {
				resultingColor = Color.argb(255, 140, 140, 140);
			} else if (resultingColor == COLOR_PICKER_COLORS[3]) {
				resultingColor = Color.argb(255, 108, 171, 255);
			} else if (resultingColor == COLOR_PICKER_COLORS[10]) {
				resultingColor = Color.argb(120, 255, 255, 255);
			} else {
				resultingColor = Color.HSVToColor(mCurrentColorHSV);
			}
		} else if (xCoordinate < colorPickerSwatchesRight
				- 2 * ViewUtils.convertDpToPixel(15f, getContext())) {
			Color.colorToHSV(resultingColor, mCurrentColorHSV);
			mCurrentColorHSV[2] *= 0.6f;
			// Scaling value leaves black at zero, so black becomes translucent black at alpha 80,
			// and white gets a fixed light grey instead of the HSV result.
			if (resultingColor == COLOR_PICKER_COLORS[9]) {
				resultingColor = Color.argb(80, 0, 0, 0);
			} else if (resultingColor == COLOR_PICKER_COLORS[10]) {
				resultingColor = Color.argb(255, 200, 200, 200);
			} else {
				resultingColor = Color.HSVToColor(mCurrentColorHSV);
			}
		}

		ColorPickedEvent colorEvent = new ColorPickedEvent(resultingColor);

		BusProvider.getInstance().post(colorEvent);
	}

	/**
	 * Animates the real layout width rather than a drawing transform: each frame sets the width to
	 * start + delta × interpolated time, so 30 px to 90 px at t = 0.5 gives 60 px. Because layout
	 * params change, the width stays after the animation ends, and calculateColor later reads it
	 * through getWidth.
	 */
	private class HorizontalExpandAnimation extends Animation {
		private final int mStartWidth;
		private final int mDeltaWidth; // distance between start and end width
		private final View mViewToAnimate;

		public HorizontalExpandAnimation(int startWidth, int endWidth,
				View mViewToAnimate) {
			this.mStartWidth = startWidth;
			this.mDeltaWidth = endWidth - startWidth;
			this.mViewToAnimate = mViewToAnimate;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			android.view.ViewGroup.LayoutParams layoutParams = mViewToAnimate
					.getLayoutParams();
			// With no layout params the frame is skipped and the width is left untouched.
			if (layoutParams != null) {
				layoutParams.width = (int) (mStartWidth + mDeltaWidth
						* interpolatedTime);
				mViewToAnimate.setLayoutParams(layoutParams);
			}
		}

		/**
		 * Returning true tells the animation system that the view's bounds change while this
		 * animation runs.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}

	};
}
