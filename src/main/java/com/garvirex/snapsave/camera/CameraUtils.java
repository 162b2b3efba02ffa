package com.garvirex.snapsave.camera;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.garvirex.snapsave.Timber;

import java.util.ArrayList;

/**
 * Helper methods for camera app
 */
public class CameraUtils {

    public CameraUtils() {}

    /**
     * Returns false below API 9, and for any index at or above the camera count, which is logged
     * instead of being passed to getCameraInfo.
     */
    @TargetApi(9)
    public static boolean isCameraFrontFacing(int cameraNumber) {
        boolean result = false;

        // get the camera information
        if (Build.VERSION.SDK_INT >= 9) {

            if (cameraNumber >= Camera.getNumberOfCameras()) {
                Timber.e("isCameraFrontFacing received bad cameraNumber: " + cameraNumber);
            } else {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraNumber, info);
                result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        }
        return result;
    }

    /**
     * Convert android.graphics.RectF to android.graphics.Rect
     * @param rectToTransform rectToTransform
     * @param rect rect
     */
    private static void rectFToRect(RectF rectToTransform, Rect rect) {
        // Math.round rounds halves upward, so 12.5 becomes 13 and -12.5 becomes -12.
        rect.left = Math.round(rectToTransform.left);
        rect.top = Math.round(rectToTransform.top);
        rect.right = Math.round(rectToTransform.right);
        rect.bottom = Math.round(rectToTransform.bottom);
    }

    /**
     * If min is greater than max, the result is max, because the upper bound is tested first.
     */
    private static int clamp(int x, int min, int max) {
        final int constraintedX;
        if (x > max) {
            constraintedX = max;
        } else if (x < min) {
            constraintedX = min;
        } else {
            constraintedX = x;
        }
        return constraintedX;
    }

    /**
     * Use to prepare a matrix for mapping points onto the camera's
     * coordinates.
     * @param outMatrix The outMatrix object instance in which to place the result.
     * @param mirror If the camera is a front-facing camera.
     * @param cameraDisplayOrientation The orientation of the camera display, in degrees.
     * @param viewWidth The width of the drawing surface the camera is being drawn to, possibly
     *        given by {@link View#getWidth()}.
     * @param viewHeight The height of the drawing surface the camera is being drawn to, possibly
     *        given by {@link View#getHeight()}.
     */
    private static void prepareMatrix(Matrix outMatrix, boolean mirror,
                                      int cameraDisplayOrientation,
                                      int viewWidth, int viewHeight) {
        // Need mirror for front camera.
        outMatrix.setScale(mirror ? -1 : 1, 1);
        // This is the value for android.hardware.Camera.setDisplayOrientation.
        outMatrix.postRotate(cameraDisplayOrientation);

        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        outMatrix.postScale(viewWidth  / 2000f, viewHeight / 2000f);
        // Order matters: mirror and rotation pivot on the origin, the driver's centre, before
        // scaling and shifting. Example: with a 1080 width the scale is 0.54, so -1000 maps to 0
        // and 1000 maps to 1080.
        outMatrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Convert touch position x:y to {@link android.hardware.Camera.Area} position -1000:-1000 to
     * 1000:1000.
     * @param touchX horizontal touch coordinate
     * @param touchY vertical touch coordinate
     * @param previewWidth preview width
     * @param previewHeight preview height
     * @param outRect hold the final result
     * @param touchMatrix matrix
     */
    private static void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple,
                                         int touchX, int touchY, int previewWidth,
                                         int previewHeight, Rect outRect, Matrix touchMatrix) {

        int areaWidth = (int)(focusWidth * areaMultiple);
        int areaHeight = (int)(focusHeight * areaMultiple);
        // This keeps the box inside the preview. Example: touchX 50 and width 266 give -83, which
        // becomes 0. If the preview is narrower than the box, the bound is negative and wins.
        int left = clamp(touchX - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = clamp(touchY - areaHeight / 2, 0, previewHeight - areaHeight);

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
        // mapRect stores the bounding box of the transformed corners, so after a 90-degree
        // rotation the rect stays axis-aligned.
        touchMatrix.mapRect(rectF);
        rectFToRect(rectF, outRect);
    }

    /**
     * Maps a tap to a 266-pixel focus and metering area. It does nothing below API 14, with a null
     * view or camera, or when the device reports no focus areas.
     */
    @TargetApi(14)
    public static void localizedAutofocus(MotionEvent event, View cameraPreview, Camera camera) {
        if (Build.VERSION.SDK_INT >= 14 && cameraPreview != null && camera != null) {

            int numFocusAreas = camera.getParameters().getMaxNumFocusAreas();
            if (numFocusAreas != 0) {

                Matrix matrix = new Matrix();
                Matrix touchDisplayMatrix = new Matrix();
                // The mapping always uses a 90-degree display rotation without mirroring,
                // whichever camera is passed in.
                int orientation = 90;
                boolean mirror = false;

                Camera.Parameters camParams;

                prepareMatrix(touchDisplayMatrix, mirror, orientation, cameraPreview.getWidth(),
                        cameraPreview.getHeight());

                // Tap to focus: map view coordinates back to camera coordinates.
                touchDisplayMatrix.invert(matrix);

                ArrayList<Camera.Area> mFocusArea = new ArrayList<>();
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());
                int focusWidth = 266;
                int focusHeight = 266;
                int previewWidth = cameraPreview.getWidth();
                int previewHeight = cameraPreview.getHeight();
                // The list is new, so exactly one area of weight 1 is added. Its rect is filled in
                // place.
                if (mFocusArea.size() == 0) {
                    mFocusArea.add(new Camera.Area(new Rect(), 1));
                }

                calculateTapArea(focusWidth, focusHeight, 1f, x, y, previewWidth,
                        previewHeight, mFocusArea.get(0).rect, matrix);

                camParams = camera.getParameters();
                camParams.setFocusAreas(mFocusArea);
                // Focus is applied on its own first, so it stays set if the later call with
                // metering areas is rejected. Both failures are only logged.
                try {
                    camera.setParameters(camParams);
                } catch (RuntimeException e) {
                    Timber.d("Autofocus set parameters failed");
                }
                if (camParams.getMaxNumMeteringAreas() != 0) {
                    Timber.d("Attempting to meter!");
                    camParams.setMeteringAreas(mFocusArea);
                } else {
                    Timber.d("Not possible to meter!");
                }
                try {
                    camera.setParameters(camParams);
                } catch (RuntimeException e) {
                    Timber.d("Metering failed w/ runtime exc: "+e.getMessage());
                }
            }
        }
    }
}
