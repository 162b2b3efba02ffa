/*
 * Fixed long codes for caption orientation, of the same type as the orientation stored in
 * CaptionParameters.
 */
package com.garvirex.snapsave.model.server;

public class CaptionOrientation {
    public static final long PORTRAIT = 0;
    public static final long LANDSCAPE_LEFT = 1;
    public static final long LANDSCAPE_RIGHT = 2;
}
