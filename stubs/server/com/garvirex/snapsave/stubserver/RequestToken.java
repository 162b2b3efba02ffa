package com.garvirex.snapsave.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for the remote API server's request check. Written on its own from the rule the app's
 * api/RequestAuthorization follows: req_token is the lowercase hex SHA-256 of
 * (secret + "|" + timestamp), the secret being the account's auth token, or for the sign-in paths
 * the app's static secret. A timestamp more than a day away from the server's clock is refused.
 */
final class RequestToken {

    static final String STATIC_SECRET = "snapsave-static-secret";

    private static final long MAX_SKEW_MS = 24L * 60 * 60 * 1000;

    private RequestToken() { }

    static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static String make(String secret, String timestamp) {
        return sha256Hex(secret + "|" + timestamp);
    }

    /** True when the timestamp is a recent millisecond count and the token matches it. */
    static boolean check(String secret, String timestamp, String token) {
        if (secret == null || timestamp == null || token == null) {
            return false;
        }
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > MAX_SKEW_MS) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return MessageDigest.isEqual(make(secret, timestamp).getBytes(StandardCharsets.US_ASCII),
                token.getBytes(StandardCharsets.US_ASCII));
    }
}
