package com.flipkart.kloud.config.error;

/**
 * The client is not authenticated.
 */
public class UnauthorizedException extends ConfigServiceException {

    public UnauthorizedException(String message) {
        // Reported with type UNAUTHORIZED.
        super(message, TYPE.UNAUTHORIZED);
    }
}
