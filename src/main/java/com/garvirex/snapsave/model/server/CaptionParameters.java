package com.garvirex.snapsave.model.server;

import com.google.gson.annotations.SerializedName;

/**
 * Caption settings that Gson maps to text, orientation and position; each has a setter, so an
 * instance can be changed after it is built.
 */
public class CaptionParameters {
    @SerializedName("text")
    private String mText;
    /**
     * Kept as a long, matching the constants in CaptionOrientation.
     */
    @SerializedName("orientation")
    private long mOrientation;
    @SerializedName("position")
    private double mPosition;

    /**
     * Leaves the text null and both numbers zero; a zero orientation equals
     * CaptionOrientation.PORTRAIT.
     */
    public CaptionParameters() { }

    public CaptionParameters(String text, long orientation, double position) {
        mText = text;
        mOrientation = orientation;
        mPosition = position;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public long getOrientation() {
        return mOrientation;
    }

    public void setOrientation(long orientation) {
        mOrientation = orientation;
    }

    public double getPosition() {
        return mPosition;
    }

    public void setPosition(double position) {
        mPosition = position;
    }
}
