/*
 * Checked exception with no message, optionally wrapping a cause.
 */
package com.cloud.dc.exception;

public class NodeConfigException extends Exception {
    public NodeConfigException() {
        super();
    }

    public NodeConfigException(Throwable cause) {
        super(cause);
    }
}
