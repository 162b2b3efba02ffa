/*
 * Mutable friend entry whose type is compared against the four int constants declared here.
 * toString prints every field, which makes log output readable.
 */
package com.garvirex.snapsave.model.server;

public class ServerFriend {
    public String name;
    /**
     * Holds FRIEND, PENDING, BLOCKED or DELETED, codes 0 to 3.
     */
    public int type;
    public String display;
    public long ts;

    public static final int FRIEND = 0;
    public static final int PENDING = 1;
    public static final int BLOCKED = 2;
    public static final int DELETED = 3;

    public ServerFriend(String name, int type, String display, long ts) {
        super();
        this.name = name;
        this.type = type;
        this.display = display;
        this.ts = ts;
    }

    @Override
    public String toString() {
        return "ServerFriend [name=" + name + ", type=" + type + ", display=" + display + ", ts=" + ts + "]";
    }
}
