package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks the preview to drop its photo effect.
 */
public class NoFilterEvent {
}
