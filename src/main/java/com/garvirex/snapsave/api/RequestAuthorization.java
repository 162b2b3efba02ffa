package com.garvirex.snapsave.api;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the req_token every request carries: the lowercase hex SHA-256 of
 * {@code secret + "|" + timestamp}. The secret is the account's auth token, or the app's own
 * static secret for the requests made before an account has one (login, register, ...).
 */
public class RequestAuthorization {

    private static final String STATIC_TOKEN_SECRET = "snapsave-static-secret";

    private RequestAuthorization() {
    }

    /**
     * @param timestamp the request's timestamp param (ms, as a string)
     */
    public static String createStaticToken(String timestamp)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return createRequestAuthorizationToken(STATIC_TOKEN_SECRET, timestamp);
    }

    /**
     * @param authToken the account's auth token, the secret of this token
     * @param timestamp the request's timestamp param (ms, as a string)
     */
    public static String createRequestAuthorizationToken(String authToken, String timestamp)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((authToken + "|" + timestamp).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
