package com.flipkart.kloud.config.error;

/**
 * An error reported by the config service, or met while talking to it, with its type.
 */
public class ConfigServiceException extends Exception {
    /**
     * Fixed at construction; each subclass passes one constant.
     */
    private final TYPE type;

    /**
     * SERVER_ERROR also covers answers that could not be understood. NOT_MODIFIED marks a watch
     * that ended with no change.
     */
    public enum TYPE {
        NOT_MODIFIED,
        BAD_REQUEST,
        UNAUTHORIZED,
        FORBIDDEN,
        NOT_FOUND,
        DELETED,
        STALE_SERVER,
        SERVER_ERROR
    }

    public ConfigServiceException(String message, TYPE type) {
        super(message);
        this.type = type;
    }

    public ConfigServiceException(String message, TYPE type, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }
}
