/*
 * Answers over TCP which local node is bound to a given port. Nodes register port-name pairs, and
 * a listener thread decodes each incoming Request, looks up the port and replies with a DestNode
 * carrying this executor's UID, or with DestNode.UNKNOWN. Construction only builds the server and
 * the thread; start binds and launches the listener, and stop interrupts and joins it, then closes
 * the server. The static query method is the client side and targets another host's fixed name
 * port. The map is shared between the listener and register/unregister callers, guarded by locking
 * on the map itself.
 */
package com.cloud.dc.node;

import com.cloud.dc.exception.SerializationException;
import com.cloud.dc.network.Client;
import com.cloud.dc.network.ClientMsg;
import com.cloud.dc.network.Server;
import com.cloud.dc.network.nniotcp.NNioTcpClient;
import com.cloud.dc.network.nniotcp.NNioTcpServer;
import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.serialzation.DefaultSerializer;
import com.cloud.dc.serialzation.Serializer;
import com.cloud.util.LoggerExceptionHandler;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service provides the association of node port and node name by querying the {@link #portNodeMap}.
 */
public class ReverseNameService {
    private final static int NAME_SERVER_PORT = 50888;
    private final static String NAME_SERVER_IP = "0.0.0.0";
    private final static Logger LOGGER = LoggerFactory.getLogger(ReverseNameService.class);

    private Thread nameRequestListener;
    private Server reverseNameServer;
    private String bindIP;
    private String executorUID;

    /**
     * The map is bidirectional so unregister can remove an entry by node name; each port maps to
     * one name and each name to one port.
     */
    private final BiMap<Integer, String> portNodeMap;

    public ReverseNameService(String executorUID) {
        this.executorUID = executorUID;
        bindIP = NAME_SERVER_IP;
        portNodeMap = HashBiMap.create();
        reverseNameServer = new NNioTcpServer();
        initNameRequestListener();
    }

    private void initNameRequestListener() {
        nameRequestListener = new Thread(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted clears the flag, so an interrupt ends the loop; the catch
                // below sets the flag again, so an interrupted receive also exits at the next
                // check.
                while (!Thread.interrupted()) {
                    try {
                        final ClientMsg msg = reverseNameServer.receive();
                        // Only a Request is read from the peer; any other class is refused.
                        Serializer<byte[]> serializer = new DefaultSerializer(Request.class.getName() + ";!*");
                        Object decoded = serializer.deserialize(msg.getBytes());
                        if (decoded instanceof Request) {
                            Request request = (Request) decoded;
                            int port = request.getPort();
                            String nodeName;
                            synchronized (portNodeMap) {
                                nodeName = portNodeMap.get(port);
                            }
                            DestNode destNode;
                            if (nodeName != null) {
                                destNode = new DestNode(executorUID, nodeName);
                            } else {
                                destNode = DestNode.UNKNOWN;
                            }
                            // The reply goes back on the channel the request arrived on, and an
                            // unregistered port still gets a reply, carrying the UNKNOWN marker.
                            msg.getReplyChannel().reply(serializer.serialize(destNode));
                        } else {
                            throw new SerializationException();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (SerializationException e) {
                        LOGGER.warn("Bad name request received, ignored. ");
                    }
                }
            }
        }, "ReverseNameService - name request listener");
        nameRequestListener.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
    }

    public void start() {
        LOGGER.info("Starting reverse name server... ");
        // Binding happens here rather than in the constructor, so the port is only taken once the
        // service is started.
        reverseNameServer.bind(bindIP, NAME_SERVER_PORT);
        LOGGER.info("Name server bound to " + bindIP + ":" + NAME_SERVER_PORT + ". ");
        nameRequestListener.start();
        LOGGER.info("Reverse name server started. ");
    }

    public void register(int port, String nodeName) {
        synchronized (portNodeMap) {
            // Registering a port again replaces its name, while a name already held by another
            // port makes the Guava BiMap put throw IllegalArgumentException.
            this.portNodeMap.put(port, nodeName);
        }
    }

    public void unregister(String nodeName) {
        synchronized (portNodeMap) {
            // Removing a name that is not registered does nothing.
            this.portNodeMap.inverse().remove(nodeName);
        }
    }

    public void stop() {
        LOGGER.info("Stopping reverse name server... ");
        nameRequestListener.interrupt();
        try {
            // Joining first means the listener has left its loop before the server is closed.
            nameRequestListener.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reverseNameServer.close();
        LOGGER.info("Reverse name server stopped. ");
    }

    public static DestNode query(String ipAddress, int port, long timeout) throws InterruptedException, IOException, SerializationException {
        Serializer<byte[]> serializer = new DefaultSerializer();
        Client client = new NNioTcpClient();
        try {
            // This always contacts the fixed name-server port on the target host; the port
            // argument is the node port to resolve and travels inside the Request.
            client.connectTo(ipAddress, NAME_SERVER_PORT, 0L);
            client.send(serializer.serialize(new Request(port)));
            byte[] receive = client.receive(timeout);
            if (receive != null) {
                return (DestNode) serializer.deserialize(receive);
            } else {
                // A null reply is mapped to UNKNOWN rather than raised as an error.
                return DestNode.UNKNOWN;
            }
        } finally {
            client.close();
        }
    }

    /**
     * The wire message carries only the port to look up, and its class name is the only one the
     * listener's deserializer admits.
     */
    private final static class Request implements Serializable {

        private final int port;

        public int getPort() {
            return port;
        }

        public Request(int port) {
            this.port = port;
        }
    }
}
