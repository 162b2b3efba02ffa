/*
 * Touch strokes are recorded in the current colour and painted onto an offscreen bitmap, while
 * onDraw copies that bitmap to the screen and adds the segment still under the finger. Finished
 * strokes live in mStrokes. Undo trims that list, and redraw repaints it from scratch. The same
 * list object is handed out by getSavedDrawing and adopted by applySavedDrawing, which first
 * rotates it to the current display rotation. Touch is handled only after setDrawingEnabled(true).
 * Stroke progress goes to the event bus.
 */
package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.DrawingEvent;
import com.garvirex.snapsave.util.eventbus.MasterpieceCreatedEvent;

import java.util.ArrayList;

/**
 * The default drawing canvas: strokes of one width in the chosen colour, drawn straight onto one
 * bitmap the size of the view, with undo by redrawing the remaining strokes.
 */
public class LegacyCanvasView extends CanvasViewBase {
    /** A medium touch on PressureCooker's 0 to 40 scale; this canvas ignores pressure. */
    private static final float TOUCH_PRESSURE = 12f;
    /**
     * The count must be strictly greater, so the masterpiece event fires when the fifth stroke is
     * finished (5 > 4).
     */
    private static final int MASTERPIECE_THRESHOLD = 4;

    /**
     * Read once here and passed to every new Stroke.
     */
    private final float mDensity;
    private int mColor = Color.BLACK;
    /**
     * Off by default, so touches are ignored until setDrawingEnabled(true).
     */
    private boolean mDrawingEnabled = false;
    /**
     * Finished strokes, oldest first. getSavedDrawing returns this very list, so anything the
     * caller does to it changes this canvas too.
     */
    private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
    /**
     * The stroke under the finger. It is null between an up or cancel and the next down.
     */
    private Stroke mStroke;
    /**
     * Both the bitmap and its canvas stay null until a size change with positive width and height,
     * and again after recycle.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;

    public LegacyCanvasView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mIsMasterpiece = false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The old bitmap is freed before a new blank one replaces it, and redraw then repaints
        // every finished stroke onto the new one.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (width > 0 && height > 0) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            redraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch to other views while drawing is off.
        if (!mDrawingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStroke = new Stroke(mColor, mDensity);
                mStroke.addPoint(ev.getX(), ev.getY(), TOUCH_PRESSURE);
                BusProvider.getInstance().post(new DrawingEvent(DrawingEvent.DrawingEventType.DRAWING_STROKE));
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStroke != null) {
                    // Points batched since the previous move event come first, so a fast swipe
                    // keeps its shape.
                    for (int i = 0; i < ev.getHistorySize(); i++) {
                        mStroke.addPoint(ev.getHistoricalX(i), ev.getHistoricalY(i), TOUCH_PRESSURE);
                    }
                    mStroke.addPoint(ev.getX(), ev.getY(), TOUCH_PRESSURE);
                    if (mCanvas != null) {
                        mStroke.drawSegments(mCanvas, null, false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancel counts like a lift, so the stroke is kept rather than dropped.
            case MotionEvent.ACTION_CANCEL:
                if (mStroke != null) {
                    mStroke.addPoint(ev.getX(), ev.getY(), TOUCH_PRESSURE);
                    finishStroke();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void finishStroke() {
        if (mCanvas != null) {
            mStroke.drawSegments(mCanvas, null, false);
            // The final segment goes onto the bitmap here, because onDraw paints it only while
            // mStroke is non-null.
            mStroke.drawLastSegment(mCanvas, mStroke.mPaint);
        }
        mStrokes.add(mStroke);
        mStroke = null;
        BusProvider.getInstance().post(new DrawingEvent(DrawingEvent.DrawingEventType.COMPLETED_STROKE));
        // The check on the flag makes the event post once. Undo does not clear the flag.
        if (!mIsMasterpiece && mStrokes.size() > MASTERPIECE_THRESHOLD) {
            mIsMasterpiece = true;
            BusProvider.getInstance().post(new MasterpieceCreatedEvent());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        if (mStroke != null) {
            // The newest segment is not yet on the bitmap, so each frame paints it straight onto
            // the screen.
            mStroke.drawLastSegment(canvas, mStroke.mPaint);
        }
    }

    private void redraw() {
        // This runs before the first size change. onSizeChanged calls redraw again once a bitmap
        // exists.
        if (mCanvas == null) {
            return;
        }
        // The bitmap is cleared to transparent first, so a stroke removed by undo disappears.
        mBitmap.eraseColor(Color.TRANSPARENT);
        for (Stroke stroke : mStrokes) {
            stroke.drawSegments(mCanvas, null, true);
            stroke.drawLastSegment(mCanvas, stroke.mPaint);
        }
    }

    @Override
    public ArrayList<Stroke> getSavedDrawing() {
        return mStrokes;
    }

    /**
     * The strokes are moved from the frame of the rotation they were drawn in to the current one,
     * turning them with the photo (which is shown turned by 0, 270, 180 or 90 degrees for
     * rotations 0 to 3).
     */
    @Override
    public void applySavedDrawing(ArrayList<Stroke> savedDrawing, int savedOrientation) {
        if (savedDrawing == null) {
            return;
        }
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        Timber.d("Legacy canvas: drawing from rotation %d to %d", savedOrientation, rotation);
        // The result is the saved rotation minus the current one, in quarter turns, brought into 0
        // to 270. For example, saved 0 and current 3 gives (-270 % 360 + 360) % 360 = 90, and
        // saved 3 and current 1 gives 180.
        int degrees = ((savedOrientation - rotation) * 90 % 360 + 360) % 360;
        if (degrees != 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The display's current size; the saved frame has its sides swapped for a quarter turn.
            float width = degrees == 180 ? dm.widthPixels : dm.heightPixels;
            float height = degrees == 180 ? dm.heightPixels : dm.widthPixels;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Rotating about the origin pushes points to negative coordinates, so each case shifts
            // them back by the side that went negative.
            if (degrees == 90) {
                matrix.postTranslate(height, 0);
            } else if (degrees == 180) {
                matrix.postTranslate(width, height);
            } else {
                matrix.postTranslate(0, width);
            }
            for (Stroke stroke : savedDrawing) {
                stroke.transform(matrix);
            }
        }
        mStrokes = savedDrawing;
        // The flag is recomputed from the restored count, so five or more strokes set it again
        // without posting the event.
        mIsMasterpiece = mStrokes.size() > MASTERPIECE_THRESHOLD;
        redraw();
        invalidate();
    }

