/*
 * Marker event with no fields; its explicit constructor does nothing.
 */
package com.garvirex.snapsave.util.eventbus;

public class UpdatingUserToDatabasesEvent {

    public UpdatingUserToDatabasesEvent() {
        // Do nothing
    }
}
