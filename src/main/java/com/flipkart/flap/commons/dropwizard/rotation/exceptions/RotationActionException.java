/*
 * Unchecked wrapper for failures while changing rotation state, such as a file write error,
 * keeping the original cause.
 */
package com.flipkart.flap.commons.dropwizard.rotation.exceptions;

public class RotationActionException extends RuntimeException {

    public RotationActionException(String message, Throwable cause) {
        super(message, cause);
    }

    public RotationActionException(Throwable cause) {
        super(cause);
    }
}
