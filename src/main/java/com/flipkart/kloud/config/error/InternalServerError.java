package com.flipkart.kloud.config.error;

/**
 * The server failed, or its answer could not be understood.
 */
public class InternalServerError extends ConfigServiceException {

    public InternalServerError(String message) {
        super(message, TYPE.SERVER_ERROR);
    }

    /**
     * Keeps the cause, such as a failed decode of the answer.
     */
    public InternalServerError(String message, Throwable cause) {
        super(message, TYPE.SERVER_ERROR, cause);
    }
}
