package com.garvirex.snapsave.model.server;

/**
 * Pair of boxed values, either of which may be null; the constructor takes t before c.
 */
public class SnapUpdate {
    public Integer c;
    public Long t;

    public SnapUpdate(Long t, Integer c) {
        this.t = t;
        this.c = c;
    }
}
