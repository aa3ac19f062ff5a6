/*
 * Adapts a LoadRecord parsed from the Flume agent's output to the Metrics interface, so the node
 * log can store it. Each getter reads the matching public field of the wrapped record on every
 * call. Equality and hash depend only on the record.
 */
package com.cloud.dc.node.flume;

import com.cloud.dc.node.log.Metrics;
import com.cloud.flume.interceptor.LoadRecord;

import java.util.Objects;

/**
 * Flume mertrics adaptor
 */
public final class FlumeMetricsAdaptor implements Metrics {

    private final LoadRecord record;

    /**
     * The record is kept without a null check; with null, every getter throws a
     * NullPointerException.
     */
    public FlumeMetricsAdaptor(LoadRecord record) {
        this.record = record;
    }

    @Override
    public String toString() {
        return "FlumeMetricsAdaptor{" +
            "record=" + record +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlumeMetricsAdaptor that = (FlumeMetricsAdaptor) o;
        return Objects.equals(record, that.record);
    }

    @Override
    public int hashCode() {
        return Objects.hash(record);
    }

    @Override
    public long getTimestamp() {
        return record.timestamp;
    }

    @Override
    public double getCpuUsage() {
        return record.cpuUsage;
    }

    @Override
    public long getMemUsed() {
        return record.memUsed;
    }

    @Override
    public long getEventTotal() {
        return record.eventTotal;
    }

    @Override
    public long getEventSpeed() {
        return record.eventSpeed;
    }
}
