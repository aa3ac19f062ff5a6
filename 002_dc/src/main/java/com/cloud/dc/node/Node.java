package com.cloud.dc.node;

import com.cloud.dc.exception.NodeUntouchableException;
import com.cloud.dc.node.log.NodeLog;

import java.io.File;

/**
 * All nodes should be able to be initialized, started and stopped.
 */
public interface Node {

    /**
     * initialize the node.
     */
    void init(String nodeName, String nodeType, String config, File dataDir) throws Exception;

    /**
     * Start the node.<br> If the node is already started, it should take no effect.
     */
    void start();

    /**
     * Stop the node.
     */
    void stop();

    /**
     * Callers must handle NodeUntouchableException.
     */
    void cleanup() throws NodeUntouchableException;

    /**
     * If this node is running(started).
     */
    boolean isRunning();

    NodeLog getNodeLog();

    int getBoundPort();
}
