/*
 * Pairs a display name with a checked flag that starts false and is changed only through check and
 * uncheck.
 */
package com.garvirex.snapsave.model;

public class StoryGroup {
    private String mName;
    private boolean mIsChecked = false;

    public StoryGroup(String name) {
        mName = name;
    }

    public String getDisplayName() {
        return mName;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void check() {
        mIsChecked = true;
    }

    public void uncheck() {
        mIsChecked = false;
    }
}
