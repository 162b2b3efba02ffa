package com.garvirex.snapsave.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * What the snap preview needs from a drawing canvas: strokes in a colour, undo, and the strokes
 * kept across a rebuild of the view. CanvasView and LegacyCanvasView are the two kinds.
 */
public abstract class CanvasViewBase extends View {
    /** Set once the drawing has enough strokes to count as a masterpiece. */
    protected boolean mIsMasterpiece;

    public CanvasViewBase(Context context) {
        super(context);
    }

    /**
     * @return the strokes drawn so far, to hand back to applySavedDrawing on a new canvas
     */
    public abstract ArrayList<Stroke> getSavedDrawing();

    /**
     * Takes over strokes saved from an earlier canvas, drawn while the display had the given
     * rotation (a Surface.ROTATION_* value).
     */
    public abstract void applySavedDrawing(ArrayList<Stroke> savedDrawing, int savedOrientation);

    public abstract void setDrawingEnabled(boolean enabled);

    public abstract boolean getDrawingEnabled();

    public abstract void undoStroke();

    /**
     * @return true if there is no drawing
     */
    public abstract boolean isEmpty();

    public abstract void setColor(int color);

    public abstract int getColor();

    /**
     * @return the colour of the latest stroke, or 0 when there is none
     */
    public abstract int getLastColor();

    public abstract void onPause();

    /**
     * Frees the canvas's bitmaps; the view is not drawn afterwards.
     */
    public abstract void recycle();

    public boolean isMasterpiece() {
        return mIsMasterpiece;
    }
}
