/*
 * Mutable snap record with public fields, including caption text, orientation and position as in
 * CaptionParameters and three broadcast fields. toString prints only id, sn, t, rp, m, st and ts.
 */
package com.garvirex.snapsave.model.server;

public class ServerSnap {
    public String id;
    public String sn;
    public String rp;
    public Integer t;

    public int m;
    public int st;
    public long ts;

    public String s;
    public String c;
    public String ss;
    public String r;

    public boolean pending;

    public String v;

    public String cap_text;
    /**
     * A long, like the constants in CaptionOrientation.
     */
    public long cap_ori;
    public double cap_pos;

    public int broadcast;
    public String broadcast_action_text;
    public String broadcast_url;

    @Override
    public String toString() {
        return "ServerSnap [id=" + id + ", sn=" + sn + ", t=" + t + ", rp=" + rp + ", m=" + m + ", st=" + st + ", ts=" + ts + "]";
    }
}