    @Override
    public void setDrawingEnabled(boolean enabled) {
        mDrawingEnabled = enabled;
    }

    @Override
    public boolean getDrawingEnabled() {
        return mDrawingEnabled;
    }

    @Override
    public void undoStroke() {
        // On an empty list nothing is removed, and only a repaint happens.
        if (!mStrokes.isEmpty()) {
            mStrokes.remove(mStrokes.size() - 1);
        }
        redraw();
        invalidate();
    }

    @Override
    public boolean isEmpty() {
        return mStrokes.isEmpty();
    }

    @Override
    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public int getLastColor() {
        // The last finished stroke wins over one still being drawn.
        if (!mStrokes.isEmpty()) {
            return mStrokes.get(mStrokes.size() - 1).mPaint.getColor();
        }
        return mStroke != null ? mStroke.mPaint.getColor() : 0;
    }

    /**
     * A stroke still under the finger is finished, so it is part of the saved drawing.
     */
    @Override
    public void onPause() {
        if (mStroke != null) {
            // Finishing adds the stroke to mStrokes and posts the completed-stroke event.
            finishStroke();
            invalidate();
        }
    }

    @Override
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            // The canvas is dropped with the bitmap, so touch drawing and redraw skip painting
            // until the next size change.
            mCanvas = null;
        }
    }
}
