package com.flipkart.kloud.config.error;

/**
 * The bucket or version does not exist.
 */
public class NotFoundException extends ConfigServiceException {

    public NotFoundException(String message) {
        // Reported with type NOT_FOUND.
        super(message, TYPE.NOT_FOUND);
    }
}
