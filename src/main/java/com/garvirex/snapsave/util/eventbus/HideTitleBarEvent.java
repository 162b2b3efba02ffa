package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks home to hide its title bar.
 */
public class HideTitleBarEvent {
}
