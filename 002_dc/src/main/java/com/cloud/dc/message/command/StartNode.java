package com.cloud.dc.message.command;

/**
 * A message to inform the corresponding Executor that
 * the specified node should be launched.
 */
public final class StartNode implements CommandMessage {
    private String nodeName;

    public StartNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * The static type of this selects handle(StartNode), so this override cannot move into a
     * shared superclass.
     */
    @Override
    public void accept(CommandMessageHandler handler) {
        handler.handle(this);
    }
}
