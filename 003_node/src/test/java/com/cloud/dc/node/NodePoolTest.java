/*
 * Exercises NodePool end to end with nodes that run as child processes of the test JVM. Each test
 * builds a pool over a fresh temporary data folder, creates nodes from JSON made by the flume and
 * remoteLinux helpers, and starts them. It then polls the node log with awaitLog until a condition
 * holds, and stopAll runs afterwards. The tests cover refused configs, a Flume node moving lines
 * from a file to its log, Flume errors surfacing as node errors, and a remote Linux agent
 * reporting metrics and errors.
 */
package com.cloud.dc.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cloud.dc.exception.NodeConfigException;
import com.cloud.dc.exception.NodeNotFoundException;
import com.cloud.dc.exception.NodeUntouchableException;
import com.cloud.dc.node.factory.ReflectiveNodeFactory;
import com.cloud.dc.node.log.NodeLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Nodes of both types created, run and deleted through NodePool and ReflectiveNodeFactory.
 */
public class NodePoolTest {
    /**
     * Each test gets its own root folder, deleted afterwards, so data and config files don't carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NodePool pool;

    @Before
    public void createPool() throws Exception {
        // Node files end up under data/<NodeType>, as the later checks of data/FLUME and
        // data/REMOTE_LINUX_AGENT show.
        pool = new NodePool(new ReflectiveNodeFactory(tmp.newFolder("data"), "com.cloud.dc.node"));
    }

    @After
    public void stopNodes() {
        // Runs after every test, even a failed one, so no node process outlives its test.
        pool.stopAll();
    }

    @Test
    public void unknownTypeBadOrDuplicateNameAndUnknownNodeAreRefused() throws Exception {
        // An unknown NodeType surfaces as ClassNotFoundException, and the failed create must leave
        // the pool empty.
        assertThrows(ClassNotFoundException.class, () -> pool.createNode("n1", "{\"NodeType\": \"NOPE\", \"Config\": {}}"));
        assertTrue(pool.getNodes().isEmpty());

        // Node n1 is only created here, never started.
        String config = flume("{\"Type\": \"syslog\", \"Port\": \"41514\"}", "logger");
        pool.createNode("n1", config);
        // A second node with a name already taken is a config error, and so is a name containing a
        // space.
        assertThrows(NodeConfigException.class, () -> pool.createNode("n1", config));
        assertThrows(NodeConfigException.class, () -> pool.createNode("bad name", config));
        // Start and delete of an unknown name report NodeNotFoundException rather than a config
        // error.
        assertThrows(NodeNotFoundException.class, () -> pool.start("nosuch"));
        assertThrows(NodeNotFoundException.class, () -> pool.delete("nosuch"));
    }

    /**
     * The timeout is what bounds awaitLog, which otherwise polls forever.
     */
    @Test(timeout = 120000)
    public void flumeNodeCarriesLinesFromItsFileToItsSink() throws Exception {
        File in = tmp.newFile("in.log");
        Files.write(in.toPath(), "l1\nl2\nl3\n".getBytes());
        pool.createNode("web", flume("{\"Type\": \"file\", \"Path\": \"" + in + "\"}", "logger"));
        pool.start("web");
        // An eventTotal of 3 means the interceptor counted all three lines of in.log.
        awaitLog("web", log -> log.getNodeState() == NodeLog.State.RUNNING
            && log.getMetricsList().stream().anyMatch(m -> m.getEventTotal() == 3));
        File data = new File(tmp.getRoot(), "data/FLUME");
        // The logger sink's output lands in the node's log file, and "l3 }" matches the end of the
        // printed event for the last line.
        assertTrue(new String(Files.readAllBytes(new File(data, "log/web.log").toPath())).contains("l3 }"));

        pool.stop("web");
        assertEquals(NodeLog.State.STOPPED, pool.getNodeLogMap().get("web").getNodeState());
        // Stopping must leave no child process of the test JVM running.
        assertEquals(0, ProcessHandle.current().children().count());
        pool.delete("web");
        // Delete removes the node's generated Flume and log4j property files.
        assertFalse(new File(data, "conf_node/web_node.properties").exists());
        assertFalse(new File(data, "conf_log4j/web_log4j.properties").exists());
    }

    @Test(timeout = 120000)
    public void flumeErrorsBecomeNodeErrorsAndARunningNodeIsNotDeleted() throws Exception {
        File plainFile = tmp.newFile("plain.log");
        // A "dir" source pointing at a plain file makes FileSource's configure throw "Not a
        // directory", and that message must appear among the node's errors.
        pool.createNode("bad", flume("{\"Type\": \"dir\", \"Path\": \"" + plainFile + "\"}", "logger"));
        pool.start("bad");
        awaitLog("bad", log -> log.getErrors().stream().anyMatch(e -> e.getErrMsg().contains("Not a directory")));
        // A node that was started and not yet stopped cannot be deleted.
        assertThrows(NodeUntouchableException.class, () -> pool.delete("bad"));
        pool.stop("bad");
    }

