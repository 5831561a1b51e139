package com.flipkart.kloud.config.error;

/**
 * The watched bucket did not change before the watch timed out.
 */
public class WatchTimeoutException extends ConfigServiceException {

    public WatchTimeoutException(String message) {
        // Reported as NOT_MODIFIED, because the watch ended without a change, not with an error.
        super(message, TYPE.NOT_MODIFIED);
    }
}
