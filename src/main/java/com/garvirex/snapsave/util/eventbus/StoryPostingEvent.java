/*
 * Marker event with no data, told apart from others only by its class.
 */
package com.garvirex.snapsave.util.eventbus;

public class StoryPostingEvent {}
