package com.garvirex.snapsave.util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;

/**
 * TransitionDrawable that records when a transition starts and calls onTransitionEnd from draw
 * once the duration has passed.
 */
public class SnapTransitionDrawable extends TransitionDrawable {
    private int mDuration;
    private long mStartTimeMillis;

    public SnapTransitionDrawable(Drawable[] layers) {
        super(layers);
    }

    @Override
    public void startTransition(int durationMillis) {
        super.startTransition(durationMillis);
        mDuration = durationMillis;
        mStartTimeMillis = SystemClock.uptimeMillis();
        // Invalidating requests a draw, which starts the elapsed-time check.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final long now = SystemClock.uptimeMillis();
        final long delta = now - mStartTimeMillis;
        // With a 300 ms duration, draws after 300 ms call the hook, and every later draw calls it
        // again.
        if (delta > mDuration) {
            onTransitionEnd();
        }
    }
    
    /**
     * Empty hook for subclasses to override.
     */
    public void onTransitionEnd() {
    	
    }
}
