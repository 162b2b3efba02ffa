package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Passed on from a global layout change of the home window.
 */
public class GlobalLayoutEvent {
}
