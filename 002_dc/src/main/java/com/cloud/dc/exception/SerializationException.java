/*
 * Checked exception for failed serialization or deserialization, optionally wrapping the cause.
 */
package com.cloud.dc.exception;

public class SerializationException extends Exception {
    public SerializationException() {
        super();
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
