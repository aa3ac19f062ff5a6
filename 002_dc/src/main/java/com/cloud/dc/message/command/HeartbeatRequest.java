/*
 * Command with no fields; accept routes it to the HeartbeatRequest overload of the handler.
 */
package com.cloud.dc.message.command;

public final class HeartbeatRequest implements CommandMessage {
    @Override
    public void accept(CommandMessageHandler handler) {
        handler.handle(this);
    }
}
