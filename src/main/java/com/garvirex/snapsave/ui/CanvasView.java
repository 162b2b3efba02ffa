/*
 * Records finger strokes on a full-screen bitmap and replays them, including after the screen
 * orientation changes. Touches go from onTouch into addToCanvas, which builds the current Stroke
 * with pressure from PressureCooker and paints it into a tiled scratch canvas while the finger
 * moves. On lift, addToCanvas composites the stroke onto mCanvasBitmap, stores it in
 * StrokeCollection and posts bus events. onDraw layers the committed bitmap, the scratch canvas
 * and the live stroke's last segment. Restoring or undoing replays the stored strokes through
 * StrokeCollection.redraw, which can start from a snapshot bitmap that a background thread cached
 * for an earlier stroke.
 */
package com.garvirex.snapsave.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.DrawingEvent;
import com.garvirex.snapsave.util.eventbus.MasterpieceCreatedEvent;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * This class is responsible for displaying and recording the user's drawing.
 */
public class CanvasView extends CanvasViewBase implements View.OnTouchListener {
    /**
     * Gates onTouch: while false, touches return false and no stroke is built.
     */
    private boolean mDrawingEnabled = false;
    private Paint mPaint = new Paint();
    private float mDisplayDensity = 1;
    /**
     * A single permit, so at most one caching thread uses mBufferCanvasBitmap and mBufferCanvas at
     * a time.
     */
    private Semaphore mBufferCanvasLock = new Semaphore(1);
    private int mWidthPixels;
    private int mHeightPixels;
    private Bitmap mCanvasBitmap;
    private Canvas mCanvas;
    /**
     * Scratch surface for the stroke in progress, cleared after each lift or cancel so it is empty
     * between gestures.
     */
    private TiledBitmapCanvas mActiveStrokeTiledBitmapCanvas;
    private Bitmap mBufferCanvasBitmap;
    private Canvas mBufferCanvas;
    private StrokeCollection mStrokeCollection;
    private PressureCooker mPressureCooker;
    /**
     * Stroke being drawn: set on ACTION_DOWN and set back to null on ACTION_UP or ACTION_CANCEL.
     */
    private Stroke mStroke;

    public CanvasView(Context context) {
        super(context);

        //manage contents based on display type
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Sizes follow the rotation, not the order DisplayMetrics reports: on a 1080×1920 display
        // at ROTATION_90 the bitmaps are 1920 wide and 1080 tall, while at 0° or 180° they are
        // 1080 wide and 1920 tall.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            //landscape device
            mWidthPixels = Math.max(dm.widthPixels, dm.heightPixels);
            mHeightPixels = Math.min(dm.widthPixels, dm.heightPixels);
        } else {
            mWidthPixels = Math.min(dm.widthPixels, dm.heightPixels);
            mHeightPixels = Math.max(dm.widthPixels, dm.heightPixels);
        }
        mCanvasBitmap = Bitmap.createBitmap(mWidthPixels, mHeightPixels, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasBitmap);
        mActiveStrokeTiledBitmapCanvas = new TiledBitmapCanvas(mWidthPixels, mHeightPixels, Bitmap.Config.ARGB_8888);

        mBufferCanvasBitmap = Bitmap.createBitmap(mWidthPixels, mHeightPixels, Bitmap.Config.ARGB_8888);
        mBufferCanvas = new Canvas(mBufferCanvasBitmap);

        mPressureCooker = new PressureCooker(context);

        setOnTouchListener(this);
        mStrokeCollection = new StrokeCollection();

        //set drawing variables
        if (!ApiHelper.PRE_ICS)
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mDisplayDensity = getResources().getDisplayMetrics().density;
        mIsMasterpiece = false;

