/*
 * Base node lifecycle. init stores the node's name, type, config and data directory once, then
 * calls the subclass hook initNode. start and stop wrap startNode and stopNode and keep a started
 * flag that isRunning reports. Subclasses read the stored values through the protected getters,
 * which return null until init has run.
 */
package com.cloud.dc.node;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNode implements Node {
    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractNode.class);

    private boolean started = false;
    private boolean initialized = false;

    private String nodeName;
    private String nodeType;
    private File dataDir;
    private String config;

    @Override
    public void init(String nodeName, String nodeType, String config, File dataDir) throws Exception {
        // If initNode throws, initialized stays false, so init can be called again, but the fields
        // have already been overwritten by then.
        if (!initialized) {
            this.nodeName = nodeName;
            this.nodeType = nodeType;
            this.dataDir = dataDir;
            this.config = config;
            initNode();
            initialized = true;
        } else {
            throw new UnsupportedOperationException("Node already initialized. ");
        }
    }

    protected abstract void initNode() throws Exception;

    @Override
    public void start() {
        if (isRunning()) {
            LOGGER.warn("Node " + nodeName + " is already started");
            return;
        }
        try {
            startNode();
        } catch (IOException e) {
            LOGGER.error("Failed to start node.", e);
            return;
        }
        // The flag is set only after startNode returns; an IOException is logged rather than
        // thrown and leaves the node not running.
        started = true;
    }

    @Override
    public void stop() {
        // stopNode runs even when the node was never started, and started is cleared afterwards
        // whether stopNode succeeded, failed or was interrupted.
        try {
            stopNode();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            LOGGER.error("Failed to stop node.", e);

        }
        started = false;
    }

    protected abstract void stopNode() throws InterruptedException, IOException;

    protected abstract void startNode() throws IOException;

    @Override
    public boolean isRunning() {
        return started;
    }

    protected String getConfig() {
        return config;
    }

    protected String getNodeName() {
        return nodeName;
    }

    protected File getDataDir() {
        return dataDir;
    }

    protected String getNodeType() {
        return nodeType;
    }
}
