package com.garvirex.snapsave.util.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.garvirex.snapsave.Timber;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the caches and for the app's own gallery folder. Media the user saves (pictures
 * from the preview, recorded videos) goes into {@link #getZwunkStoriesDirectory()} with the
 * {@link #SAVED_MEDIA_EXTENSION} that gallery.data.ImageFileFilter accepts, which is the folder the
 * gallery screen lists.
 */
public class FileUtils {
    public static final String SAVED_MEDIA_EXTENSION = ".snp";
    private static final String STORIES_DIRECTORY_NAME = "Stories";

    /**
     * True when external storage is mounted.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A file of the given name inside the folder of the given cache type. Characters that don't
     * belong in a file name are replaced, so any id can be used as the name.
     */
    public static File getFile(String fileName, CacheType cacheType) throws ExternalStorageUnavailableException {
        return new File(Storage.getDirectory(cacheType), fileName.replaceAll("[^A-Za-z0-9._~-]", "_"));
    }

    /**
     * The folder of saved media: under the external root when there is one, else under the
     * internal one. Created when missing.
     */
    public static File getZwunkStoriesDirectory() {
        File root = Storage.getExternalCacheDirectory();
        if (root == null || !isExternalStorageAvailable()) {
            root = Storage.getInternalCacheDirectory();
        }
        File directory = new File(root, STORIES_DIRECTORY_NAME);
        if (!directory.mkdirs() && !directory.isDirectory()) {
            Timber.e("Cannot create %s", directory);
        }
        return directory;
    }

    /**
     * A new, not yet existing file in the saved-media folder, named by the current time.
     */
    public static File newSavedMediaFile(String prefix) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File directory = getZwunkStoriesDirectory();
        File file = new File(directory, prefix + timeStamp + SAVED_MEDIA_EXTENSION);
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, prefix + timeStamp + "_" + i + SAVED_MEDIA_EXTENSION);
        }
        return file;
    }

    /**
     * Copies a recorded video (file or content uri) into the saved-media folder.
     *
     * @return true when the whole video was copied
     */
    public static boolean copyVideoFileToGallery(Context context, Uri videoUri) {
        if (videoUri == null) {
            return false;
        }
        File target = newSavedMediaFile("video_");
        InputStream in = null;
        OutputStream out = null;
        try {
            String scheme = videoUri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                in = new FileInputStream(videoUri.getPath());
            } else {
                in = context.getContentResolver().openInputStream(videoUri);
            }
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(target);
            copy(in, out);
            Timber.d("Video saved to %s", target);
            return true;
        } catch (IOException | SecurityException e) {
            Timber.e("Saving video failed: %s", e);
            target.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Timber.w("close failed: %s", e);
            }
        }
    }
}
