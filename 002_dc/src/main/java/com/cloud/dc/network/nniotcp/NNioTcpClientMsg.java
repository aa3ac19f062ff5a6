/*
 * Server-side wrapper around one received frame. It keeps the bytes and the Netty context, and
 * reads the sender's IP from the context on demand.
 */
package com.cloud.dc.network.nniotcp;

import com.cloud.dc.network.ClientMsg;
import com.cloud.dc.network.ReplyChannel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;

public class NNioTcpClientMsg implements ClientMsg {
    private ChannelHandlerContext ctx;
    private ReplyChannel rc;
    private byte[] msg;

    public NNioTcpClientMsg(ChannelHandlerContext ctx, byte[] msg) {
        this.ctx = ctx;
        this.msg = msg;
        // The reply channel writes through the same context, so replies go back on the connection
        // the frame arrived on.
        this.rc = new NNioTcpReplyChannel(ctx);
    }

    @Override
    public String getIPAddress() {
        // Read from the channel's remote address on each call; the cast expects a socket channel,
        // as the server's child channels are.
        return ((SocketChannel) ctx.channel()).remoteAddress().getAddress().getHostAddress();
    }

    @Override
    public ReplyChannel getReplyChannel() {
        return rc;
    }

    @Override
    public byte[] getBytes() {
        return msg;
    }
}
