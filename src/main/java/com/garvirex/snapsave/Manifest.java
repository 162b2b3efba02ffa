package com.garvirex.snapsave;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name scoped under this package's prefix.
         */
        public static final String C2D_MESSAGE="com.garvirex.snapsave.permission.C2D_MESSAGE";
    }
}
