package com.garvirex.snapsave.camera.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;

import com.garvirex.snapsave.camera.PreviewSize;

/**
 * The camera preview for devices whose camera can't show its preview at the screen's aspect
 * (before SDK 16): CameraView forwards each NV21 preview frame here, and this view keeps the last
 * one, converts it to colour and draws it turned upright and filling the view. takePhoto freezes
 * it on the frame shown, which getLastDrawnFrame then gives for the picture.
 */
public class GLCameraPreview extends View implements Camera.PreviewCallback {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    private PreviewSize mPreviewSize;
    /** Draw the frame as it comes, instead of turned upright by a quarter turn. */
    private boolean mLandscape;
    private int mRotation = 90;
    private boolean mReflect;
    private boolean mVisible;
    private volatile boolean mPhotoTaken;
    private byte[] mFrame;
    private int[] mPixels;
    private Bitmap mBitmap;

    public GLCameraPreview(Context context) {
        super(context);
    }

    /**
     * @param landscape true to draw frames as they come, false to turn them upright
     */
    public void setPreviewSize(PreviewSize previewSize, boolean landscape) {
        synchronized (this) {
            mPreviewSize = previewSize;
            mLandscape = landscape;
            mRotation = 90;
            mReflect = false;
            mFrame = new byte[previewSize.width * previewSize.height * 3 / 2];
            mPixels = new int[previewSize.width * previewSize.height];
            mBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
        }
    }

    public boolean previewSizeIsSet() {
        return mPreviewSize != null;
    }

    /**
     * Forgets the size, so the next camera's frames set it again.
     */
    public void resetCamPreviewSize() {
        synchronized (this) {
            mPreviewSize = null;
            mFrame = null;
            mPixels = null;
            mBitmap = null;
        }
        postInvalidate();
    }

    /** For a front camera: show the frames mirrored. */
    public void reflectPreview() {
        mReflect = true;
        postInvalidate();
    }

    /** For a sensor mounted the other way round: turn the frames three quarters and mirror them. */
    public void rotateAndReflectPreview() {
        mRotation = 270;
        mReflect = true;
        postInvalidate();
    }

    public void takePhoto() {
        mPhotoTaken = true;
    }

    public void untakePhoto() {
        mPhotoTaken = false;
    }

    /**
     * @return the NV21 frame on screen, or null before the first one
     */
    public byte[] getLastDrawnFrame() {
        return mFrame;
    }

    public boolean isVisible() {
        return mVisible && getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            if (mPhotoTaken || mFrame == null || data == null || data.length < mFrame.length) {
                return;
            }
            System.arraycopy(data, 0, mFrame, 0, mFrame.length);
            convertNv21ToArgb(mFrame, mPixels, mPreviewSize.width, mPreviewSize.height);
            mBitmap.setPixels(mPixels, 0, mPreviewSize.width, 0, 0, mPreviewSize.width, mPreviewSize.height);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            if (mBitmap == null) {
                return;
            }
            int rotation = mLandscape ? 0 : mRotation;
            boolean quarterTurn = rotation % 180 != 0;
            float frameWidth = quarterTurn ? mBitmap.getHeight() : mBitmap.getWidth();
            float frameHeight = quarterTurn ? mBitmap.getWidth() : mBitmap.getHeight();
            float scale = Math.max(getWidth() / frameWidth, getHeight() / frameHeight);
            mMatrix.reset();
            mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            mMatrix.postRotate(rotation);
            mMatrix.postScale(mReflect ? -scale : scale, scale);
            mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }
    }

    /**
     * NV21: a full-size plane of luma, then interleaved V and U for each 2x2 block.
     */
    private static void convertNv21ToArgb(byte[] nv21, int[] argb, int width, int height) {
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            int uvIndex = frameSize + (row >> 1) * width;
            int v = 0;
            int u = 0;
            for (int column = 0; column < width; column++) {
                int y = Math.max(0, (nv21[row * width + column] & 0xff) - 16);
                if ((column & 1) == 0) {
                    v = (nv21[uvIndex++] & 0xff) - 128;
                    u = (nv21[uvIndex++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[row * width + column] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
