package com.cloud.dc.executor;

import com.cloud.dc.config.ExecutorConfig;
import com.cloud.dc.config.PropertiesConfig;
import com.cloud.dc.exception.SerializationException;
import com.cloud.dc.message.command.CommandMessage;
import com.cloud.dc.message.command.CommandMessageHandler;
import com.cloud.dc.message.command.DeleteNode;
import com.cloud.dc.message.command.HeartbeatRequest;
import com.cloud.dc.message.command.StartNode;
import com.cloud.dc.message.command.StopNode;
import com.cloud.dc.message.command.UpdateNode;
import com.cloud.dc.message.report.ExecutorError;
import com.cloud.dc.message.report.Heartbeat;
import com.cloud.dc.message.report.LeaveSignal;
import com.cloud.dc.message.report.ReportMessage;
import com.cloud.dc.network.Client;
import com.cloud.dc.network.nniotcp.NNioTcpClient;
import com.cloud.dc.node.NodePool;
import com.cloud.dc.node.ReverseNameService;
import com.cloud.dc.node.factory.ReflectiveNodeFactory;
import com.cloud.dc.serialzation.DefaultSerializer;
import com.cloud.dc.serialzation.Serializer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node executor: runs the nodes that the master commands and reports them to it through
 * heartbeats. Usage: Executor path/to/dc.properties
 */
public class Executor implements CommandMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(Executor.class);

    private static final long HEARTBEAT_PERIOD = 5000L;

    private final String executorUID = UUID.randomUUID().toString();
    private final Serializer<byte[]> serializer = new DefaultSerializer();
    private final Set<String> runningNodes = new HashSet<>();
    private final ExecutorConfig config;
    private final NodePool nodePool;
    private final ReverseNameService nameService;
    private final Client client;

    public Executor(ExecutorConfig config) throws Exception {
        this.config = config;
        nodePool = new NodePool(new ReflectiveNodeFactory(config.getDataDir(), "com.cloud.dc.node"));
        nameService = new ReverseNameService(executorUID);
        client = new NNioTcpClient();
    }

    public static void main(String[] args) throws Exception {
        final Executor executor = new Executor(new PropertiesConfig(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdown, "Executor - shutdown"));
        executor.run();
    }

    /**
     * Connects to the master, then handles its commands until interrupted; a Heartbeat goes out at
     * once and whenever no command came within three heartbeat periods.
     */
    public void run() throws IOException, InterruptedException {
        LOGGER.info("Executor " + executorUID + " starting. ");
        nameService.start();
        client.connectTo(config.getMasterIP(), config.getMasterPort(), Long.MAX_VALUE);
        sendHeartbeat();
        while (true) {
            byte[] bytes = client.receive(3 * HEARTBEAT_PERIOD);
            synchronized (this) {
                if (bytes == null) {
                    sendHeartbeat();
                } else {
                    execute(() -> ((CommandMessage) serializer.deserialize(bytes)).accept(this));
                }
            }
        }
    }

    /**
     * Stops every node, tells the master that this executor leaves and closes the connections.
     */
    public synchronized void shutdown() {
        LOGGER.info("Executor " + executorUID + " shutting down. ");
        nodePool.stopAll();
        try {
            send(new LeaveSignal(executorUID));
        } catch (IOException e) {
            LOGGER.warn("Failed to send the leave signal: ", e);
        }
        nameService.stop();
        client.close();
    }

    @Override
    public void handle(UpdateNode msg) {
        execute(() -> {
            String nodeName = msg.getNodeName();
            boolean wasRunning = runningNodes.remove(nodeName);
            if (nodePool.getNodes().contains(nodeName)) {
                nodePool.stop(nodeName);
                nodePool.delete(nodeName);
                nameService.unregister(nodeName);
            }
            nameService.register(nodePool.createNode(nodeName, msg.getConfig()), nodeName);
            if (wasRunning) {
                nodePool.start(nodeName);
                runningNodes.add(nodeName);
            }
        });
    }

    @Override
    public void handle(StartNode msg) {
        execute(() -> {
            nodePool.start(msg.getNodeName());
            runningNodes.add(msg.getNodeName());
        });
    }

    @Override
    public void handle(StopNode msg) {
        execute(() -> {
            nodePool.stop(msg.getNodeName());
            runningNodes.remove(msg.getNodeName());
        });
    }

    @Override
    public void handle(HeartbeatRequest msg) {
        sendHeartbeat();
    }

    @Override
    public void handle(DeleteNode msg) {
        execute(() -> {
            nodePool.delete(msg.getNodeName());
            nameService.unregister(msg.getNodeName());
        });
    }

    private void sendHeartbeat() {
        try {
            send(new Heartbeat(executorUID, nodePool.getNodeLogMap()));
        } catch (IOException e) {
            LOGGER.warn("Failed to send a heartbeat: ", e);
        }
    }

    private void send(ReportMessage msg) throws IOException {
        try {
            client.send(serializer.serialize(msg));
        } catch (SerializationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs a command; one that throws is reported to the master as an ExecutorError.
     */
    private void execute(Command command) {
        try {
            command.run();
        } catch (Exception e) {
            LOGGER.warn("Command failed: ", e);
            try {
                send(new ExecutorError(executorUID, e));
            } catch (IOException ex) {
                LOGGER.warn("Failed to report the error: ", ex);
            }
        }
    }

    private interface Command {
        void run() throws Exception;
    }
}
