/*
 * Carries a config-service error as a message and a type in both directions: it is built from a
 * caught exception to be written as JSON, or decoded from a JSON response body and turned back
 * into a typed exception by getException. Both HttpClient and HttpWatchExecutor decode error
 * bodies into it, then throw or dispatch on what getException returns.
 */
package com.flipkart.kloud.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.flipkart.kloud.config.error.BadRequestException;
import com.flipkart.kloud.config.error.BucketDeletedException;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.ForbiddenException;
import com.flipkart.kloud.config.error.InternalServerError;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.error.StaleServerException;
import com.flipkart.kloud.config.error.UnauthorizedException;
import com.flipkart.kloud.config.error.WatchTimeoutException;

public class ErrorRepresentation {
    private String message;
    private ConfigServiceException.TYPE type;

    public ErrorRepresentation(ConfigServiceException e) {
        message = e.getMessage();
        type = e.getType();
    }

    /**
     * Any exception that is not a ConfigServiceException is reported as SERVER_ERROR, keeping only
     * its message.
     */
    public ErrorRepresentation(Exception e) {
        message = e.getMessage();
        if (e instanceof ConfigServiceException)
            type = ((ConfigServiceException) e).getType();
        else
            type = ConfigServiceException.TYPE.SERVER_ERROR;
    }

    @JsonCreator
    public ErrorRepresentation(@JsonProperty("message") String message, @JsonProperty("type") String type) {
        this.message = message;
        // Enum valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException.
        this.type = ConfigServiceException.TYPE.valueOf(type);
    }

    public String getMessage() {
        return message;
    }

    public ConfigServiceException.TYPE getType() {
        return type;
    }

    /**
     * Ignored by Jackson, so serializing writes only message and type.
     */
    @JsonIgnore
    public ConfigServiceException getException() {
        // Every type without its own case, SERVER_ERROR included, falls to InternalServerError;
        // NOT_MODIFIED becomes WatchTimeoutException, which the watch task treats as a plain
        // timeout and re-watches.
        switch (type) {
            case NOT_MODIFIED: return new WatchTimeoutException(getMessage());
            case BAD_REQUEST: return new BadRequestException(getMessage());
            case UNAUTHORIZED: return new UnauthorizedException(getMessage());
            case FORBIDDEN: return new ForbiddenException(getMessage());
            case NOT_FOUND: return new NotFoundException(getMessage());
            case DELETED: return new BucketDeletedException(getMessage());
            case STALE_SERVER: return new StaleServerException(getMessage());
            default: return new InternalServerError(getMessage());
        }
    }
}
