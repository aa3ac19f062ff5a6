package com.cloud.dc.network;

import java.io.IOException;

/**
 * Call connectTo before send; receive may return null, so callers must check its result.
 */
public interface Client {
    void connectTo(String ipAddress, int port, long timeout) throws IOException, InterruptedException;

    void send(byte[] msg);

    /**
     * @param timeout in millisecond
     * @return null if failed to fetch a bunch of bytes
     * @throws InterruptedException
     */
    byte[] receive(long timeout) throws InterruptedException;

    void close();
}
