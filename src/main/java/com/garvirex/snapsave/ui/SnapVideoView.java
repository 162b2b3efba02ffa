package com.garvirex.snapsave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that can be given the size to show the video at (setVideoAspect), instead of
 * fitting the video inside its bounds; a tall video then fills the screen's width.
 */
public class SnapVideoView extends VideoView {
    private int mVideoWidth;
    private int mVideoHeight;

    public SnapVideoView(Context context) {
        super(context);
    }

    public SnapVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the video at this size in pixels from the next layout on.
     */
    public void setVideoAspect(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            setMeasuredDimension(mVideoWidth, mVideoHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
