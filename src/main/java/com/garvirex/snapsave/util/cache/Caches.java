package com.garvirex.snapsave.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.SnapMediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's media caches. Each keeps its entries as files, one per id, in the folder of its
 * {@link CacheType} (so an entry's file is {@code FileUtils.getFile(id, type)}). An entry can also
 * be a pointer to a media file elsewhere (putVideoUri), read through as if it were stored here.
 */
public enum Caches {
    MY_MEDIA_CACHE(CacheType.MY_MEDIA),
    SNAP_IMAGE_CACHE(CacheType.SNAP_IMAGES),
    SNAP_VIDEO_CACHE(CacheType.SNAP_VIDEOS),
    UNENCRYPTED_VIDEO_CACHE(CacheType.UNENCRYPTED_VIDEOS),
    STORY_THUMBNAIL_CACHE(CacheType.STORY_THUMBNAILS),
    CANVAS_CACHE(CacheType.CANVAS);

    private static final String POINTER_SUFFIX = ".uri";
    private static final String TEMP_SUFFIX = ".tmp";

    private final CacheType mCacheType;

    Caches(CacheType cacheType) {
        mCacheType = cacheType;
    }

    /**
     * Stores the bytes under the id, replacing any earlier entry. The file is written beside its
     * final name and renamed, so readers never see half an entry.
     */
    public void put(String id, byte[] data) throws ExternalStorageUnavailableException {
        File file = FileUtils.getFile(id, mCacheType);
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            out.close();
            out = null;
            new File(file.getPath() + POINTER_SUFFIX).delete();
            if (!temp.renameTo(file)) {
                throw new IOException("rename to " + file + " failed");
            }
        } catch (IOException e) {
            Timber.e("Caching %s in %s failed: %s", id, mCacheType, e);
            temp.delete();
        } finally {
            FileUtils.close(out);
        }
    }

    /**
     * Records that the media for the id is the file at the given path (a recorded video), without
     * copying it.
     */
    public void putVideoUri(String id, String videoPath) throws ExternalStorageUnavailableException {
        File file = FileUtils.getFile(id, mCacheType);
        file.delete();
        try {
            put(file.getName() + POINTER_SUFFIX, videoPath.getBytes("UTF-8"));
        } catch (IOException e) {
            Timber.e("Caching video path for %s failed: %s", id, e);
        }
    }

    /**
     * @return the bytes stored (or pointed to) under the id, or null when there are none
     */
    public byte[] get(String id) {
        File file = getEntryFile(id);
        if (file == null) {
            return null;
        }
        try {
            return readFile(file);
        } catch (IOException e) {
            Timber.e("Reading %s from %s failed: %s", id, mCacheType, e);
            return null;
        } catch (OutOfMemoryError e) {
            Timber.e("No memory to read %s from %s", id, mCacheType);
            return null;
        }
    }

    /**
     * Decodes the entry as a picture.
     *
     * @param options decoding options, or null for the defaults (a large picture is still
     *                downsampled to fit in memory)
     * @return the bitmap, or null when there is no entry or it is not a picture
     */
    public Bitmap getBitmap(Context context, String id, BitmapFactory.Options options) {
        File file = getEntryFile(id);
        if (file == null) {
            return null;
        }
        if (options != null) {
            return SnapMediaUtils.decodeFile(file.getPath(), options);
        }
        return SnapMediaUtils.safeDecodeFile(context, file.getPath());
    }

    /**
     * Deletes every entry.
     */
    public void clear() {
        File[] files = listFiles();
        for (File file : files) {
            if (!file.delete()) {
                Timber.w("Could not delete %s", file);
            }
        }
    }

    /**
     * @return the number of entries
     */
    public int size() {
        int count = 0;
        for (File file : listFiles()) {
            if (!file.getName().endsWith(TEMP_SUFFIX)) {
                count++;
            }
        }
        return count;
    }

    private File[] listFiles() {
        File[] files = null;
        try {
            files = Storage.getDirectory(mCacheType).listFiles();
        } catch (ExternalStorageUnavailableException e) {
            Timber.d("%s unavailable: %s", mCacheType, e.getMessage());
        }
        return files == null ? new File[0] : files;
    }

    /**
     * The file holding the entry's media: the entry itself, or the file its pointer names.
     */
    private File getEntryFile(String id) {
        if (id == null) {
            return null;
        }
        try {
            File file = FileUtils.getFile(id, mCacheType);
            if (file.isFile()) {
                return file;
            }
            File pointer = new File(file.getPath() + POINTER_SUFFIX);
            if (pointer.isFile()) {
                File target = new File(new String(readFile(pointer), "UTF-8"));
                return target.isFile() ? target : null;
            }
        } catch (ExternalStorageUnavailableException e) {
            Timber.d("%s unavailable: %s", mCacheType, e.getMessage());
        } catch (IOException e) {
            Timber.e("Reading pointer for %s failed: %s", id, e);
        }
        return null;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
            FileUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            FileUtils.close(in);
        }
    }
}
