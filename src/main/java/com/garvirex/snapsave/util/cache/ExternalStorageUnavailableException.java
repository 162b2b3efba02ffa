package com.garvirex.snapsave.util.cache;

/**
 * Thrown when media that must live on external storage (videos) has nowhere to go: the storage is
 * not mounted, or no external directory has been handed to {@link Storage} yet.
 */
public class ExternalStorageUnavailableException extends Exception {

    public ExternalStorageUnavailableException(String message) {
        super(message);
    }
}