        Timber.d("Canvas view instantiated");
    }

    @Override
    public ArrayList<Stroke> getSavedDrawing() {
        // Returns the live list rather than a copy, so the caller sees later additions and undo
        // removals.
        return mStrokeCollection.mAllDrawingStrokes;
    }

    @Override
    public void applySavedDrawing(ArrayList savedDrawing, int savedOrientation) {
        if (savedDrawing != null) {
            // A null argument skips this whole block and leaves the current drawing as it is.
            mStrokeCollection.mAllDrawingStrokes = savedDrawing;
            //rotate and redraw because we changed orientations
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The smaller side is passed as oldWidth and the larger as oldHeight, so saved strokes
            // are treated as portrait coordinates; savedOrientation is only logged, and the matrix
            // depends on the current rotation alone.
            float w = Math.min(mWidthPixels, mHeightPixels);
            float h = Math.max(mWidthPixels, mHeightPixels);
            rotateDrawing(display.getRotation(), savedOrientation, h, w);
            mStrokeCollection.redraw();
            // Sets mIsMasterpiece when the restored drawing has more than four strokes; nothing
            // here clears it.
            if (mStrokeCollection.hasManyStrokes())
                mIsMasterpiece = true;
            invalidate();
        }
    }

    @Override
    public void setDrawingEnabled(boolean enabled) {
        mDrawingEnabled = enabled;
    }

    @Override
    public boolean getDrawingEnabled() {
        return mDrawingEnabled;
    }

    /**
     * Canvas onTouch method that handles drawing event
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mDrawingEnabled) {
            this.addToCanvas(ev);
            return true;
        }
        return false;
    }

    @Override
    public void undoStroke() {
        mStrokeCollection.undo();
    }

    public boolean isMasterpiece() {
        return mStrokeCollection.hasManyStrokes();
    }

    /**
     * @return true if there is no drawing
     */
    @Override
    public boolean isEmpty() {
        return mStrokeCollection.isEmpty();
    }

    /**
     * Create the necessary transposition matrix for the canvas when we
     * rotate the device.
     */
    private Matrix getLandscapeMatrix(float rotation, float oldHeight, float oldWidth) {
        // Rotates about the old centre, then shifts by the half-size difference. With oldHeight
        // 1920 and oldWidth 1080, the offsets are 540 and 960 and transXY is 420; at 270 degrees
        // the portrait corner (0,0) lands at (0,1080) and (1080,0) lands at (0,0), both inside a
        // 1920×1080 landscape.
        float xOffset = oldWidth / 2, yOffset = oldHeight / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(-xOffset, -yOffset);
        matrix.postRotate(rotation);
        matrix.postTranslate(xOffset, yOffset);
        float transXY = Math.abs(xOffset - yOffset);
        matrix.postTranslate(transXY, -transXY);

        return matrix;
    }

    /**
     * Only ROTATION_90 and ROTATION_270 choose a rotation; any other value keeps the identity
     * matrix. The matrix replaces any earlier one rather than combining with it, and it is applied
     * only at the next redraw.
     */
    public void rotateDrawing(int newOrientation, int savedOrientation, float oldHeight, float oldWidth) {
        Timber.d("Rotate drawing from %d to %d", savedOrientation, newOrientation);

        Matrix rotateMatrix = new Matrix();
        if (newOrientation == Surface.ROTATION_90) {
            // portrait TO landscape
            rotateMatrix = getLandscapeMatrix(270, oldHeight, oldWidth);
            Timber.d("went to rotation 90");
        } else if (newOrientation == Surface.ROTATION_270) {
            // portrait TO landscape
            rotateMatrix = getLandscapeMatrix(90, oldHeight, oldWidth);
            Timber.d("went to rotation 270");
        }

        // mStrokeCollection is null after recycle.
        if (mStrokeCollection == null) {
            Timber.d("Drawing is null");
        } else {
            mStrokeCollection.transform(rotateMatrix);
            // repaint
            postInvalidate();
        }
    }

    @Override
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    public int getLastColor() {
        // Prefers the colour of the last finished stroke, then that of the stroke in progress, and
        // returns 0 when neither exists.
        if (mStrokeCollection.mAllDrawingStrokes.size() > 0) {
            return mStrokeCollection.mAllDrawingStrokes.get(mStrokeCollection.mAllDrawingStrokes.size() - 1).mPaint.getColor();
        }
        if (mStroke != null) {
            return mStroke.mPaint.getColor();
        }
        return 0;
    }

    public void addToCanvas(MotionEvent ev) {
        // Compares the raw action value, so any action other than these four only leads to the
        // invalidate at the end.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mStroke = new Stroke(mPaint.getColor(), mDisplayDensity);
            // Resets the pressure smoothing so values from the previous stroke don't affect the
            // first point.
            mPressureCooker.resetLowPassFilter();
            mStroke.addPoint(ev.getX(), ev.getY(), mPressureCooker.getFiltered(ev));
            mStroke.drawSegments(mActiveStrokeTiledBitmapCanvas, null, false);
            BusProvider.getInstance().post(new DrawingEvent(DrawingEvent.DrawingEventType.DRAWING_STROKE));
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // check historical events
            for (int i = 0; i < ev.getHistorySize(); i++) {
                // Historical samples are the positions batched since the last event, oldest first,
                // and are added before the current position so the points stay in time order.
                mStroke.addPoint(ev.getHistoricalX(i), ev.getHistoricalY(i), mPressureCooker.getHistoricalFiltered(ev, i));
            }
            // then the event's own current position
            mStroke.addPoint(ev.getX(), ev.getY(), mPressureCooker.getFiltered(ev));
            mStroke.drawSegments(mActiveStrokeTiledBitmapCanvas, null, false);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            mStroke.addPoint(ev.getX(), ev.getY(), mPressureCooker.getFiltered(ev));
            mStroke.drawSegments(mActiveStrokeTiledBitmapCanvas, null, false);
            mStroke.drawLastSegment(mActiveStrokeTiledBitmapCanvas, mPaint);
            // Commits the stroke onto mCanvasBitmap. This must happen before attemptToCacheBitmap
            // so the snapshot includes this stroke, and caching must come before mStroke is nulled
            // because it reads mStroke.
            mActiveStrokeTiledBitmapCanvas.drawTo(mCanvas, 0, 0, mPaint, false);

            attemptToCacheBitmap(); //only cache when the user has stopped touching the screen
            mActiveStrokeTiledBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mStrokeCollection.add(mStroke);
            mStroke = null;
            BusProvider.getInstance().post(new DrawingEvent(DrawingEvent.DrawingEventType.COMPLETED_STROKE));
            // True from the fifth stroke on, so the event is posted for every completed stroke
            // after that, not only once.
            if (mStrokeCollection.hasManyStrokes()) {
                mIsMasterpiece = true;
                BusProvider.getInstance().post(new MasterpieceCreatedEvent());
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops its partial stroke.
            mActiveStrokeTiledBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mStroke = null;
        }
        // Repaints after every event, including unmatched actions.
        this.invalidate();
    }

    public void attemptToCacheBitmap() {
        // The snapshot is taken on the calling thread so later strokes drawn onto mCanvasBitmap
        // don't reach this cache. If a caching thread still holds the lock, this stroke gets no
        // cached bitmap. The lock is taken here, before the buffer is drawn, and the caching
        // thread releases it once the buffer is cached and cleared.
        if (mBufferCanvasLock.tryAcquire()) {
            mBufferCanvas.drawBitmap(mCanvasBitmap, 0, 0, null);
            // Captured here because the caller sets mStroke to null right after this method
            // returns.
            final Stroke thisStroke = mStroke;
            Thread cacheStrokeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    thisStroke.cacheStrokeBitmap(mBufferCanvasBitmap);
                    // Clears the buffer before releasing the permit, so the next snapshot is drawn
                    // onto a transparent bitmap.
                    mBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mBufferCanvasLock.release();
                }
            });
            cacheStrokeThread.start();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws the committed strokes first, then the scratch layer on top of them.
        canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
        mActiveStrokeTiledBitmapCanvas.drawTo(canvas, 0, 0, mPaint, false);
        if (mStroke != null) {
            // The live stroke's trailing segment is painted straight onto the view canvas, not
            // into the scratch layer.
            mStroke.drawLastSegment(canvas, mPaint);
        }
    }

    @Override
    public void onPause() {
        mPressureCooker.onPause();
    }

    @Override
    public void recycle() {
        // After this call mStrokeCollection is null; of the methods here, only rotateDrawing
        // checks for that.
        mStrokeCollection = null;
        mActiveStrokeTiledBitmapCanvas.recycleBitmaps();
        mCanvasBitmap.recycle();
        Caches.CANVAS_CACHE.clear();
    }

    /**
     * Internal class that manages access to all strokes on the canvas.
     */
    private class StrokeCollection {
        /**
         * hasManyStrokes needs more than this many strokes, so five strokes is the smallest count
         * that qualifies.
         */
        private static final int MASTERPIECE_THRESHOLD = 4;
        public ArrayList<Stroke> mAllDrawingStrokes;
        /**
         * Starts as the identity matrix and is replaced wholesale by transform.
         */
        private Matrix mRotationMatrix;

        public StrokeCollection() {
            mAllDrawingStrokes = new ArrayList<Stroke>();
            mRotationMatrix = new Matrix();
        }

        public void add(Stroke stroke) {
            mAllDrawingStrokes.add(stroke);
        }

        public void transform(Matrix m) {
            mRotationMatrix = m;
        }

        /**
         * Redraw all strokes on the screen.
         */
        public void redraw() {
            Paint clear = new Paint();
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Wipes the committed bitmap so replay starts from transparent pixels.
            mCanvas.drawRect(0, 0, mWidthPixels, mHeightPixels, clear);

            // walk back to the latest stroke that has a cached bitmap
            int i = mAllDrawingStrokes.size() - 1;
            // Stops at the newest stroke whose cached snapshot could be drawn. With six strokes
            // and a cache only at index 3, it tries 5, 4 and 3, then breaks. If no cache is drawn,
            // i ends at 0, because index 0 is never tried.
            while (i > 0) {
                Stroke stroke = mAllDrawingStrokes.get(i);
                if(stroke.drawCachedBitmap(getContext(),mCanvas,mRotationMatrix))
                    break;
                i--;
            }
            // With an empty list i starts at -1; resetting it to 0 makes the next loop do nothing.
            if(i<0)
                i=0;

            //draw segments
            Paint strokeColorPaint = new Paint();
            // Replays from index i to the end with the rotation matrix; in the example above,
            // strokes 3, 4 and 5 are drawn from their segments.
            while(i<mAllDrawingStrokes.size()){
                Stroke stroke = mAllDrawingStrokes.get(i);
                stroke.drawSegments(mCanvas, mRotationMatrix, true);
                strokeColorPaint.setColor(stroke.mPaint.getColor());
                stroke.drawLastSegment(mCanvas, strokeColorPaint);
                // Composites the scratch layer in the stroke's colour, then resets it to
                // transparent so nothing carries into the next stroke.
                mActiveStrokeTiledBitmapCanvas.drawTo(mCanvas, 0, 0, strokeColorPaint, false);
                mActiveStrokeTiledBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                i++;
            }
        }

        public boolean hasManyStrokes() {
            return mAllDrawingStrokes.size() > MASTERPIECE_THRESHOLD;
        }

        public boolean isEmpty() {
            return mAllDrawingStrokes.size() == 0;
        }

        public void undo() {
            // Undo on an empty list removes nothing but still redraws and repaints.
            if (mAllDrawingStrokes.size() != 0) {
                mAllDrawingStrokes.remove(mAllDrawingStrokes.size() - 1);
            }
            redraw();
            invalidate();
        }
    }
}
