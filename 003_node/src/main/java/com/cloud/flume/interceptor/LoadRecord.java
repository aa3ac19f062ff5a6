/*
 * Holds one load sample of an agent as five public fields that LoadRecordInterceptor fills and
 * Gson writes as JSON, so the field names are the JSON keys a reader must match.
 */
package com.cloud.flume.interceptor;

import java.io.Serializable;
import java.util.Objects;

/**
 * One load sample of a Flume agent, logged by {@link LoadRecordInterceptor} as JSON after "[LOAD_RECORD]".
 */
public final class LoadRecord implements Serializable {
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis.
     */
    public long timestamp;
    /**
     * Process CPU load as a fraction, clamped at 0 by the interceptor; it is not a percentage.
     */
    public double cpuUsage;
    /**
     * Heap bytes in use: total memory minus free memory.
     */
    public long memUsed;
    public long eventTotal;
    /**
     * Events per second over the last 5-second period.
     */
    public long eventSpeed;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoadRecord that = (LoadRecord) o;
        return timestamp == that.timestamp && cpuUsage == that.cpuUsage && memUsed == that.memUsed
            && eventTotal == that.eventTotal && eventSpeed == that.eventSpeed;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(timestamp, cpuUsage, memUsed, eventTotal, eventSpeed);
    }

    @Override
    public String toString() {
        return "LoadRecord{" +
            "timestamp=" + timestamp +
            ", cpuUsage=" + cpuUsage +
            ", memUsed=" + memUsed +
            ", eventTotal=" + eventTotal +
            ", eventSpeed=" + eventSpeed +
            '}';
    }
}
