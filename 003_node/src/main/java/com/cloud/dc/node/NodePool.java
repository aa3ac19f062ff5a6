package com.cloud.dc.node;

import com.cloud.dc.exception.NodeConfigException;
import com.cloud.dc.exception.NodeNotFoundException;
import com.cloud.dc.exception.NodeUntouchableException;
import com.cloud.dc.node.factory.NodeFactory;
import com.cloud.dc.node.log.NodeLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of nodes. Node creation, running and deletion should be via this class.
 */
public class NodePool {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodePool.class);

    private final Map<String, Node> nodeMap = new HashMap<>();
    private NodeFactory factory;

    public NodePool(NodeFactory factory) {
        this.factory = factory;
    }

    public Set<String> getNodes() {
        // Returns a copy, so callers cannot change the pool through it.
        return new HashSet<>(nodeMap.keySet());
    }

    /**
     * Create a node.
     * @param nodeName must be unique and non-empty and matches [\w\-]+.
     * @param config node configuration content.
     * @return bound port of the node.
     * @throws Exception node config and create exceptions.
     */
    public int createNode(String nodeName, String config) throws Exception {
        checkName(nodeName);
        try {
            Node node = factory.create(nodeName, config);
            // The node is registered only after the factory succeeds, so a failed create leaves no
            // entry behind.
            nodeMap.put(nodeName, node);
            return node.getBoundPort();
        } catch (Exception e) {
            try {
                // If the factory threw, the name was never put in the map, so this delete fails
                // with NodeNotFoundException and is only logged; the rethrow below still reports
                // the original failure.
                delete(nodeName);
            } catch (Exception ignored) {
                // Ignored exceptions inside exception processing.
                LOGGER.warn("Ignored exception when deleting node: ", ignored);
            }
            throw e;
        }
    }

    /**
     * Start specified node.
     * @param nodeName should be existing node.
     * @throws NodeNotFoundException if node not found.
     */
    public void start(String nodeName) throws NodeNotFoundException {
        ensureExistence(nodeName);
        nodeMap.get(nodeName).start();
    }

    /**
     * Stop specified node.
     * @param nodeName should be existing node.
     * @throws NodeNotFoundException if node not found.
     */
    public void stop(String nodeName) throws NodeNotFoundException {
        ensureExistence(nodeName);
        nodeMap.get(nodeName).stop();
    }

    /**
     * Delete specified node. The node should be stopped before deletion.
     * @param nodeName should be existing node.
     * @throws NodeUntouchableException if trying to delete a running node.
     * @throws NodeNotFoundException if node not found.
     */
    public void delete(String nodeName) throws NodeUntouchableException, NodeNotFoundException {
        ensureExistence(nodeName);
        Node node = nodeMap.get(nodeName);
        // A running node is refused, so deleteAll throws unless stopAll has run first.
        if (node.isRunning()) {
            throw new NodeUntouchableException();
        }
        // The node is cleaned up before it leaves the map; if cleanup throws, the node stays
        // registered and can be deleted again.
        node.cleanup();
        nodeMap.remove(nodeName);
    }

    public void startAll() {
        // Iterates over a copy of the names, so delete can remove entries from the map during the
        // loop without a ConcurrentModificationException.
        for (String nodeName : getNodes()) {
            try {
                start(nodeName);
            } catch (Exception e) {
                // The first failing node aborts the loop, so later nodes are left untouched.
                throw new Error("Fatal error found, please note developers. ", e);
            }
        }
    }

    public void stopAll() {
        for (String nodeName : getNodes()) {
            try {
                stop(nodeName);
            } catch (Exception e) {
                throw new Error("Fatal error found, please note developers. ", e);
            }
        }
    }

    public void deleteAll() throws NodeUntouchableException {
        for (String nodeName : getNodes()) {
            try {
                delete(nodeName);
            } catch (Exception e) {
                throw new Error("Fatal error found, please note developers. ", e);
            }
        }
    }

    /**
     * The map is built again on each call, and the first getNodeLog failure ends it with
     * IOException.
     */
    public Map<String, NodeLog> getNodeLogMap() throws IOException {
        Map<String, NodeLog> nodeLogMap = new HashMap<>();
        for (Map.Entry<String, Node> entry : nodeMap.entrySet()) {
            nodeLogMap.put(entry.getKey(), entry.getValue().getNodeLog());
        }
        return nodeLogMap;
    }

    private void checkName(String nodeName) throws NodeConfigException {
        // 1. The name should only include character words and hyphen.
        // 2. The name should not be duplicated.
        if (!nodeName.matches("[\\w\\-]+") || nodeMap.containsKey(nodeName)) {
            throw new NodeConfigException();
        }
    }

    private void ensureExistence(String nodeName) throws NodeNotFoundException {
        if (!nodeMap.containsKey(nodeName)) {
            throw new NodeNotFoundException();
        }
    }
}
