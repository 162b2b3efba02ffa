/*
 * Checked exception carrying only a message, so callers must catch it or declare it.
 */
package com.garvirex.snapsave.util.exceptions;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
