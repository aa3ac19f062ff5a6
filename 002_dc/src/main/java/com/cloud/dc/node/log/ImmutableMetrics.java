/*
 * Frozen snapshot of a Metrics reading: the constructor copies every value once, so later changes
 * to the source do not show here.
 */
package com.cloud.dc.node.log;

import java.util.Objects;

public final class ImmutableMetrics implements Metrics {

    private final double cpuUsage;
    private final long memUsed;
    private final long eventTotal;
    private final long eventSpeed;
    private final long timestamp;

    /**
     * The source must not be null; each getter is called once, so a source that changes between
     * calls yields values from different moments.
     */
    public ImmutableMetrics(Metrics metrics) {
        cpuUsage = metrics.getCpuUsage();
        memUsed = metrics.getMemUsed();
        eventTotal = metrics.getEventTotal();
        eventSpeed = metrics.getEventSpeed();
        timestamp = metrics.getTimestamp();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public double getCpuUsage() {
        return cpuUsage;
    }

    @Override
    public long getMemUsed() {
        return memUsed;
    }

    @Override
    public long getEventTotal() {
        return eventTotal;
    }

    @Override
    public long getEventSpeed() {
        return eventSpeed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check is exact, so another Metrics implementation with the same values is
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;
        ImmutableMetrics that = (ImmutableMetrics) o;
        // The double is compared through Double.equals, so NaN equals NaN while 0.0 and -0.0
        // differ, which keeps equals consistent with hashCode.
        return Objects.equals(cpuUsage, that.cpuUsage) &&
                Objects.equals(memUsed, that.memUsed) &&
                Objects.equals(eventTotal, that.eventTotal) &&
                Objects.equals(eventSpeed, that.eventSpeed) &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpuUsage, memUsed, eventTotal, eventSpeed, timestamp);
    }

    @Override
    public String toString() {
        return "ImmutableMetrics{" +
                "cpuUsage=" + cpuUsage +
                ", memUsed=" + memUsed +
                ", eventTotal=" + eventTotal +
                ", eventSpeed=" + eventSpeed +
                ", timestamp=" + timestamp +
                '}';
    }
}
