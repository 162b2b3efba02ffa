package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.garvirex.snapsave.R;

/**
 * View class that displays a circular, translucent red pie timer. The pie starts at the top and
 * its sweep angle is animated between the angles specified by the caller.
 */
public class PieTimerBar extends View {

    private static final int X_COORDINATE = 0;
    private static final int Y_COORDINATE = 1;
    /**
     * Alpha 200 of 255 leaves the red about 78% opaque.
     */
    private static final int DEEP_TRANSLUCENT_RED = Color.argb(200, 193, 39, 45);

    // Params for the drawn Arc
    RectF mOvalBoundingRect;

    // The running degrees of the arc
    float mCurrAngle = 0;

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieTimerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(DEEP_TRANSLUCENT_RED);
        setOvalBoundingRect();
    }

    /**
     * Sets the {@link #mOvalBoundingRect} based upon the location of the PieTimerBar on the
     * screen and the diameter of the smallest possible bounding circle given by
     * R.dimen.pie_timer_bar_diameter.
     */
    public void setOvalBoundingRect() {
        // Set the bounding params
        int[] location = new int[2]; // an array of length 2 for the 2 space coordinates
        getLocationOnScreen(location);
        float pieTimerBarDiameter = getResources().getDimension(R.dimen.pie_timer_bar_diameter);
        // A square of side pie_timer_bar_diameter whose top-left corner is the view's screen
        // location, so the drawn oval is a circle.
        mOvalBoundingRect = new RectF(location[X_COORDINATE], location[Y_COORDINATE],
                location[X_COORDINATE] + pieTimerBarDiameter,
                location[Y_COORDINATE] + pieTimerBarDiameter);
    }

    /**
     * Angle 0 points to 3 o'clock, so -90 starts at 12 o'clock; positive sweeps go clockwise, and
     * useCenter true draws a wedge rather than an arc.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the pie starting from the top (-90 degrees)
        canvas.drawArc(mOvalBoundingRect, -90, mCurrAngle, true, mPaint);
    }

    /**
     * Animates {@link #mCurrAngle} from the specified start angle to the end angle over the
     * specified duration.
     * 
     * @param startAngle
     *        The starting sweep angle in degrees.
     * @param endAngle
     *        The ending sweep angle in degrees.
     * @param duration
     *        The duration of the animation in milliseconds.
     */
    public void AnimatePie(int startAngle, int endAngle, long duration) {
        OpenPacman openPacmanAnimation = new OpenPacman(startAngle, endAngle, duration);
        openPacmanAnimation.setDuration(duration);
        // The view only reads mCurrAngle; the animation sets it on every frame through
        // applyTransformation.
        startAnimation(openPacmanAnimation);
    }

    /**
     * Resets the pie to initial state
     */
    public void reset() {
        mCurrAngle = 0;
        // Stops further applyTransformation calls that would overwrite the zero angle before the
        // redraw.
        clearAnimation();
        invalidate();
    }

    /**
     * Linearly changes {@link #mCurrAngle} from the start angle to the sweep angle over the
     * given duration.
     */
    public class OpenPacman extends Animation {

        float mStartAngle;

        float mSweepAngle;

        public OpenPacman(int startAngle, int sweepAngle, long duration) {
            mStartAngle = startAngle;
            mSweepAngle = sweepAngle;
            setDuration(duration);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Despite its name, mSweepAngle is the final sweep. For example, going from 0 to 360
            // with interpolatedTime 0.25 gives 90 degrees, a quarter pie.
            mCurrAngle = mStartAngle + ((mSweepAngle - mStartAngle) * interpolatedTime);
            // The Transformation is left unchanged, so the view itself never moves or fades; only
            // its arc is redrawn.
            invalidate();
        }
    }

}
