package com.flipkart.kloud.config.error;

/**
 * The server's copy of the bucket is older than the client's.
 */
public class StaleServerException extends ConfigServiceException {

    public StaleServerException(String message) {
        // Reported with type STALE_SERVER.
        super(message, TYPE.STALE_SERVER);
    }
}
