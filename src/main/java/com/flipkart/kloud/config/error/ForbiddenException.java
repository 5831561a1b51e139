package com.flipkart.kloud.config.error;

/**
 * The client may not access the bucket.
 */
public class ForbiddenException extends ConfigServiceException {

    public ForbiddenException(String message) {
        // Reported with type FORBIDDEN.
        super(message, TYPE.FORBIDDEN);
    }
}
