package com.garvirex.snapsave.util.eventbus;

/**
 * Marker event with no data. Asks the camera page to recount its unread boxes.
 */
public class RefreshCameraNotificationBoxesEvent {
}
