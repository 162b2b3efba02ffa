package com.garvirex.snapsave.util;

/**
 * The app's base for background work; every task extends this rather than android.os.AsyncTask
 * directly.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
