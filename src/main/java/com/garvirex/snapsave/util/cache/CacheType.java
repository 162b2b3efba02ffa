package com.garvirex.snapsave.util.cache;

/**
 * The kinds of cached media, each with its own folder. Videos are large, so their folders sit on
 * external storage; everything else stays in the app's internal cache directory.
 */
public enum CacheType {
    /** The user's own outgoing pictures and recorded videos. */
    MY_MEDIA("my_media", true),
    /** Received picture snaps, as downloaded. */
    SNAP_IMAGES("snap_images", false),
    /** Received video snaps, as downloaded. */
    SNAP_VIDEOS("snap_videos", true),
    /** Received videos decrypted for playback. */
    UNENCRYPTED_VIDEOS("unencrypted_videos", true),
    /** Small story thumbnails, by story or client id. */
    STORY_THUMBNAILS("story_thumbnails", false),
    /** Snapshots of the drawing canvas after a stroke. */
    CANVAS("canvas", false);

    private final String mDirectoryName;
    private final boolean mExternal;

    CacheType(String directoryName, boolean external) {
        mDirectoryName = directoryName;
        mExternal = external;
    }

    public String getDirectoryName() {
        return mDirectoryName;
    }

    public boolean isExternal() {
        return mExternal;
    }
}
