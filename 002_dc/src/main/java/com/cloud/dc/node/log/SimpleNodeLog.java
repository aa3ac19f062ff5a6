/*
 * Mutable NodeLog kept for one node, whose state, metrics samples and error events are added or
 * cleared over time. The copy constructor takes a snapshot that freezes each metrics entry as
 * ImmutableMetrics and copies the error list, so the snapshot's lists are separate from the live
 * ones.
 */
package com.cloud.dc.node.log;

import com.cloud.dc.message.report.ErrorEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SimpleNodeLog implements NodeLog {

    private final String nodeName;
    private final List<ErrorEvent> errors;
    private final String type;

    private NodeLog.State nodeState;
    private List<Metrics> metricsList;
    private DestNode destNode;

    public SimpleNodeLog(String nodeName, DestNode destNode, String type) {
        this.nodeName = nodeName;
        this.destNode = destNode;
        this.type = type;
        // A new log begins in READY with empty metrics and error lists.
        nodeState = NodeLog.State.READY;
        metricsList = new ArrayList<>();
        errors = new ArrayList<>();
    }

    /**
     * Only the lists are new in the copy; the ErrorEvent objects and the DestNode are shared with
     * the source log.
     */
    public SimpleNodeLog(SimpleNodeLog log) {
        nodeName = log.nodeName;
        destNode = log.destNode;
        nodeState = log.nodeState;
        metricsList = new ArrayList<>();
        for (Metrics metrics : log.metricsList) {
            // Because a copy holds ImmutableMetrics, copy.equals(original) is false when the
            // original holds another Metrics class, since ImmutableMetrics.equals demands the same
            // class.
            metricsList.add(new ImmutableMetrics(metrics));
        }
        this.type = log.type;
        this.errors = new ArrayList<>(log.errors);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SimpleNodeLog{" +
                "nodeName='" + nodeName + '\'' +
                ", errors=" + errors +
                ", type='" + type + '\'' +
                ", nodeState=" + nodeState +
                ", metricsList=" + metricsList +
                ", destNode=" + destNode +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleNodeLog that = (SimpleNodeLog) o;
        return Objects.equals(nodeName, that.nodeName) &&
                Objects.equals(errors, that.errors) &&
                Objects.equals(type, that.type) &&
                Objects.equals(nodeState, that.nodeState) &&
                Objects.equals(metricsList, that.metricsList) &&
                Objects.equals(destNode, that.destNode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeName, errors, type, nodeState, metricsList, destNode);
    }

    public void updateNodeState(NodeLog.State nodeState) {
        this.nodeState = nodeState;
    }

    public void addMetrics(Metrics metrics) {
        metricsList.add(metrics);
    }

    public String getNodeName() {
        return nodeName;
    }

    public void addNodeError(String errorMsg) {
        // Each error is stamped with the current wall-clock time in milliseconds.
        errors.add(new ErrorEvent(System.currentTimeMillis(), errorMsg));
    }

    public void clearNodeError() {
        errors.clear();
    }

    public void clearMetricsList() {
        metricsList.clear();
    }

    @Override
    public State getNodeState() {
        return nodeState;
    }

    @Override
    public List<Metrics> getMetricsList() {
        // This returns the live list, unlike getErrors, so callers can change this log's metrics
        // through it.
        return metricsList;
    }

    @Override
    public DestNode getDestNode() {
        return destNode;
    }

    @Override
    public List<ErrorEvent> getErrors() {
        // Each call returns a fresh copy, so changing it does not touch this log.
        return new ArrayList<>(errors);
    }
}
