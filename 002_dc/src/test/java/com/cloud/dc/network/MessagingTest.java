/*
 * Checks the TCP layer and the serializer. A client's message reaches the server along with the
 * sender's address and a reply channel, the reply reaches the client, and bytes that are not a
 * serialized object are refused.
 */
package com.cloud.dc.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cloud.dc.exception.SerializationException;
import com.cloud.dc.message.command.StartNode;
import com.cloud.dc.message.command.StopNode;
import com.cloud.dc.network.nniotcp.NNioTcpClient;
import com.cloud.dc.network.nniotcp.NNioTcpServer;
import com.cloud.dc.serialzation.DefaultSerializer;
import com.cloud.dc.serialzation.Serializer;

import java.net.ServerSocket;

import org.junit.Test;

public class MessagingTest {
    private final Serializer<byte[]> serializer = new DefaultSerializer();

    @Test(timeout = 30000)
    public void serverAnswersThroughTheReplyChannel() throws Exception {
        int port;
        // Binding port 0 and then closing the socket picks a free port for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Server server = new NNioTcpServer();
        server.bind("127.0.0.1", port);
        Client client = new NNioTcpClient();
        try {
            client.connectTo("127.0.0.1", port, 5000L);
            client.send(serializer.serialize(new StartNode("n1")));

            ClientMsg msg = server.receive();
            assertEquals("n1", ((StartNode) serializer.deserialize(msg.getBytes())).getNodeName());
            assertEquals("127.0.0.1", msg.getIPAddress());
            // The reply goes back over the connection the message arrived on.
            msg.getReplyChannel().reply(serializer.serialize(new StopNode("n2")));

            assertEquals("n2", ((StopNode) serializer.deserialize(client.receive(5000L))).getNodeName());
            // Only one reply was sent, so a short receive returns null.
            assertNull(client.receive(200L));
        } finally {
            client.close();
            server.close();
        }
    }

    @Test(expected = SerializationException.class)
    public void serializerRefusesBytesThatAreNoObject() throws Exception {
        // Three bytes are not a serialized object, so deserialize throws SerializationException.
        serializer.deserialize(new byte[] {1, 2, 3});
    }
}
