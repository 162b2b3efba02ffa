/*
 * Carries one finished snap, either a bitmap image or a video named by a URI string, along with
 * its sending options on the event bus. The constructor used decides which media is present, and
 * setters then add recipients, story groups, timer, caption and mute state. getType works out the
 * media kind, and getMediaAsBytes uses that kind to choose how the media becomes bytes.
 */
package com.garvirex.snapsave.util.eventbus;

import android.graphics.Bitmap;

import com.garvirex.snapsave.SnapPreviewFragment;
import com.garvirex.snapsave.model.StoryGroup;
import com.garvirex.snapsave.model.server.CaptionParameters;
import com.garvirex.snapsave.util.SnapMediaUtils;

import java.util.ArrayList;

public class SnapReadyForSendingEvent {

    private String mRecipients;
    private ArrayList<StoryGroup> mStoryGroups;
    private Bitmap mSnapImageBitmap;
    private String mSnapVideoUriString;
    /**
     * Stays 0 unless setTimerValue is called; both timer getters read this one field.
     */
    private int mTimerValue = 0;
    private CaptionParameters mCaptionParameters;
    private boolean mVideoMuted = false;
    private boolean mLandscapeMode = false;
    private String mCaption;
    private SnapType mSnapType = SnapType.SNAP_MESSAGE; // Set a default. can be changed using setSnapType()
    public SnapPreviewFragment mPreviewFragment;
    /**
     * Height divided by width, set only by the bitmap constructor; video events keep the default
     * of 1.
     */
    private double mBitmapAspectRatio = 1;

    /**
     * Needs a non-null bitmap, since its size is read at once; an image 1080 wide and 1920 high
     * gives a ratio of about 1.78.
     */
    public SnapReadyForSendingEvent(Bitmap bitmap) {
        mSnapImageBitmap = bitmap;
        mBitmapAspectRatio = (double) mSnapImageBitmap.getHeight() / mSnapImageBitmap.getWidth();
    }

    /**
     * Leaves the bitmap null, which is what makes getType report a video.
     */
    public SnapReadyForSendingEvent(String videoUriName) {
        mSnapVideoUriString = videoUriName;
    }

    public void setSnapType(SnapType snapType) {
        mSnapType = snapType;
    }

    public void setRecipients(String recipients) {
        mRecipients = recipients;
    }

    public String getRecipients() {
        return mRecipients;
    }

    public void setStoryGroups(ArrayList<StoryGroup> storyGroups) {
        mStoryGroups = storyGroups;
    }

    // Returns an ArrayList containing all the story groups that the Snap will go to
    public ArrayList<StoryGroup> getStoryGroups() {
        return mStoryGroups;
    }

    public void setLandscapeMode(boolean landscapeMode) {
        mLandscapeMode = landscapeMode;
    }

    public boolean isInLandscapeMode() {
        return mLandscapeMode;
    }

    /**
     * Type 0 encodes the bitmap through SnapMediaUtils with 40 as the second argument; types 1 and
     * 2 both read the file named by the video URI string.
     */
    public byte[] getMediaAsBytes() {
        return getType() == 0 ?
                SnapMediaUtils.bitmapToByteArray(mSnapImageBitmap, 40) :
                SnapMediaUtils.getDataFromFile(mSnapVideoUriString);
    }

    public double getBitmapAspectRatio() {
        return mBitmapAspectRatio;
    }

    public int getIntegerTimerValue() {
        return mTimerValue;
    }

    public String getStringTimerValue() {
        // A timer of 5 becomes the string "5".
        return "" + mTimerValue;
    }

    // Returns 0 for an image, 1 for a video with sound, or 2 for a muted video
    public int getType() {
        // The bitmap check comes first, so an image stays type 0 even if setVideoMuted was called.
        return mSnapImageBitmap != null ? 0 : mVideoMuted ? 2 : 1;
    }

    public String getVideoUriString() {
        return mSnapVideoUriString;
    }

    public String getCaptionDisplayText() {
        return mCaption;
    }

    public CaptionParameters getVideoCaptionParameters() {
        return mCaptionParameters;
    }

    public void setTimerValue(int timerValue) {
        mTimerValue = timerValue;
    }

    public void setCaptionParameters(CaptionParameters captionParameters) {
        mCaptionParameters = captionParameters;
    }

    /**
     * One-way: nothing in this class clears the flag once it is set.
     */
    public void setVideoMuted() {
        mVideoMuted = true;
    }

    public void setCaptionText(String caption) {
        mCaption = caption;
    }

    public String getCaptionText() { return mCaption; }

    public SnapType getSnapType() {
        return mSnapType;
    }

    public enum SnapType {
        SNAP_MESSAGE,
        SNAP_STORY
    }
}
