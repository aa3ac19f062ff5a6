package com.cloud.dc.node.factory;

import com.cloud.dc.node.Node;

/**
 * An interface defines factory methods of creating node.
 */
public interface NodeFactory {
    /**
     * Creates a node called nodeName from config. Any failure surfaces as an exception.
     */
    Node create(String nodeName, String config) throws Exception;
}
