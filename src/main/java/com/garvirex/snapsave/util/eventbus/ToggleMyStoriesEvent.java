/*
 * Marker event with no fields; posting it is the whole message.
 */
package com.garvirex.snapsave.util.eventbus;

public class ToggleMyStoriesEvent {
}
