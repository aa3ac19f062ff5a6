/*
 * Visitor with one handle overload for each command type; each command's accept selects the
 * overload.
 */
package com.cloud.dc.message.command;

public interface CommandMessageHandler {
    void handle(UpdateNode msg);

    void handle(StartNode msg);

    void handle(StopNode msg);

    void handle(HeartbeatRequest msg);

    void handle(DeleteNode msg);
}
