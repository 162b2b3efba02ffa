/*
 * Shows a tap-to-focus marker: start moves a fixed-size inner view to the touch point, shrinks it
 * briefly, then fades it out. The animation is built once and reused by every start call.
 */
package com.garvirex.snapsave.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garvirex.snapsave.R;

public class AutofocusCrosshair extends RelativeLayout {

    private static final int CROSSHAIR_SIZE = 65; // dp
    private static final int ZOOM_DURATION = 100; // millis
    private static final int FADE_DURATION = 600; // millis

    private View mInnerView;
    private AnimationSet mAutofocusAnimation;

    public AutofocusCrosshair(Context context) {
        super(context);

        // setup inner view with its size converted from dp to pixels
        mInnerView = new View(context);
        // Converts 65 dp to pixels with rounding; at density 2.0, 65 * 2 + 0.5 = 130.5, which
        // truncates to 130 px.
        float scale = context.getResources().getDisplayMetrics().density;
        int innerViewSize = (int) (CROSSHAIR_SIZE * scale + 0.5f);
        mInnerView.setLayoutParams(new ViewGroup.LayoutParams(innerViewSize, innerViewSize));
        addView(mInnerView);

        // setup autofocus animation
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 30/2, 0, 30/2);
        // 30/2 is integer division, so the marker slides 15 px right and down during the 100 ms
        // zoom.
        translateAnimation.setDuration(ZOOM_DURATION);
        translateAnimation.setFillAfter(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.6f, 1.3f, 1.6f, 1.3f);
        scaleAnimation.setDuration(ZOOM_DURATION);
        scaleAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(FADE_DURATION);
        alphaAnimation.setFillAfter(true);

        // Passing true makes the three animations share one interpolator, and the 600 ms fade runs
        // on after the zoom ends.
        mAutofocusAnimation = new AnimationSet(true);
        mAutofocusAnimation.addAnimation(translateAnimation);
        mAutofocusAnimation.addAnimation(scaleAnimation);
        mAutofocusAnimation.addAnimation(alphaAnimation);
        mAutofocusAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the background hides the marker even though its visibility stays
                // VISIBLE.
                mInnerView.setBackgroundDrawable(null);
            }
        });
    }

    public void start(float x, float y) {
        mInnerView.setBackgroundResource(R.drawable.ic_focus);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // Without layout params from the parent, start sets the image but neither moves nor
        // animates the marker.
        if (params != null) {
            // Margins are offset 93.5 px from the touch point; a tap at (300, 400) gives margins
            // (206, 306).
            params.setMargins((int)(x - 93.5f), (int)(y - 93.5f), 0, 0);
            requestLayout();

            mInnerView.setVisibility(View.VISIBLE);
            startAnimation(mAutofocusAnimation);
        }
    }
}
