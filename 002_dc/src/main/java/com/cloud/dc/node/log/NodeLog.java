/*
 * Serializable status report of one node: its errors, metrics samples, address, lifecycle state
 * and type.
 */
package com.cloud.dc.node.log;

import com.cloud.dc.message.report.ErrorEvent;

import java.io.Serializable;
import java.util.List;

/**
 * Represents for a node's resource info
 */
public interface NodeLog extends Serializable {
    List<ErrorEvent> getErrors();

    List<Metrics> getMetricsList();

    DestNode getDestNode();

    State getNodeState();

    String getType();

    /**
     * SimpleNodeLog starts every log in READY.
     */
    enum State {
        READY, STOPPED, RUNNING
    }
}
