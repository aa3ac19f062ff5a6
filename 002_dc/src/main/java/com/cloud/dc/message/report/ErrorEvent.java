/*
 * Serializable, immutable record of one error: a timestamp and a message text. Equality and
 * hashing use both fields.
 */
package com.cloud.dc.message.report;

import java.io.Serializable;
import java.util.Objects;

public final class ErrorEvent implements Serializable {
    private final long timestamp;
    /**
     * Full stack trace.
     */
    private final String errMsg;

    public ErrorEvent(long timestamp, String errMsg) {
        this.timestamp = timestamp;
        this.errMsg = errMsg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class rather than using instanceof; the class is final, so the
        // two checks give the same result.
        if (o == null || getClass() != o.getClass()) return false;
        ErrorEvent that = (ErrorEvent) o;
        // Both fields must match for equality, and null texts count as equal. hashCode mixes the
        // same two fields, so equal events share a hash.
        return Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(errMsg, that.errMsg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, errMsg);
    }

    @Override
    public String toString() {
        return "ErrorEvent{" +
                "timestamp=" + timestamp +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
