package com.garvirex.snapsave.util.eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the app. Posts may come from any thread (User.resetUser can run
 * inside a request's background work), so the bus does not enforce the main thread; handlers run
 * on the posting thread.
 */
public final class BusProvider {

    private static final Bus sBus = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return sBus;
    }
}
