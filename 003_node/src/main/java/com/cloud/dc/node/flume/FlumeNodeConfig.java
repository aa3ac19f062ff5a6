/*
 * Holds what one Flume node needs: its name, the child heap size in megabytes, the agent
 * properties, the destination address and the bound port. The constructor is package-private, so
 * only code in this package creates instances. The class is Serializable, and the fields are
 * final.
 */
package com.cloud.dc.node.flume;

import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;

public final class FlumeNodeConfig implements Serializable {

    private final String nodeName;

    private final int heapSize;

    /**
     * The getter returns this same mutable object, so changes made by a caller show up here and in
     * equals and hashCode.
     */
    private final Properties nodeConfProperties;

    private final String destIP;

    private final int destPort;

    private final int boundPort;

    FlumeNodeConfig(String nodeName, int heapSize, String destIP, int destPort, int boundPort, Properties nodeConfProperties) {
        this.nodeName = nodeName;
        this.heapSize = heapSize;
        this.destIP = destIP;
        this.destPort = destPort;
        this.boundPort = boundPort;
        this.nodeConfProperties = nodeConfProperties;
    }

    public int getDestPort() {
        return destPort;
    }

    public int getBoundPort() {
        return boundPort;
    }

    public String getDestIP() {
        return destIP;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getHeapSize() {
        return heapSize;
    }

    public Properties getNodeConfProperties() {
        return nodeConfProperties;
    }

    @Override
    public String toString() {
        return "FlumeNodeConfig{" +
            "nodeName='" + nodeName + '\'' +
            ", heapSize=" + heapSize +
            ", nodeConfProperties=" + nodeConfProperties +
            ", destIP='" + destIP + '\'' +
            ", destPort='" + destPort + '\'' +
            '}';
    }

    /**
     * boundPort takes no part in equals or hashCode, so two configs that differ only in it are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlumeNodeConfig that = (FlumeNodeConfig) o;
        return Objects.equals(heapSize, that.heapSize) && Objects.equals(nodeName, that.nodeName) && Objects.equals(nodeConfProperties, that.nodeConfProperties) && Objects
            .equals(destIP, that.destIP) && Objects.equals(destPort, that.destPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeName, heapSize, nodeConfProperties, destIP, destPort);
    }
}
