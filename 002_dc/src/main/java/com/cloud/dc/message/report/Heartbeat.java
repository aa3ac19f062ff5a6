/*
 * Report message carrying a map from string keys to NodeLog, stamped with System.currentTimeMillis
 * at construction. It also carries the base fields: executor UID, inner IP and OS name.
 */
package com.cloud.dc.message.report;

import com.cloud.dc.node.log.NodeLog;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public final class Heartbeat extends AbstractReportMessage {
    private final long heartbeatTimestamp;
    private final Map<String, NodeLog> nodeLogMap;

    public Heartbeat(String executorUID, Map<String, NodeLog> nodeLogMap) throws IOException {
        super(executorUID);
        // The map reference is stored as given. Changes the caller makes to it later show up in
        // this message, in equals and in hashCode.
        this.nodeLogMap = nodeLogMap;
        this.heartbeatTimestamp = System.currentTimeMillis();
    }

    public long getHeartbeatTimestamp() {
        return heartbeatTimestamp;
    }

    public Map<String, NodeLog> getNodeLogMap() {
        return nodeLogMap;
    }

    @Override
    public void accept(ReportMessageHandler handler) {
        handler.handle(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Heartbeat heartbeat = (Heartbeat) o;
        // Only the timestamp and the map take part in equality. The executor UID, IPs and OS name
        // from the base class are ignored, so heartbeats from two executors with the same time and
        // map compare equal.
        return Objects.equals(heartbeatTimestamp, heartbeat.heartbeatTimestamp) &&
                Objects.equals(nodeLogMap, heartbeat.nodeLogMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(heartbeatTimestamp, nodeLogMap);
    }

    @Override
    public String toString() {
        return "Heartbeat{" +
                "heartbeatTimestamp=" + heartbeatTimestamp +
                ", nodeLogMap=" + nodeLogMap +
                '}';
    }
}
