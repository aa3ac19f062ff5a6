/*
 * Write-back path that answers a received message with raw bytes.
 */
package com.cloud.dc.network;

public interface ReplyChannel {
    void reply(byte[] msg);
}
