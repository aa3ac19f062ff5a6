/*
 * Netty TCP client that exchanges whole byte-array frames, each carrying a four-byte length
 * prefix. connectTo stores the target, marks the client open, and retries the connection until it
 * succeeds or the timeout passes. Incoming frames are copied into a bounded queue, and receive
 * polls that queue. When the channel goes inactive, a task runs one second later that shuts down
 * the old event loop group and reconnects with no time limit. close clears the open flag first, so
 * a retry loop that is still running stops, and then waits for the group to shut down.
 */
package com.cloud.dc.network.nniotcp;

import com.cloud.dc.network.Client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.concurrent.Future;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNioTcpClient implements Client {
    private static final Logger LOGGER = LoggerFactory.getLogger(NNioTcpClient.class);

    private String ipAddress;
    private int port;

    /**
     * Replaced by init on every connect, including each automatic reconnect; doClose shuts down
     * whichever group is current at the time.
     */
    private EventLoopGroup workerGroup = null;
    private Bootstrap bootstrap;

    /**
     * Set by connectTo and cleared by close. send refuses to write while it is false, and the
     * retry loop in open gives up once it sees false.
     */
    private boolean open;

    /**
     * Null until the first successful connect. During a reconnect it still refers to the previous
     * channel.
     */
    private Channel channel;

    /**
     * Holds up to 1000 received frames. When it is full, the Netty handler blocks in put until
     * receive takes one.
     */
    private BlockingQueue<byte[]> msgQ;


    /**
     * Starts closed, with no bootstrap, group or channel; connectTo creates them.
     */
    public NNioTcpClient() throws IOException {
        this.channel = null;
        this.bootstrap = null;
        markClosed();
        msgQ = new ArrayBlockingQueue<>(1000);
    }

    /**
     * Builds a fresh bootstrap and event loop group, then starts the retry loop with the current
     * time as the start of the timeout window.
     */
    private void connect(long timeout) throws IOException, InterruptedException {
        init();
        open(System.currentTimeMillis(), timeout);
    }

    private void open(long invokingTime, long timeout) throws IOException, InterruptedException {
        // keep retrying once a second until it connects, the timeout elapses or the client is closed
        while (true) {
            try {
                // sync waits for the attempt to finish and rethrows its failure, which the generic
                // catch below handles.
                ChannelFuture future = bootstrap.connect(ipAddress, port).sync();
                this.channel = future.channel();
                return;
            } catch (InterruptedException e) {
                // Interruption goes straight to the caller and is never retried.
                throw e;
            } catch (Exception e) {
                // The elapsed time is checked before the open flag. With timeout 3000 and attempts
                // that fail at once, failures at about 0, 1000 and 2000 ms sleep and retry, and
                // one at 3000 ms or later throws. With Long.MAX_VALUE, as the reconnect task
                // passes, this never trips.
                if (System.currentTimeMillis() - invokingTime >= timeout) {
                    LOGGER.warn("Failed to open client: ", e);
                    throw new IOException(e);
                }

                // Returning here leaves channel unchanged, and the caller gets no exception even
                // though no connection was made.
                if (!open) {
                    return;
                }
                Thread.sleep(1000);
                LOGGER.info("Reconnect to server: " + ipAddress + ":" + port + ". ");
            }
        }
    }

    private void init() {
        this.bootstrap = new Bootstrap();
        // Each init creates a new group, which is why the reconnect task calls doClose before
        // connect.
        this.workerGroup = new NioEventLoopGroup();
        this.bootstrap.group(workerGroup).channel(NioSocketChannel.class);
        this.bootstrap.handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                // Reads a four-byte length at offset 0 and strips those four bytes, so the handler
                // sees only the payload; frames may be up to Integer.MAX_VALUE bytes.
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                // Adds a four-byte length in front of every outgoing write, matching the decoder
                // on the other side.
                ch.pipeline().addLast(new LengthFieldPrepender(4));
                // Placed last, so it receives only complete, de-framed payloads.
                ch.pipeline().addLast(new Handler());
            }
        });
    }

    /**
     * Checks only the flag, not whether the channel is active.
     */
    private void ensureOpen() {
        if (!open) {
            throw new IllegalStateException("Have no writable channel yet. ");
        }
    }

    @Override
    public void connectTo(String ipAddress, int port, long milliseconds) throws IOException, InterruptedException {
        this.ipAddress = ipAddress;
        this.port = port;
        markOpen();
        connect(milliseconds);
    }

    private void markOpen() {
        open = true;
    }

    @Override
    public void send(byte[] msg) {
        ensureOpen();
        channel.writeAndFlush(Unpooled.wrappedBuffer(msg));
    }

    @Override
    public byte[] receive(long timeout) throws InterruptedException {
        return msgQ.poll(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        markClosed();
        try {
            doClose().sync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void markClosed() {
        open = false;
    }

    /**
     * Starts the group's graceful shutdown before closing the channel and returns the shutdown
     * future. close waits on it; the reconnect task ignores it.
     */
    private Future<?> doClose() {
        Future<?> future = workerGroup.shutdownGracefully();
        if (channel != null) {
            channel.disconnect();
            channel.close();
        }
        return future;
    }

    /**
     * Raw SimpleChannelInboundHandler, so each message arrives as an Object and is released after
     * channelRead0 returns. For that reason the bytes are copied out, and the cast relies on the
     * frame decoder ahead of it.
     */
    private class Handler extends SimpleChannelInboundHandler {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf in = (ByteBuf) msg;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                while (in.isReadable()) {
                    bos.write(in.readByte());
                }
                // put blocks the event loop thread while the queue already holds 1000 frames.
                msgQ.put(bos.toByteArray());
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // After one second, shuts down the current group and channel, then reconnects with no
            // time limit. An IOException is only logged, and an interrupt is recorded on the
            // thread.
            workerGroup.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        doClose();
                        connect(Long.MAX_VALUE);
                    } catch (IOException e){
                        LOGGER.warn("Failed to reconnect: ", e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }, 1000, TimeUnit.MILLISECONDS);
            super.channelInactive(ctx);
        }
    }
}
