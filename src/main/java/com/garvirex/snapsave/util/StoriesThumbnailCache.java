package com.garvirex.snapsave.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.StoryLogbook;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.cache.CacheType;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.StoryPieLoadedEvent;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The round story thumbnails ("pies") of the friends list, one per friend row. A friend's pie
 * shows the story that viewing starts at: the oldest unviewed one, else the newest; for the
 * user's own row, the newest own story. Pies are made in the background from the media caches
 * (STORY_THUMBNAIL_CACHE by story id or client id, else the loaded story's picture in
 * SNAP_IMAGE_CACHE or first video frame in SNAP_VIDEO_CACHE), and each new one is announced with
 * a StoryPieLoadedEvent.
 */
public class StoriesThumbnailCache {
    /** Diameter of a pie in pixels, as the story dot draws it. */
    private static final int PIE_SIZE = 102;
    private static final int IMAGE_SAMPLE_SIZE = 4;

    private final Map<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();
    /** The story each pie shows, so a pie is remade only when the story changes. */
    private final Map<String, String> mThumbnailStoryIds = new HashMap<String, String>();
    private final Set<String> mLoading = new HashSet<String>();

    public Bitmap getCachedThumbnail(Friend friend) {
        return mThumbnails.get(getKey(friend));
    }

    public void putCachedThumbnail(Friend friend, Bitmap thumbnail) {
        mThumbnails.put(getKey(friend), thumbnail);
    }

    /**
     * Starts making the friend's pie when the story it should show has changed and it is not
     * being made already.
     */
    public void updateCachedThumbnail(Context context, Friend friend) {
        final String key = getKey(friend);
        Story story = getStoryToShow(friend);
        if (story == null || story.getId() == null || mLoading.contains(key)
                || story.getId().equals(mThumbnailStoryIds.get(key))) {
            return;
        }
        mLoading.add(key);
        new LoadPieTask(context.getApplicationContext(), friend, key, story)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String getKey(Friend friend) {
        return (friend.isMyStory() ? "my_story:" : "friend:") + friend.getKeyForThumbnailCache();
    }

    private static Story getStoryToShow(Friend friend) {
        User user = User.getInstanceUnsafe();
        if (friend.isMyStory()) {
            StoryLogbook logbook = friend.getStoryLogbook();
            if (logbook == null && user != null && !user.getMyStories().isEmpty()) {
                logbook = user.getMyStories().get(0);
            }
            return logbook == null ? null : logbook.getStory();
        }
        StoryCollection collection = user == null ? null : user.getFriendStoryCollection(friend.getUsername());
        if (collection == null || collection.storyCount() == 0) {
            return null;
        }
        if (!collection.getUnviewedStories().isEmpty()) {
            return collection.getUnviewedStories().get(collection.getUnviewedStories().size() - 1);
        }
        return collection.getStory(0);
    }

    private static Bitmap loadThumbnail(Context context, Story story) {
        Bitmap thumbnail = Caches.STORY_THUMBNAIL_CACHE.getBitmap(context, story.getId(), null);
        if (thumbnail == null && story.getClientId() != null) {
            thumbnail = Caches.STORY_THUMBNAIL_CACHE.getBitmap(context, story.getClientId(), null);
        }
        if (thumbnail == null && !story.isVideo()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = IMAGE_SAMPLE_SIZE;
            thumbnail = Caches.SNAP_IMAGE_CACHE.getBitmap(context, story.getId(), options);
        } else if (thumbnail == null) {
            thumbnail = getFirstVideoFrame(story.getId());
        }
        return thumbnail;
    }

    /**
     * The first frame of a loaded video story, from SNAP_VIDEO_CACHE's file for it.
     */
    private static Bitmap getFirstVideoFrame(String storyId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File video = FileUtils.getFile(storyId, CacheType.SNAP_VIDEOS);
            if (!video.isFile()) {
                return null;
            }
            retriever.setDataSource(video.getPath());
            return retriever.getFrameAtTime(0);
        } catch (ExternalStorageUnavailableException | RuntimeException e) {
            Timber.w("No video frame for story %s: %s", storyId, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Timber.w("Releasing retriever failed: %s", e);
            }
        }
    }

    /**
     * The picture cropped about its centre to fill a disc.
     */
    private static Bitmap makePie(Bitmap picture) {
        Bitmap pie = Bitmap.createBitmap(PIE_SIZE, PIE_SIZE, Bitmap.Config.ARGB_8888);
        float scale = (float) PIE_SIZE / Math.min(picture.getWidth(), picture.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((PIE_SIZE - picture.getWidth() * scale) / 2, (PIE_SIZE - picture.getHeight() * scale) / 2);
        BitmapShader shader = new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        new Canvas(pie).drawCircle(PIE_SIZE / 2f, PIE_SIZE / 2f, PIE_SIZE / 2f, paint);
        return pie;
    }

    private class LoadPieTask extends AsyncTask<Void, Void, Bitmap> {
        private final Context mContext;
        private final Friend mFriend;
        private final String mKey;
        private final Story mStory;

        LoadPieTask(Context context, Friend friend, String key, Story story) {
            mContext = context;
            mFriend = friend;
            mKey = key;
            mStory = story;
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            Bitmap picture = loadThumbnail(mContext, mStory);
            if (picture == null) {
                return null;
            }
            Bitmap pie = makePie(picture);
            picture.recycle();
            return pie;
        }

        @Override
        protected void onPostExecute(Bitmap pie) {
            mLoading.remove(mKey);
            if (pie != null) {
                mThumbnails.put(mKey, pie);
                mThumbnailStoryIds.put(mKey, mStory.getId());
                BusProvider.getInstance().post(new StoryPieLoadedEvent(mFriend));
            }
        }
    }
}