    @Test(timeout = 120000)
    public void flumeNodeWhoseSinkFailsReportsErrorsAndStillItsMetrics() throws Exception {
        File in = tmp.newFile("in.log");
        Files.write(in.toPath(), "l1\n".getBytes());
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the next_node sink cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pool.createNode("fwd", "{\"NodeType\": \"FLUME\", \"Config\": {\"Source\": {\"Type\": \"file\", \"Path\": \"" + in
            + "\"}, \"Sink\": {\"Type\": \"next_node\", \"HostName\": \"127.0.0.1\", \"Port\": \"" + closedPort + "\"}}}");
        pool.start("fwd");
        // Delivery failures must show up as errors, while load records from the same log must
        // still be parsed.
        awaitLog("fwd", log -> !log.getErrors().isEmpty());
        // each later load record comes right after the stack trace of a failed delivery
        awaitLog("fwd", log -> !log.getMetricsList().isEmpty());
    }

    @Test(timeout = 120000)
    public void remoteLinuxAgentNodeReportsTheAgentsMetrics() throws Exception {
        File log = tmp.newFile("app.log");
        Files.write(log.toPath(), "r1\nr2\nr3\nr4\n".getBytes());
        pool.createNode("agent", remoteLinux(log.getPath()));
        pool.start("agent");
        // An eventTotal of 4 with memUsed above 0 shows that the agent read all four lines and
        // reported a real memory figure.
        awaitLog("agent", nodeLog -> nodeLog.getNodeState() == NodeLog.State.RUNNING
            && nodeLog.getMetricsList().stream().anyMatch(m -> m.getEventTotal() == 4 && m.getMemUsed() > 0));

        pool.stop("agent");
        assertEquals(NodeLog.State.STOPPED, pool.getNodeLogMap().get("agent").getNodeState());
        pool.delete("agent");
        // After delete, both of the agent's generated JSON config files are gone.
        File conf = new File(tmp.getRoot(), "data/REMOTE_LINUX_AGENT/linux_agent/conf");
        assertFalse(new File(conf, "logCollectorConf.json").exists());
        assertFalse(new File(conf, "remoteLinuxConfig.json").exists());
    }

    @Test(timeout = 120000)
    public void unreadableRemoteLogIsANodeError() throws Exception {
        // Neither log file exists; the second one is kept in a variable so its path can be matched
        // in the error message.
        File second = new File(tmp.getRoot(), "missing2.log");
        pool.createNode("agent", remoteLinux(new File(tmp.getRoot(), "missing.log").getPath(), second.getPath()));
        pool.start("agent");
        NodeLog log = awaitLog("agent", l -> l.getErrors().stream().anyMatch(e -> e.getErrMsg().contains("FileNotFoundException")));
        // A later snapshot of the node log lacks some of the errors seen before, so errors are not
        // all kept.
        assertFalse(pool.getNodeLogMap().get("agent").getErrors().containsAll(log.getErrors()));
        // the second of two errors in a row keeps its ERROR line
        awaitLog("agent", l -> l.getErrors().stream().anyMatch(e -> e.getErrMsg().startsWith("ERROR")
            && e.getErrMsg().contains("Cannot read log " + second)));
    }

    /**
     * Wraps a Source object in a FLUME node config whose sink has only a Type.
     */
    private static String flume(String source, String sinkType) {
        return "{\"NodeType\": \"FLUME\", \"Config\": {\"Source\": " + source + ", \"Sink\": {\"Type\": \"" + sinkType + "\"}}}";
    }

    private static String remoteLinux(String... logs) {
        // Builds a REMOTE_LINUX_AGENT config for the single machine web01, and joining with "\",
        // \"" turns the paths into a JSON array of strings. Paths are pasted in unescaped, so they
        // must contain no quote or backslash.
        return "{\"NodeType\": \"REMOTE_LINUX_AGENT\", \"Config\": {\"LocalThriftServerPort\": \"42424\", "
            + "\"RemoteLinux\": {\"web01\": [\"" + String.join("\", \"", logs) + "\"]}}}";
    }

    /**
     * Returns the first node-log snapshot that satisfies the condition, checking once a second
     * with no limit of its own.
     */
    private NodeLog awaitLog(String nodeName, Predicate<NodeLog> condition) throws Exception {
        while (true) {
            NodeLog log = pool.getNodeLogMap().get(nodeName);
            if (condition.test(log)) {
                return log;
            }
            Thread.sleep(1000);
        }
    }
}
