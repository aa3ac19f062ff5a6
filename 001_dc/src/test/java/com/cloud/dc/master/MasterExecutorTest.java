/*
 * Runs a master and an executor in one JVM, configured from e2e.properties, and drives them over
 * HTTP. Tests run in name order, so a_ to d_ share the started pair in sequence: a node's whole
 * life, a failed command, a chained tree, then the executor leaving. The last two tests need no
 * running executor. waitFor polls a condition until it returns non-null, which absorbs the
 * heartbeat delay between a command and the state it produces.
 */
package com.cloud.dc.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cloud.dc.config.Config;
import com.cloud.dc.config.PropertiesConfig;
import com.cloud.dc.data.entity.NodeTree;
import com.cloud.dc.data.entity.NodeTreeBuilder;
import com.cloud.dc.exception.IllegalNodeTreeException;
import com.cloud.dc.executor.Executor;
import com.cloud.dc.message.report.Heartbeat;
import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.node.log.NodeLog;
import com.cloud.dc.node.log.SimpleNodeLog;
import com.google.gson.Gson;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The master and an executor on loopback ports, driven through the HTTP service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MasterExecutorTest {

	private static final Gson GSON = new Gson();

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static Config config;

	private static Master master;

	private static Executor executor;

	private static Thread executorThread;

	private static String executorUID;

	private static String nodesPath;

	@BeforeClass
	public static void startBoth() throws Exception {
		config = new PropertiesConfig(MasterExecutorTest.class.getResource("/e2e.properties").getPath());
		master = new Master(config);
		master.start();
		executor = new Executor(config);
		// run blocks, so the executor gets its own thread.
		executorThread = new Thread(() -> {
			try {
				executor.run();
			} catch (Exception e) {
				// interrupted when the executor leaves
			}
		});
		executorThread.start();
		// The master lists the executor only after its first report, so this polls until a summary
		// appears and reads the UID from it.
		executorUID = waitFor(() -> {
			List<Map> executors = GSON.fromJson(call("GET", "/executors", null).body(), List.class);
			return executors.isEmpty() ? null : (String) executors.get(0).get("executorUID");
		});
		nodesPath = "/executors/" + executorUID + "/nodes/";
	}

	@AfterClass
	public static void stopMaster() {
		master.stop();
	}

	@Test
	public void a_nodeLifeCycle() throws Exception {
		File log = new File("target/e2e-in.log");
		// Three lines, so the file source should reach an eventTotal of 3.
		Files.write(log.toPath(), "l1\nl2\nl3\n".getBytes());
		assertEquals(202, call("PUT", nodesPath + "web", "{\"NodeType\": \"FLUME\", \"Config\": {\"Source\": {\"Type\": "
				+ "\"file\", \"Path\": \"" + log.getAbsolutePath() + "\"}, \"Sink\": {\"Type\": \"logger\"}}}").statusCode());
		assertEquals(202, call("POST", nodesPath + "web/start", null).statusCode());
		waitFor(() -> {
			Map web = node("web");
			if (web == null || !"RUNNING".equals(web.get("nodeState"))) {
				return null;
			}
			List<Map> metrics = (List<Map>) web.get("nodeMetricsHistory");
			// Waits until the latest metrics entry has counted all three lines.
			return !metrics.isEmpty() && ((Number) metrics.get(metrics.size() - 1).get("eventTotal")).intValue() == 3 ? web : null;
		});

		assertEquals(202, call("POST", nodesPath + "web/stop", null).statusCode());
		assertEquals(202, call("DELETE", nodesPath + "web", null).statusCode());
		// Holds the master's monitor, as receive does around each dispatch.
		synchronized (master) {
			// a heartbeat built before the delete ran, arriving after the DELETE was sent
			master.handle(new Heartbeat(executorUID, Map.of("web", new SimpleNodeLog("web", null, "FLUME"))));
		}
		// The executor removes the node's config file when the delete runs; waiting for it to
		// vanish shows the delete happened.
		File nodeConf = new File(config.getDataDir(), "FLUME/conf_node/web_node.properties");
		waitFor(() -> nodeConf.exists() ? null : "");
		// A heartbeat stamped after this moment was built after the delete, so it no longer lists
		// web and the master drops the node.
		long deleted = System.currentTimeMillis();
		waitFor(() -> ((Number) details().get("heartbeatTimestamp")).longValue() > deleted ? "" : null);
		assertEquals(null, node("web"));

		// An unknown executor UID gives 404, because send finds no channel for it.
		assertEquals(404, call("POST", "/executors/nobody/nodes/web/start", null).statusCode());
	}

	@Test
	public void b_failedCommandShowsInErrorHistory() throws Exception {
		// The master accepts the command because the executor is known; the start fails on the
		// executor, and the resulting ExecutorError shows NodeNotFoundException in the executor's
		// details.
		assertEquals(202, call("POST", nodesPath + "nosuch/start", null).statusCode());
		waitFor(() -> call("GET", nodesPath.replace("/nodes/", ""), null).body().contains("NodeNotFoundException") ? "" : null);
	}

	@Test
	public void c_treeShowsChainedNodesUnderTheirDestination() throws Exception {
		// collector listens on port 19810 and shipper's sink points at that port, so the tree
		// should nest shipper under collector.
		call("PUT", nodesPath + "collector", "{\"NodeType\": \"FLUME\", \"Config\": {\"Source\": {\"Type\": \"last_node\", "
				+ "\"Port\": \"19810\"}, \"Sink\": {\"Type\": \"null\"}}}");
		call("PUT", nodesPath + "shipper", "{\"NodeType\": \"FLUME\", \"Config\": {\"Source\": {\"Type\": \"syslog\", "
				+ "\"Port\": \"19811\"}, \"Sink\": {\"Type\": \"next_node\", \"HostName\": \"127.0.0.1\", \"Port\": \"19810\"}}}");
		Map collector = waitFor(() -> {
			// The root carries no node data; collector is looked for among its children.
			for (Map child : (List<Map>) GSON.fromJson(call("GET", "/tree", null).body(), Map.class).get("children")) {
				if (child.get("nodeName").equals("collector")) {
					return child;
				}
			}
			return null;
		});
		assertEquals("shipper", ((List<Map>) collector.get("children")).get(0).get("nodeName"));
	}

	@Test
	public void d_stoppedExecutorLeaves() throws Exception {
		// shutdown sends the LeaveSignal; interrupting the thread ends run, and the thread
		// swallows the resulting exception.
		executor.shutdown();
		executorThread.interrupt();
		// The master removes the executor on its LeaveSignal, so the summaries become an empty
		// JSON array.
		waitFor(() -> call("GET", "/executors", null).body().equals("[]") ? "" : null);
	}

	@Test(expected = IllegalNodeTreeException.class)
	public void linksThatLoopAreRefused() throws Exception {
		Map<String, NodeLog> logs = new HashMap<>();
		logs.put("a", new SimpleNodeLog("a", new DestNode("exec-1", "b"), "FLUME"));
		logs.put("b", new SimpleNodeLog("b", new DestNode("exec-1", "a"), "FLUME"));
		// Never started, so no ports are bound; handle and getTree are called directly.
		Master idle = new Master(config);
		idle.handle(new Heartbeat("exec-1", logs));
		idle.getTree();
	}

	@Test
	public void treeKeepsEachNodeOnceUnderItsDestinationWithItsOwnData() {
		NodeTreeBuilder builder = new NodeTreeBuilder();
		// a and x come first, so b and y are known at first only as their destinations
		builder.insert("e", "a", new DestNode("e", "b"), "FLUME", NodeLog.State.RUNNING, 0, null);
		builder.insert("e", "x", new DestNode("e", "y"), "FLUME", NodeLog.State.RUNNING, 0, null);
		builder.insert("e", "b", new DestNode("e", "c"), "FLUME", NodeLog.State.STOPPED, 2, null);
		builder.insert("e", "y", new DestNode("e", "b"), "FLUME", NodeLog.State.STOPPED, 1, null);

		// Expected shape: c holds b, b holds a and y, y holds x, and the root has no data and -1
		// errors.
		NodeTree y = new NodeTree("e", "y", "FLUME", NodeLog.State.STOPPED, 1, null);
		y.setChild(new NodeTree("e", "x", "FLUME", NodeLog.State.RUNNING, 0, null));
		NodeTree b = new NodeTree("e", "b", "FLUME", NodeLog.State.STOPPED, 2, null);
		b.setChild(new NodeTree("e", "a", "FLUME", NodeLog.State.RUNNING, 0, null));
		b.setChild(y);
		NodeTree c = new NodeTree("e", "c", "FLUME", NodeLog.State.STOPPED, 2, null);
		c.setChild(b);
		NodeTree root = new NodeTree(null, null, null, null, -1, null);
		root.setChild(c);
		NodeTree tree = builder.build();
		assertEquals(root, tree);
		// the built tree's own child sets find their members too
		assertEquals(tree, root);
	}

	private static Map node(String name) throws Exception {
		return (Map) ((Map) details().get("nodeDetailsMap")).get(name);
	}

	private static Map details() throws Exception {
		// Removing "/nodes/" turns the nodes prefix into "/executors/{uid}".
		return GSON.fromJson(call("GET", nodesPath.replace("/nodes/", ""), null).body(), Map.class);
	}

	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		// Every call goes to the master's HTTP port on loopback, taken from the shared config.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.getBindPort() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// 120 tries 500 ms apart, about 60 seconds before the test fails.
		for (int i = 0; i < 120; i++) {
			T value = condition.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(500);
		}
		fail("Timed out");
		// Never reached, because fail throws; it is there only so the method compiles.
		return null;
	}
}
