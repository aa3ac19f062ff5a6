/*
 * Serializable, immutable address of a node, made of an executor UID and a node name and compared
 * by value.
 */
package com.cloud.dc.node.log;

import java.io.Serializable;
import java.util.Objects;

public final class DestNode implements Serializable {
    /**
     * Both fields are null. A deserialized UNKNOWN is a new object, so compare it with equals,
     * which matches by value, not with ==.
     */
    public static final DestNode UNKNOWN = new DestNode(null, null);

    private final String executorUID;
    private final String nodeName;

    public String getNodeName() {
        return nodeName;
    }

    public String getExecutorUID() {
        return executorUID;
    }


    public DestNode(String executorUID, String nodeName) {
        this.executorUID = executorUID;
        this.nodeName = nodeName;
    }

    @Override
    public String toString() {
        return "DestNode{" +
                "executorUID='" + executorUID + '\'' +
                ", nodeName='" + nodeName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DestNode destNode = (DestNode) o;
        // Objects.equals lets null fields match, which the UNKNOWN marker relies on.
        return Objects.equals(executorUID, destNode.executorUID) &&
                Objects.equals(nodeName, destNode.nodeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(executorUID, nodeName);
    }
}
