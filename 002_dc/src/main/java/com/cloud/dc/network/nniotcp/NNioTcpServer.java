/*
 * Netty TCP server that splits each connection's stream into length-prefixed frames and passes
 * each frame, with its context, to callers through a bounded queue. bind starts the boss and
 * worker event loop groups and waits for the listening socket. receive blocks until a frame from
 * any connection is available, and close starts shutting both groups down. Replies travel back on
 * the same connection through each message's reply channel.
 */
package com.cloud.dc.network.nniotcp;

import com.cloud.dc.network.ClientMsg;
import com.cloud.dc.network.Server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NNioTcpServer implements Server {
    private EventLoopGroup bossGroup = null;
    private EventLoopGroup workerGroup = null;

    /**
     * Shared by all connections. At 1000 waiting messages, put in the handler blocks the worker
     * thread serving that connection until receive takes one.
     */
    private BlockingQueue<ClientMsg> msgQ = new ArrayBlockingQueue<>(1000);

    @Override
    public void bind(String ipAddress, int port) {
        ServerBootstrap bootstrap = new ServerBootstrap();
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        bootstrap.group(bossGroup, workerGroup);
        bootstrap.channel(NioServerSocketChannel.class);
        bootstrap.childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                // Strips a four-byte length prefix from input, and the prepender adds one to
                // output, the same layout the client uses.
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                ch.pipeline().addLast(new LengthFieldPrepender(4));
                ch.pipeline().addLast(new Handler());
            }
        });
        try {
            // Waits for the bind to finish and rethrows a failed bind. On interrupt, the flag is
            // restored and bind returns without knowing whether the port is bound.
            bootstrap.bind(ipAddress, port).sync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public ClientMsg receive() throws InterruptedException {
        return msgQ.take();
    }

    @Override
    public void close() {
        // The null checks let close run before bind. Shutdown is started but not awaited.
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
    }

    /**
     * Copies each frame's bytes and queues them with the context. The raw handler type releases
     * the ByteBuf after channelRead0 returns, which is why the bytes are copied out first.
     */
    private class Handler extends SimpleChannelInboundHandler {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf in = (ByteBuf) msg;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                while (in.isReadable()) {
                    bos.write(in.readByte());
                }
                bos.close();
                msgQ.put(new NNioTcpClientMsg(ctx, bos.toByteArray()));
            }
        }
    }
}
