/*
 * One received message: the sender's IP, the raw bytes, and a channel for replying.
 */
package com.cloud.dc.network;

public interface ClientMsg {
    String getIPAddress();

    ReplyChannel getReplyChannel();

    byte[] getBytes();
}
