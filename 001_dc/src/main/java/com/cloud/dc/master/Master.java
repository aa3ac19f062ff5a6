/*
 * Tracks every executor that reports over TCP and lets the HTTP service read and command them. A
 * receiver thread deserializes each report, records the reply channel for its executor UID and
 * dispatches the report to a handle method. A timer thread sends a HeartbeatRequest to each
 * recorded channel every period, while HTTP threads call send, getSummaries, getDetails and
 * getTree. These threads share the store, replyChannels and deletedNodes maps and touch them only
 * under this object's monitor, which receive takes around each dispatch. start must run before
 * stop.
 */
package com.cloud.dc.master;

import com.cloud.dc.config.Config;
import com.cloud.dc.config.PropertiesConfig;
import com.cloud.dc.data.entity.ExecutorDetails;
import com.cloud.dc.data.entity.ExecutorSummary;
import com.cloud.dc.data.entity.NodeDetails;
import com.cloud.dc.data.entity.NodeTree;
import com.cloud.dc.data.entity.NodeTreeBuilder;
import com.cloud.dc.exception.IllegalNodeTreeException;
import com.cloud.dc.exception.SerializationException;
import com.cloud.dc.message.command.CommandMessage;
import com.cloud.dc.message.command.DeleteNode;
import com.cloud.dc.message.command.HeartbeatRequest;
import com.cloud.dc.message.report.ExecutorError;
import com.cloud.dc.message.report.Heartbeat;
import com.cloud.dc.message.report.LeaveSignal;
import com.cloud.dc.message.report.ReportMessage;
import com.cloud.dc.message.report.ReportMessageHandler;
import com.cloud.dc.network.ClientMsg;
import com.cloud.dc.network.ReplyChannel;
import com.cloud.dc.network.Server;
import com.cloud.dc.network.nniotcp.NNioTcpServer;
import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.persistence.MapAdaptor;
import com.cloud.dc.persistence.Store;
import com.cloud.dc.serialzation.DefaultSerializer;
import com.cloud.dc.serialzation.Serializer;
import com.cloud.util.LoggerExceptionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master: keeps the details of every executor from its reports, asks each for a heartbeat every
 * period, and serves people through {@link MasterHttpService}. Usage: Master path/to/dc.properties
 */
