package com.garvirex.snapsave.util.cache;

import java.io.File;

/**
 * Holds the app's internal and external cache roots and decides, per {@link CacheType}, which of
 * them a cache folder lives under. The roots are handed in by whoever has a Context
 * (setCacheDirectories); until then the internal root falls back to java.io.tmpdir, which Android
 * points at the app's cache directory.
 */
public class Storage {
    private static volatile File sInternalCacheDirectory;
    private static volatile File sExternalCacheDirectory;

    public static void setCacheDirectories(File internalCacheDirectory, File externalCacheDirectory) {
        sInternalCacheDirectory = internalCacheDirectory;
        sExternalCacheDirectory = externalCacheDirectory;
    }

    /**
     * @return the external root, or null when none was set (or the one given was null)
     */
    public static File getExternalCacheDirectory() {
        return sExternalCacheDirectory;
    }

    public static File getInternalCacheDirectory() {
        File internal = sInternalCacheDirectory;
        return internal != null ? internal : new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * The folder for one cache type, created when missing.
     */
    static File getDirectory(CacheType cacheType) throws ExternalStorageUnavailableException {
        File root;
        if (cacheType.isExternal()) {
            root = sExternalCacheDirectory;
            if (root == null || !FileUtils.isExternalStorageAvailable()) {
                throw new ExternalStorageUnavailableException("No external storage for " + cacheType);
            }
        } else {
            root = getInternalCacheDirectory();
        }
        File directory = new File(root, cacheType.getDirectoryName());
        // A failed mkdirs on external storage means it is not writable; internally, the write
        // itself fails and is logged.
        if (!directory.mkdirs() && !directory.isDirectory() && cacheType.isExternal()) {
            throw new ExternalStorageUnavailableException("Cannot create " + directory);
        }
        return directory;
    }
}
