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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node executor: runs the nodes that the master commands and reports them to it through
 * heartbeats. Usage: Executor path/to/dc.properties
 */
public class Executor implements CommandMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(Executor.class);

    private static final long HEARTBEAT_PERIOD = 5000L;

    /**
     * A new UID on every start, so a restarted executor shows to the master as a new one.
     */
    private final String executorUID = UUID.randomUUID().toString();
    private final Serializer<byte[]> serializer = new DefaultSerializer();
    /**
     * Only nodes started through this executor; UpdateNode restarts just these.
     */
    private final Set<String> runningNodes = new HashSet<>();
    private final ExecutorConfig config;
    private final NodePool nodePool;
    private final ReverseNameService nameService;
    private final Client client;
    /* Fair, so a command waits for the heartbeat being built and never for the ones after it. */
    private final ReentrantLock nodePoolLock = new ReentrantLock(true);
    /* Builds one heartbeat at a time; one request may wait for it, later ones are dropped. */
    private final ThreadPoolExecutor heartbeats = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), r -> new Thread(r, "Executor - heartbeat"), new ThreadPoolExecutor.DiscardPolicy());

    public Executor(ExecutorConfig config) throws Exception {
        this.config = config;
        nodePool = new NodePool(new ReflectiveNodeFactory(config.getDataDir(), "com.cloud.dc.node"));
        nameService = new ReverseNameService(executorUID);
        client = new NNioTcpClient();
    }

    public static void main(String[] args) throws Exception {
        final Executor executor = new Executor(new PropertiesConfig(args[0]));
        // The hook sends the leave signal when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdown, "Executor - shutdown"));
        executor.run();
    }

    /**
     * Connects to the master, then handles its commands until interrupted; a Heartbeat is requested
     * at once and whenever no command came within three heartbeat periods.
     */
    public void run() throws IOException, InterruptedException {
        LOGGER.info("Executor " + executorUID + " starting. ");
        nameService.start();
        // Long.MAX_VALUE waits for the master without limit.
        client.connectTo(config.getMasterIP(), config.getMasterPort(), Long.MAX_VALUE);
        // The first heartbeat is the report that makes the master know this executor.
        requestHeartbeat();
        while (true) {
            // receive gives null after 15000 ms with no command.
            byte[] bytes = client.receive(3 * HEARTBEAT_PERIOD);
            if (bytes == null) {
                requestHeartbeat();
            } else {
                // Bad bytes or a non-command object end up as an ExecutorError through execute.
                execute(() -> ((CommandMessage) serializer.deserialize(bytes)).accept(this));
            }
        }
    }

    /**
     * Stops every node, tells the master that this executor leaves and closes the connections.
     */
    public void shutdown() {
        LOGGER.info("Executor " + executorUID + " shutting down. ");
        // Drops a waiting request and interrupts a heartbeat being built.
        heartbeats.shutdownNow();
        try {
            // No heartbeat may follow the leave signal.
            heartbeats.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Held so no command changes the pool while nodes stop and the leave signal goes out.
        nodePoolLock.lock();
        try {
            nodePool.stopAll();
            send(new LeaveSignal(executorUID));
        } catch (IOException e) {
            LOGGER.warn("Failed to send the leave signal: ", e);
        } finally {
            nodePoolLock.unlock();
        }
        nameService.stop();
        client.close();
    }

    @Override
    public void handle(UpdateNode msg) {
        executeOnNodePool(() -> {
            String nodeName = msg.getNodeName();
            // Removed first and remembered, so the node runs again only if it ran before.
            boolean wasRunning = runningNodes.remove(nodeName);
            // An existing node is stopped, deleted and unregistered before it is created anew
            // under the same name.
            if (nodePool.getNodes().contains(nodeName)) {
                nodePool.stop(nodeName);
                nodePool.delete(nodeName);
                nameService.unregister(nodeName);
            }
            // createNode returns the port the name service maps back to this node.
            nameService.register(nodePool.createNode(nodeName, msg.getConfig()), nodeName);
            if (wasRunning) {
                nodePool.start(nodeName);
                runningNodes.add(nodeName);
            }
        });
    }

    @Override
    public void handle(StartNode msg) {
        executeOnNodePool(() -> {
            nodePool.start(msg.getNodeName());
            runningNodes.add(msg.getNodeName());
        });
    }

    @Override
    public void handle(StopNode msg) {
        executeOnNodePool(() -> {
            nodePool.stop(msg.getNodeName());
            runningNodes.remove(msg.getNodeName());
        });
    }

    @Override
    public void handle(HeartbeatRequest msg) {
        requestHeartbeat();
    }

    @Override
    public void handle(DeleteNode msg) {
        executeOnNodePool(() -> {
            nodePool.delete(msg.getNodeName());
            nameService.unregister(msg.getNodeName());
        });
    }

    /**
     * A request that comes while a heartbeat is built or waits is answered by that heartbeat.
     */
    private void requestHeartbeat() {
        // With the queue of one full, DiscardPolicy drops this request without an error.
        heartbeats.execute(this::sendHeartbeat);
    }

    private void sendHeartbeat() {
        nodePoolLock.lock();
        try {
            // The node log map is taken under the lock, so no command changes the pool while it is
            // built.
            send(new Heartbeat(executorUID, nodePool.getNodeLogMap()));
        } catch (IOException e) {
            LOGGER.warn("Failed to send a heartbeat: ", e);
        } finally {
            nodePoolLock.unlock();
        }
    }

    private void send(ReportMessage msg) throws IOException {
        try {
            client.send(serializer.serialize(msg));
        } catch (SerializationException e) {
            // Wrapped so callers handle one exception type for both failures.
            throw new IOException(e);
        }
    }

    /**
     * Runs a command on the node pool, never while a heartbeat is built.
     */
    private void executeOnNodePool(Command command) {
        nodePoolLock.lock();
        try {
            execute(command);
        } finally {
            nodePoolLock.unlock();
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

    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    private interface Command {
        void run() throws Exception;
    }
}
