package com.flipkart.kloud.config.error;

/**
 * The request was refused as invalid.
 */
public class BadRequestException extends ConfigServiceException {

    public BadRequestException(String message) {
        // getType() reports BAD_REQUEST, so callers can branch on the type instead of the class.
        super(message, TYPE.BAD_REQUEST);
    }
}
