package com.oplus.quickgame.sdk.hall.exception;

/**
 * A query key that a route needs is absent; the message is the key.
 */
public class NotContainsKeyException extends Exception {
    /**
     * getMessage() returns the key exactly as given, with nothing added.
     */
    public NotContainsKeyException(String key) {
        super(key);
    }
}
