/*
 * Serializable reading of a node's CPU, memory and event counters at a timestamp.
 */
package com.cloud.dc.node.log;

import java.io.Serializable;

public interface Metrics extends Serializable {
    long getTimestamp();
    double getCpuUsage();
    long getMemUsed();
    long getEventTotal();
    long getEventSpeed();
}
