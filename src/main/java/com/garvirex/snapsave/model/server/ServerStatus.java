/*
 * Int status codes in ascending order from 0 to 3, with NONE set to -1, below that range.
 */
package com.garvirex.snapsave.model.server;

public class ServerStatus {
    public static final int SENT = 0;
    public static final int DELIVERED = 1;
    public static final int VIEWED = 2;
    public static final int SCREENSHOT = 3;

    public static final int NONE = -1;
}
