/*
 * Plain mutable bean that implements Metrics. Its setters are for the helper that fills it, and
 * its getters serve the Metrics interface.
 */
package com.cloud.dc.node.remotelinux;

import com.cloud.dc.node.log.Metrics;

/**
 * Metrics of a remote Linux agent node, filled in by {@link LinuxAgentNodeMetricsHelper}.
 */
public class LinuxAgentNodeMetrics implements Metrics {
    /**
     * Like every field here, it stays 0 until its setter is called.
     */
    private long timestamp;
    private double cpuUsage;
    /**
     * The node test waits for this to be above 0 once the agent has reported.
     */
    private long memUsed;
    /**
     * Total events the agent has handled; the node test waits for this to equal the number of
     * lines in the watched log.
     */
    private long eventTotal;
    private long eventSpeed;

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    @Override
    public long getMemUsed() {
        return memUsed;
    }

    public void setMemUsed(long memUsed) {
        this.memUsed = memUsed;
    }

    @Override
    public long getEventTotal() {
        return eventTotal;
    }

    public void setEventTotal(long eventTotal) {
        this.eventTotal = eventTotal;
    }

    @Override
    public long getEventSpeed() {
        return eventSpeed;
    }

    public void setEventSpeed(long eventSpeed) {
        this.eventSpeed = eventSpeed;
    }
}
