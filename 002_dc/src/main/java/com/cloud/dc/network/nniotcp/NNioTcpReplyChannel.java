/*
 * Replies on the connection behind a Netty context; the bytes are wrapped without copying.
 */
package com.cloud.dc.network.nniotcp;

import com.cloud.dc.network.ReplyChannel;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

public class NNioTcpReplyChannel implements ReplyChannel {
    private ChannelHandlerContext ctx;

    public NNioTcpReplyChannel(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void reply(byte[] msg) {
        // From the server handler's context, the write passes through the length prepender added
        // before it, so the peer gets one framed message.
        ctx.writeAndFlush(Unpooled.wrappedBuffer(msg));
    }
}
