package com.garvirex.snapsave.gallery.data;

/**
 * What a gallery grid shows: the folder, whether pictures and videos are included, whether
 * sub-folders are searched too, and whether thumbnails are downsampled.
 */
public class GalleryParamValues {
    private final String mPath;
    private final boolean mShowImages;
    private final boolean mShowVideo;
    private final boolean mShowTraverse;
    private final boolean mDownSampling;

    private GalleryParamValues(Builder builder) {
        mPath = builder.mPath;
        mShowImages = builder.mShowImages;
        mShowVideo = builder.mShowVideo;
        mShowTraverse = builder.mShowTraverse;
        mDownSampling = builder.mDownSampling;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isShowImages() {
        return mShowImages;
    }

    public boolean isShowVideo() {
        return mShowVideo;
    }

    public boolean isShowTraverse() {
        return mShowTraverse;
    }

    public boolean isDownSampling() {
        return mDownSampling;
    }

    /**
     * Collects the values; by default nothing is shown.
     */
    public static class Builder {
        private String mPath;
        private boolean mShowImages;
        private boolean mShowVideo;
        private boolean mShowTraverse;
        private boolean mDownSampling;

        public Builder setPath(String path) {
            mPath = path;
            return this;
        }

        public Builder setShowImages(boolean showImages) {
            mShowImages = showImages;
            return this;
        }

        public Builder setShowVideo(boolean showVideo) {
            mShowVideo = showVideo;
            return this;
        }

        public Builder setShowTraverse(boolean showTraverse) {
            mShowTraverse = showTraverse;
            return this;
        }

        public Builder setDownSampling(boolean downSampling) {
            mDownSampling = downSampling;
            return this;
        }

        public GalleryParamValues createGalleryParamValues() {
            return new GalleryParamValues(this);
        }
    }
}
