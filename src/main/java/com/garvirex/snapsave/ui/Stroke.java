package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One finger stroke of a drawing: its colour and its touch points, each with a width from the
 * touch pressure. The line is smoothed through the midpoints between touch points, so every piece
 * but the last (from the last midpoint to the finger) is final once the next point arrives; those
 * "segments" can be drawn as they come, and the last one is drawn live.
 */
public class Stroke {
    private static final float MIN_WIDTH_DP = 3f;
    /** Extra width per unit of pressure, on PressureCooker's 0 to 40 scale. */
    private static final float PRESSURE_WIDTH_DP = 0.25f;

    public Paint mPaint;
    private final float mDensity;
    /** x, y and width of each point, one after another. */
    private float[] mPoints = new float[3 * 32];
    private int mPointCount;
    private int mDrawnSegments;
    /** The transform of the last drawSegments call, used for the last segment too. */
    private Matrix mMatrix;
    private final String mCacheId = "stroke_" + UUID.randomUUID();
    private volatile boolean mBitmapCached;

    private interface Target {
        void drawPath(Path path, Paint paint);
    }

    public Stroke(int color, float displayDensity) {
        mDensity = displayDensity;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void addPoint(float x, float y, float pressure) {
        if (mPointCount * 3 == mPoints.length) {
            mPoints = Arrays.copyOf(mPoints, mPoints.length * 2);
        }
        mPoints[mPointCount * 3] = x;
        mPoints[mPointCount * 3 + 1] = y;
        mPoints[mPointCount * 3 + 2] = mDensity * (MIN_WIDTH_DP + pressure * PRESSURE_WIDTH_DP);
        mPointCount++;
    }

    /**
     * Draws the final segments: all of them when redrawing, else those not drawn before.
     *
     * @param matrix transform for the points, or null
     */
    public void drawSegments(Canvas canvas, Matrix matrix, boolean redraw) {
        drawSegments(canvas::drawPath, matrix, redraw);
    }

    public void drawSegments(TiledBitmapCanvas canvas, Matrix matrix, boolean redraw) {
        drawSegments(canvas::drawPath, matrix, redraw);
    }

    /**
     * Draws the piece from the last midpoint to the last point (a dot for a single point) in the
     * paint's colour, with the transform of the last drawSegments call.
     */
    public void drawLastSegment(Canvas canvas, Paint paint) {
        drawLastSegment(canvas::drawPath, paint);
    }

    public void drawLastSegment(TiledBitmapCanvas canvas, Paint paint) {
        drawLastSegment(canvas::drawPath, paint);
    }

    /**
     * Moves every point by the matrix, for a drawing carried into a rotated view.
     */
    public void transform(Matrix matrix) {
        float[] xy = new float[2];
        for (int i = 0; i < mPointCount; i++) {
            xy[0] = mPoints[i * 3];
            xy[1] = mPoints[i * 3 + 1];
            matrix.mapPoints(xy);
            mPoints[i * 3] = xy[0];
            mPoints[i * 3 + 1] = xy[1];
        }
    }

    /**
     * Keeps a copy of the whole canvas as it was right after this stroke, in the canvas cache.
     */
    public void cacheStrokeBitmap(Bitmap canvasBitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return;
        }
        try {
            Caches.CANVAS_CACHE.put(mCacheId, out.toByteArray());
            mBitmapCached = true;
        } catch (ExternalStorageUnavailableException e) {
            Timber.w("Canvas cache unavailable: %s", e.getMessage());
        }
    }

    /**
     * Draws the canvas copy kept by cacheStrokeBitmap.
     *
     * @return false when there is none
     */
    public boolean drawCachedBitmap(Context context, Canvas canvas, Matrix matrix) {
        if (!mBitmapCached) {
            return false;
        }
        Bitmap cached = Caches.CANVAS_CACHE.getBitmap(context, mCacheId, null);
        if (cached == null) {
            mBitmapCached = false;
            return false;
        }
        canvas.drawBitmap(cached, matrix == null ? new Matrix() : matrix, null);
        cached.recycle();
        return true;
    }

    private void drawSegments(Target target, Matrix matrix, boolean redraw) {
        mMatrix = matrix;
        int first = redraw ? 0 : mDrawnSegments;
        Paint paint = new Paint(mPaint);
        for (int k = first; k < mPointCount - 1; k++) {
            Path path = new Path();
            if (k == 0) {
                path.moveTo(x(0), y(0));
                path.lineTo(midX(0), midY(0));
            } else {
                path.moveTo(midX(k - 1), midY(k - 1));
                path.quadTo(x(k), y(k), midX(k), midY(k));
            }
            paint.setStrokeWidth(mPoints[k * 3 + 2]);
            draw(target, path, paint, matrix);
        }
        mDrawnSegments = Math.max(0, mPointCount - 1);
    }

    private void drawLastSegment(Target target, Paint colorPaint) {
        if (mPointCount == 0) {
            return;
        }
        int last = mPointCount - 1;
        Paint paint = new Paint(mPaint);
        paint.setColor(colorPaint.getColor());
        Path path = new Path();
        if (last == 0) {
            paint.setStyle(Paint.Style.FILL);
            path.addCircle(x(0), y(0), mPoints[2] / 2, Path.Direction.CW);
        } else {
            paint.setStrokeWidth(mPoints[last * 3 + 2]);
            path.moveTo(midX(last - 1), midY(last - 1));
            path.lineTo(x(last), y(last));
        }
        draw(target, path, paint, mMatrix);
    }

    private static void draw(Target target, Path path, Paint paint, Matrix matrix) {
        if (matrix != null) {
            path.transform(matrix);
        }
        target.drawPath(path, paint);
    }

    private float x(int i) {
        return mPoints[i * 3];
    }

    private float y(int i) {
        return mPoints[i * 3 + 1];
    }

    /** Midpoint between point i and point i + 1. */
    private float midX(int i) {
        return (mPoints[i * 3] + mPoints[i * 3 + 3]) / 2;
    }

    private float midY(int i) {
        return (mPoints[i * 3 + 1] + mPoints[i * 3 + 4]) / 2;
    }
}
