package com.flipkart.kloud.config.error;

/**
 * The watched bucket was deleted.
 */
public class BucketDeletedException extends ConfigServiceException {

    public BucketDeletedException(String message) {
        // Reported with type DELETED.
        super(message, TYPE.DELETED);
    }
}
