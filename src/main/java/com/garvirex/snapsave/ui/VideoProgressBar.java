package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.garvirex.snapsave.camera.cameraview.VideoCamera;

/**
 * A bar that fills from left to right over the video recording limit
 * (VideoCamera.MAX_VIDEO_RECORDING_TIME), showing how much recording time is left.
 */
public class VideoProgressBar extends View {
    private static final int FILL_COLOR = Color.rgb(0xE8, 0x2C, 0x3A);
    private static final long FRAME_DELAY_MS = 16;

    private final Paint mPaint = new Paint();
    /** Uptime when recording started, or -1 when not recording. */
    private long mStartTime = -1;

    public VideoProgressBar(Context context) {
        this(context, null);
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(FILL_COLOR);
    }

    public void startRecordingAnimation() {
        mStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Empties the bar and stops it.
     */
    public void reset() {
        mStartTime = -1;
        invalidate();
    }

    /**
     * @return the part of the recording limit used, 0 to 1
     */
    private float getProgress() {
        if (mStartTime < 0) {
            return 0f;
        }
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        return Math.min(1f, (float) elapsed / VideoCamera.MAX_VIDEO_RECORDING_TIME);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float progress = getProgress();
        if (progress > 0) {
            canvas.drawRect(0, 0, getWidth() * progress, getHeight(), mPaint);
        }
        if (mStartTime >= 0 && progress < 1f) {
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
