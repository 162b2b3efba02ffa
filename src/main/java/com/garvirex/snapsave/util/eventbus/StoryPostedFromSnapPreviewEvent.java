/*
 * Empty marker event; listeners react only to its type being posted.
 */
package com.garvirex.snapsave.util.eventbus;

public class StoryPostedFromSnapPreviewEvent {
}
