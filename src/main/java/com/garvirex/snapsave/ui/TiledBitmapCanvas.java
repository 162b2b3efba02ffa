package com.garvirex.snapsave.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;

/**
 * A large drawing surface split into square tiles, each a bitmap made only when something is drawn
 * on it. Drawing a stroke then touches (and copying the surface then draws) only the tiles the
 * stroke covers, not a whole screen-sized bitmap.
 */
public class TiledBitmapCanvas {
    private static final int TILE_SIZE = 256;

    private final Bitmap.Config mConfig;
    private final int mColumns;
    private final int mRows;
    private Tile[] mTiles;

    private static class Tile {
        Bitmap mBitmap;
        Canvas mCanvas;
        /** Nothing drawn since the last clear. */
        boolean mBlank = true;
        /** Drawn on since it was last copied out. */
        boolean mDirty;
    }

    public TiledBitmapCanvas(int width, int height, Bitmap.Config config) {
        mConfig = config;
        mColumns = (width + TILE_SIZE - 1) / TILE_SIZE;
        mRows = (height + TILE_SIZE - 1) / TILE_SIZE;
        mTiles = new Tile[mColumns * mRows];
    }

    /**
     * Draws the path on every tile its bounds (widened by the stroke) reach.
     */
    public void drawPath(Path path, Paint paint) {
        if (mTiles == null) {
            return;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        float pad = paint.getStrokeWidth() / 2 + 2;
        int firstColumn = Math.max(0, (int) Math.floor((bounds.left - pad) / TILE_SIZE));
        int lastColumn = Math.min(mColumns - 1, (int) Math.floor((bounds.right + pad) / TILE_SIZE));
        int firstRow = Math.max(0, (int) Math.floor((bounds.top - pad) / TILE_SIZE));
        int lastRow = Math.min(mRows - 1, (int) Math.floor((bounds.bottom + pad) / TILE_SIZE));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                Tile tile = getTile(row * mColumns + column);
                int saveCount = tile.mCanvas.save();
                tile.mCanvas.translate(-column * TILE_SIZE, -row * TILE_SIZE);
                tile.mCanvas.drawPath(path, paint);
                tile.mCanvas.restoreToCount(saveCount);
                tile.mBlank = false;
                tile.mDirty = true;
            }
        }
    }

    /**
     * Fills the whole surface with the colour in the given mode; clearing to transparent frees
     * the tiles from being copied until drawn on again.
     */
    public void drawColor(int color, PorterDuff.Mode mode) {
        if (mTiles == null) {
            return;
        }
        boolean clears = mode == PorterDuff.Mode.CLEAR
                || (Color.alpha(color) == 0 && mode == PorterDuff.Mode.SRC);
        for (int i = 0; i < mTiles.length; i++) {
            if (mTiles[i] == null && clears) {
                continue;
            }
            Tile tile = getTile(i);
            tile.mCanvas.drawColor(color, mode);
            tile.mBlank = clears;
            tile.mDirty = true;
        }
    }

    /**
     * Copies the surface onto the canvas with its top left at (x, y).
     *
     * @param dirtyOnly copy only the tiles drawn on since they were last copied
     */
    public void drawTo(Canvas canvas, float x, float y, Paint paint, boolean dirtyOnly) {
        if (mTiles == null) {
            return;
        }
        for (int i = 0; i < mTiles.length; i++) {
            Tile tile = mTiles[i];
            if (tile == null || tile.mBlank || (dirtyOnly && !tile.mDirty)) {
                continue;
            }
            canvas.drawBitmap(tile.mBitmap, x + (i % mColumns) * TILE_SIZE, y + (i / mColumns) * TILE_SIZE, paint);
            tile.mDirty = false;
        }
    }

    public void recycleBitmaps() {
        if (mTiles == null) {
            return;
        }
        for (Tile tile : mTiles) {
            if (tile != null) {
                tile.mBitmap.recycle();
            }
        }
        mTiles = null;
    }

    private Tile getTile(int index) {
        Tile tile = mTiles[index];
        if (tile == null) {
            tile = new Tile();
            tile.mBitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, mConfig);
            tile.mCanvas = new Canvas(tile.mBitmap);
            mTiles[index] = tile;
        }
        return tile;
    }
}
