package com.garvirex.snapsave.model;

/**
 * Points at a stored story: the key of the hash it is kept in and its field there.
 */
public class StoryPointer extends HashFieldPointer {

    public StoryPointer(String key, String field) {
        super(key, field);
    }
}