public class Master implements ReportMessageHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(Master.class);

	/**
	 * Milliseconds between heartbeat requests; getSummaries marks an executor failed after three
	 * of them, that is 15000 ms.
	 */
	static final long HEARTBEAT_PERIOD = 5000L;

	/**
	 * Details per executor UID, created on an executor's first Heartbeat or ExecutorError and
	 * removed on its LeaveSignal.
	 */
	private final Store<ExecutorDetails> store = new MapAdaptor<>(new HashMap<String, ExecutorDetails>());

	/**
	 * The channel of each executor's latest report; commands and heartbeat requests for that
	 * executor go through it.
	 */
	private final Map<String, ReplyChannel> replyChannels = new HashMap<>();

	/* Per executor, the nodes that a DeleteNode was sent for and that a heartbeat still listed. */
	private final Map<String, Set<String>> deletedNodes = new HashMap<>();

	/* Reads only the classes that reports are made of, whoever sends the bytes. */
	private final Serializer<byte[]> serializer = new DefaultSerializer("com.cloud.dc.**;java.lang.*;java.util.*;!*");

	private final Server server = new NNioTcpServer();

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	private final Config config;

	private final Thread receiver;

	private MasterHttpService httpService;

	public Master(Config config) {
		this.config = config;
		// Only created here; start runs it.
		receiver = new Thread(this::receive, "Master - report receiver");
		receiver.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
	}

	public static void main(String[] args) throws Exception {
		new Master(new PropertiesConfig(args[0])).start();
	}

	public void start() throws IOException {
		// Binding comes first, so the receiver thread has a bound server to receive from.
		server.bind(config.getBindIP(), config.getMasterPort());
		receiver.start();
		// The first request goes out one period after start, then one every 5000 ms.
		timer.scheduleAtFixedRate(this::requestHeartbeats, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD, TimeUnit.MILLISECONDS);
		httpService = new MasterHttpService(config, this);
		httpService.start();
		LOGGER.info("Master started: executors at " + config.getBindIP() + ":" + config.getMasterPort() + ", HTTP at "
				+ config.getBindIP() + ":" + config.getBindPort() + ". ");
	}

	public void stop() {
		// Needs start to have run, because httpService is set only there.
		httpService.stop();
		timer.shutdownNow();
		receiver.interrupt();
		server.close();
	}

	private void receive() {
		// Thread.interrupted clears the flag; the catch below sets it again, so this check ends
		// the loop.
		while (!Thread.interrupted()) {
			try {
				ClientMsg msg = server.receive();
				ReportMessage report = (ReportMessage) serializer.deserialize(msg.getBytes());
				// Takes the address the bytes arrived from.
				report.setOuterIP(msg.getIPAddress());
				synchronized (this) {
					// Recorded before dispatch, so a LeaveSignal's handler removes the channel
					// just put; the other order would leave a channel for an executor that left.
					replyChannels.put(report.getExecutorUID(), msg.getReplyChannel());
					report.accept(this);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (SerializationException | ClassCastException e) {
				// A report that fails to deserialize or is not a ReportMessage is logged, and the
				// loop goes on.
				LOGGER.warn("Bad report received, ignored. ", e);
			}
		}
	}

	@Override
	public void handle(Heartbeat msg) {
		ExecutorDetails details = getOrCreateDetails(msg);
		details.resolveHeartbeat(msg);
		// A deleted node's details go once a heartbeat no longer lists it; a refused delete keeps it.
		Iterator<String> deleted = deletedNodes.getOrDefault(msg.getExecutorUID(), new HashSet<String>()).iterator();
		// Example: after DELETE web, the pending set is {web}. A heartbeat that still lists web
		// leaves it pending, and the first heartbeat without web removes its details and its
		// pending entry. An executor with nothing pending iterates an empty set that is thrown
		// away.
		while (deleted.hasNext()) {
			String nodeName = deleted.next();
			if (!msg.getNodeLogMap().containsKey(nodeName)) {
				details.removeNodeDetails(nodeName);
				deleted.remove();
			}
		}
	}

	@Override
	public void handle(LeaveSignal msg) {
		LOGGER.info("Executor " + msg.getExecutorUID() + " left. ");
		// Removing the channel also stops the timer from requesting heartbeats from this executor
		// and makes send return false for it.
		store.remove(msg.getExecutorUID());
		replyChannels.remove(msg.getExecutorUID());
		deletedNodes.remove(msg.getExecutorUID());
	}

	@Override
	public void handle(ExecutorError msg) {
		getOrCreateDetails(msg).addExecutorError(msg.getErr());
	}

	/**
	 * Called from handlers under the monitor, so the get and the put cannot interleave with
	 * another report.
	 */
	private ExecutorDetails getOrCreateDetails(ReportMessage msg) {
		ExecutorDetails details = store.get(msg.getExecutorUID());
		if (details == null) {
			LOGGER.info("Executor " + msg.getExecutorUID() + " joined. ");
			details = new ExecutorDetails(msg.getExecutorUID());
			store.put(msg.getExecutorUID(), details);
		}
		return details;
	}

	private synchronized void requestHeartbeats() {
		// Runs on the timer thread; the monitor keeps receive from changing the map during this
		// iteration.
		for (String executorUID : replyChannels.keySet()) {
			send(executorUID, new HeartbeatRequest());
		}
	}

	/**
	 * @return false if the executor is unknown.
	 */
	synchronized boolean send(String executorUID, CommandMessage msg) {
		ReplyChannel replyChannel = replyChannels.get(executorUID);
		// The executor never reported or has sent a LeaveSignal; the HTTP service answers 404.
		if (replyChannel == null) {
			return false;
		}
		try {
			replyChannel.reply(serializer.serialize(msg));
		} catch (SerializationException e) {
			LOGGER.warn("Failed to send a command: ", e);
		}
		if (msg instanceof DeleteNode) {
			// Remembers the deleted node, so handle(Heartbeat) drops its details only once a
			// heartbeat stops listing it.
			deletedNodes.computeIfAbsent(executorUID, uid -> new HashSet<String>()).add(((DeleteNode) msg).getNodeName());
		}
		return true;
	}

	/**
	 * Summaries of all executors; one whose last heartbeat is three periods old is marked failed.
	 */
	synchronized List<ExecutorSummary> getSummaries() {
		List<ExecutorSummary> summaries = new ArrayList<>();
		for (ExecutorDetails details : store.map().values()) {
			ExecutorSummary summary = details.summarize();
			// Example: a last heartbeat 15000 ms ago or more counts as failed; one 14999 ms ago
			// does not.
			if (System.currentTimeMillis() - details.getHeartbeatTimestamp() >= 3 * HEARTBEAT_PERIOD) {
				summary.failed();
			}
			summaries.add(summary);
		}
		return summaries;
	}

	/**
	 * @return a copy of the executor's details, or null if the executor is unknown.
	 */
	synchronized ExecutorDetails getDetails(String executorUID) {
		ExecutorDetails details = store.get(executorUID);
		// Returns the copy constructor's result, not the stored object.
		return details != null ? new ExecutorDetails(details) : null;
	}

	/**
	 * The tree of every executor's nodes, each under its destination.
	 */
	synchronized NodeTree getTree() throws IllegalNodeTreeException {
		// Keys each node by executor UID and node name in store order, so insert can look up a
		// node's destination.
		Map<DestNode, NodeDetails> nodes = new LinkedHashMap<>();
		for (ExecutorDetails details : store.map().values()) {
			for (NodeDetails node : details.getNodeDetailsMap().values()) {
				nodes.put(new DestNode(details.getExecutorUID(), node.getNodeName()), node);
			}
		}
		NodeTreeBuilder builder = new NodeTreeBuilder();
		// inserted is shared by all top-level calls, so each node is placed once; path is fresh
		// per call and holds only the current chain of destinations.
		Set<DestNode> inserted = new HashSet<>();
		for (DestNode node : nodes.keySet()) {
			insert(builder, nodes, node, inserted, new HashSet<DestNode>());
		}
		return builder.build();
	}

	/**
	 * Inserts the node's destination before the node, and refuses links that loop.
	 */
	private void insert(NodeTreeBuilder builder, Map<DestNode, NodeDetails> nodes, DestNode node,
			Set<DestNode> inserted, Set<DestNode> path) throws IllegalNodeTreeException {
		NodeDetails details = nodes.get(node);
		// Stops at destinations that no executor reports and at nodes already placed.
		if (details == null || inserted.contains(node)) {
			return;
		}
		// Example: a sends to b and b sends to a. Inserting a adds a to the path, recursing adds
		// b, and recursing to a again fails to add, so the method throws.
		if (!path.add(node)) {
			throw new IllegalNodeTreeException("Node links loop at " + node);
		}
		// The destination goes into the builder first, so the node can be placed under it.
		insert(builder, nodes, details.getDestNode(), inserted, path);
		builder.insert(node.getExecutorUID(), node.getNodeName(), details.getDestNode(), details.getNodeType(),
				details.getNodeState(), details.getNodeErrNum(), details.getLastMetrics());
		inserted.add(node);
	}

}
