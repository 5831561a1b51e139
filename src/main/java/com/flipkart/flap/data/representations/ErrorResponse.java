/*
 * Holds one message set in the constructor; ConstructorProperties lets bean-aware JSON libraries
 * rebuild it through that constructor.
 */
package com.flipkart.flap.data.representations;

import java.beans.ConstructorProperties;

/**
 * JSON body of an error answer.
 */
public class ErrorResponse {

    public String getMessage() {
        return message;
    }

    private String message;

    @ConstructorProperties({"message"})
    public ErrorResponse(String message) {
        this.message = message;
    }

}
