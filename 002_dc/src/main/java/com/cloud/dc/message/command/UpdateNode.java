package com.cloud.dc.message.command;

/**
 * A message to inform the corresponding Executor that
 * the specified node should be updated with the specified config.
 */
public final class UpdateNode implements CommandMessage {
    private String nodeName;
    private String config;

    /**
     * Config is an opaque string here; nothing in this class parses or validates it.
     */
    public UpdateNode(String nodeName, String config) {
        this.nodeName = nodeName;
        this.config = config;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getConfig() {
        return config;
    }

    @Override
    public void accept(CommandMessageHandler handler) {
        handler.handle(this);
    }
}
