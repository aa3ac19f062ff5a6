package com.cloud.dc.message.command;

/**
 * A message to inform the corresponding Executor that
 * the specified node should be stopped.
 */
public final class StopNode implements CommandMessage {
    private String nodeName;

    /**
     * The name is stored unchecked; a null reaches the handler as is.
     */
    public StopNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Override
    public void accept(CommandMessageHandler handler) {
        handler.handle(this);
    }
}
