package com.cloud.dc.message.command;

/**
 * A message to inform the corresponding Executor that
 * the specified node is to be deleted.
 */
public final class DeleteNode implements CommandMessage {
    private String nodeName;

    /**
     * The node name is stored as given; null is not rejected.
     */
    public DeleteNode(String nodeName) {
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
