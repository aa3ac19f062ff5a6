/*
 * Binds to an address, hands out incoming client messages, and shuts down.
 */
package com.cloud.dc.network;

public interface Server {
    void bind(String ipAddress, int port);

    ClientMsg receive() throws InterruptedException;

    void close();
}
