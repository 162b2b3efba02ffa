/*
 * Pairs a preview width and height with their product, stored as area, and compares instances by
 * dimensions.
 */
package com.garvirex.snapsave.camera;

/**
 * Simple class to abstract out width and height into one object
 */
public class PreviewSize {

    public int width, height;
    public int area;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Area is set only here, so it does not change if width or height is reassigned later; for
        // example, 1920 by 1080 gives 2073600.
        this.area = width * height;
    }

    @Override
    public boolean equals(Object thatObjIn)
    {
        if(thatObjIn instanceof PreviewSize)
        {
            PreviewSize thatObj = (PreviewSize) thatObjIn;
            // A subclass instance never equals a plain PreviewSize, even with the same dimensions,
            // because the runtime classes must match.
            return this.width == thatObj.width &&
                    this.height == thatObj.height &&
                    this.getClass() == thatObj.getClass();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 41 + this.width;
        hash = (hash * 41) + this.width;
        return hash;
    }
}
