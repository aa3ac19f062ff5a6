/*
 * Checked exception with no state of its own, so methods that throw it must declare it. Every
 * constructor passes its arguments unchanged to Exception.
 */
package com.cloud.dc.exception;

public class IllegalNodeTreeException extends Exception {
    public IllegalNodeTreeException() {
        super();
    }

    public IllegalNodeTreeException(String message) {
        super(message);
    }

    public IllegalNodeTreeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalNodeTreeException(Throwable cause) {
        super(cause);
    }

    /**
     * Exposes Exception's protected four-argument constructor, so callers can turn off suppression
     * or skip filling in the stack trace.
     */
    public IllegalNodeTreeException(String message,
                                    Throwable cause,
                                    boolean enableSuppression,
                                    boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
