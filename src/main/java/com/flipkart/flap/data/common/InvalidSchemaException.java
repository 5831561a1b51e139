/*
 * Checked exception that carries only a message, with no cause.
 */
package com.flipkart.flap.data.common;

public class InvalidSchemaException extends Exception {

    public InvalidSchemaException(String message) {
        super(message);
    }
}
