/*
 * Serializable command; accept hands the message to the handler overload that matches its type.
 */
package com.cloud.dc.message.command;

import java.io.Serializable;

public interface CommandMessage extends Serializable {
    void accept(CommandMessageHandler handler);
}
