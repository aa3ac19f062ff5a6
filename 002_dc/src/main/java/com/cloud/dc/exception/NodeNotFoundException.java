/*
 * Checked exception without message or cause; test b expects it in an executor's error history.
 */
package com.cloud.dc.exception;

public class NodeNotFoundException extends Exception {
    public NodeNotFoundException() {
        super();
    }
}
