package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Its type alone says the lock screen was opened over the camera.
 */
public class LockScreenOpenedEvent {
}
