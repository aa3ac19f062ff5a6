/*
 * Runs a log agent as a separate Java process and turns its console output into a node log of
 * error blocks and metrics samples. initNode must run first: it builds the config, writes the
 * agent's config files under the data directory, resolves the destination node, creates the shared
 * node log and creates the stdout watcher thread without starting it. startNode launches the child
 * on this JVM's class path with the collector config path as its only argument, records its pid
 * and starts the watcher; stopNode ends the child and waits for the watcher to finish. The watcher
 * thread and callers of getNodeLog share nodeLog and lock on it for most updates and for the
 * copy-and-clear.
 */
package com.cloud.dc.node.remotelinux;

import com.cloud.dc.exception.SerializationException;
import com.cloud.dc.node.AbstractNode;
import com.cloud.dc.node.ReverseNameService;
import com.cloud.dc.node.factory.NodeType;
import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.node.log.Metrics;
import com.cloud.dc.node.log.NodeLog;
import com.cloud.dc.node.log.SimpleNodeLog;
import com.cloud.util.LoggerExceptionHandler;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NodeType("REMOTE_LINUX_AGENT")
public class LinuxAgentNode extends AbstractNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxAgentNode.class);
    /**
     * Path to the java launcher of the running JVM, so the child runs on the same Java
     * installation as this process.
     */
    private static final String JAVA_BIN = System.getProperty("java.home") + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "java";
    /**
     * The child gets this JVM's class path unchanged, so the agent's main class must already be on
     * it.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path");
    /**
     * Null until initNode runs; prepareFiles, queryDestNode, the watcher and getBoundPort all read
     * it, so they require initNode first.
     */
    private LinuxAgentNodeConfig config = null;
    private File log4jConf = null;
    private File logCollectorConf = null;
    private File remoteLinuxConfig = null;
    private File linuxMachineStatus = null;
    /**
     * Set by startNode and reset to null by stopNode; the watcher reads its stdout stream.
     */
    private Process nodeProcess;
    private int heapSize;
    private Gson gson;
    private DestNode destNode;
    /**
     * A Thread can be started only once, so a second startNode after stopNode throws
     * IllegalThreadStateException unless initNode has built a new watcher in between.
     */
    private Thread watcher;
    /**
     * Shared between the watcher thread and callers; most updates and the copy in getNodeLog lock
     * on this object itself.
     */
    private SimpleNodeLog nodeLog;
    /**
     * Empty until startNode sets it; each metrics sample passes the current value to the helper,
     * which matches it against the ps PID column.
     */
    private String pid = "";

    /**
     * The watcher reads the child's stdout until EOF or interrupt. Lines starting with "com",
     * "ERROR" or "at", or containing "Exception", are collected into one block. An ERROR line that
     * arrives while a block is pending, or an INFO line after a block that starts with ERROR,
     * flushes that block as a node error. The ERROR line that triggers the flush starts the next
     * block.
     */
    private void initWatcher() {
        // Only created here; startNode starts it after nodeProcess is assigned, since run reads
        // that process's stdout on its first step.
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(nodeProcess.getInputStream()));
                    String line;
                    StringBuilder log = new StringBuilder();
                    while (true) {
                        // Thread.interrupted clears the flag, and it is checked only between
                        // lines, so a readLine that is already blocked is not ended by the
                        // interrupt itself.
                        if (Thread.interrupted()) {
                            break;
                        }
                        if ((line = br.readLine()) == null) {
                            LOGGER.warn("Process stdout EOF reached, the process may crashed. ");
                            break;
                        }

                        // Each DEBUG line takes a full metrics sample, which waits at least three
                        // seconds in the helper, so no further lines are read until it returns.
                        if (line.startsWith("DEBUG")) {
                            LinuxAgentNodeMetricsHelper helper = new LinuxAgentNodeMetricsHelper(pid, config.getMachineStatusPath());
                            Metrics metrics = helper.getMetrics();
                            nodeLog.addMetrics(metrics);
                        }
                        // For example "ERROR write failed", then "java.io.IOException: closed",
                        // then "\tat Foo.bar(Foo.java:10)" are all appended to the same block.
                        if (line.contains("Exception")
                                || line.startsWith("ERROR")
                                || line.startsWith("com")
                                || line.trim().startsWith("at")
                                || line.startsWith("Exception")) {
                            // Trace: the buffer holds "ERROR a" and "\tat X"; a new "ERROR b" line
                            // sends those two lines as one error, and the buffer restarts holding
                            // only "ERROR b".
                            if (line.startsWith("ERROR")) {
                                if (StringUtils.isNotEmpty(log.toString())) {
                                    String block = log.toString();
                                    log = new StringBuilder().append(line).append(System.lineSeparator());
                                    // The error and its metrics are added under one lock, so
                                    // getNodeLog never copies one without the other.
                                    synchronized (nodeLog) {
                                        LinuxAgentNodeMetricsHelper helper = new LinuxAgentNodeMetricsHelper(pid, config.getMachineStatusPath());
                                        Metrics metrics = helper.getMetrics();
                                        nodeLog.addNodeError(block);
                                        nodeLog.addMetrics(metrics);
                                    }
                                } else {
                                    log.append(line).append(System.lineSeparator());
                                }
                            } else {
                                log.append(line).append(System.lineSeparator());
                            }
                        }
                        // A pending block is flushed here only if it begins with ERROR; a block
                        // made only of "com" or "at" lines stays buffered until the next ERROR
                        // line flushes it. Every INFO line also adds a sample, so an INFO line
                        // that flushes adds two.
                        if (line.startsWith("INFO")) {
                            String block = log.toString();
                            if (StringUtils.isNotEmpty(log.toString()) && block.startsWith("ERROR")) {
                                log = new StringBuilder();
                                synchronized (nodeLog) {
                                    LinuxAgentNodeMetricsHelper helper = new LinuxAgentNodeMetricsHelper(pid, config.getMachineStatusPath());
                                    Metrics metrics = helper.getMetrics();
                                    nodeLog.addNodeError(block);
                                    nodeLog.addMetrics(metrics);
                                }
                            }
                            synchronized (nodeLog) {
                                LinuxAgentNodeMetricsHelper helper = new LinuxAgentNodeMetricsHelper(pid, config.getMachineStatusPath());
                                Metrics metrics = helper.getMetrics();
                                nodeLog.addMetrics(metrics);
                            }
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    LOGGER.error("Unable to get node log, exception follows. ", e);
                }
            }
        }, "LinuxAgent - watcher");

        watcher.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
    }

    /**
     * Any failure of the lookup, or a missing address, falls back to DestNode.UNKNOWN, so initNode
     * never fails at this step.
     */
    private void queryDestNode() {
        String destIP = config.getFlumeAddr();
        int destPort = config.getFlumePort();

        if (destIP != null) {
            try {
                destNode = ReverseNameService.query(destIP, destPort, 2000);
            } catch (InterruptedException | IOException | SerializationException e) {
                destNode = DestNode.UNKNOWN;
            }
        } else {
            destNode = DestNode.UNKNOWN;
        }
    }

    /**
     * Each of the four files is recreated empty before being written, and createForcibly makes the
     * conf directory if needed before any stream opens it.
     */
    private void prepareFiles(LinuxAgentNodeConfig config, File rootDir) throws IOException {
        log4jConf = new File(rootDir.getCanonicalPath() + "/linux_agent/conf/" + "log4j.properties");
        logCollectorConf = new File(rootDir.getCanonicalPath() + "/linux_agent/conf/" + "logCollectorConf.json");
        remoteLinuxConfig = new File(rootDir.getCanonicalPath() + "/linux_agent/conf/" + "remoteLinuxConfig.json");
        linuxMachineStatus = new File(rootDir.getCanonicalPath() + "/linux_agent/conf/" + "linuxMachineStatus.json");

        //创建空的log4j配置文件和logCollectorConf和remoteLinuxConfig配置文件
        createForcibly(log4jConf);
        createForcibly(logCollectorConf);
        createForcibly(remoteLinuxConfig);
        createForcibly(linuxMachineStatus);

        //写入log4j配置文件内容
        writeLogConf(log4jConf);
        // write logCollectorConf/remoteLinuxConfig config
        writeConf(config.logCollectorConf, logCollectorConf);
        writeConf(config.remoteLinuxCfg, remoteLinuxConfig);
        // The status file starts as an empty JSON object, so until the agent writes counts the
        // helper finds no log_count values and reports zero events.
        writeConf("{}", linuxMachineStatus);
    }

    /**
     * The CONSOLE appender writes to stdout with the level name first, the line form the watcher's
     * prefix tests expect.
     */
    private void writeLogConf(File log4jConf) throws IOException {
        Properties logConfProperties = new Properties();

        logConfProperties.put("log4j.rootLogger", "INFO,R,CONSOLE");
        logConfProperties.put("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
        logConfProperties.put("log4j.appender.R.File", getDataDir().getAbsolutePath() + "/linux_agent/log/" + "lagent.log");
        logConfProperties.put("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        logConfProperties.put("log4j.appender.R.layout.ConversionPattern", "%d-[TS] %p %t %l - %m%n");
        logConfProperties.put("log4j.appender.R.Encoding", "UTF-8");
        logConfProperties.put("log4j.appender.R.MaxFileSize", "100MB");
        logConfProperties.put("log4j.logger.com.test", "INFO");
        logConfProperties.put("log4j.logger.com.test.log4j", "INFO");
        logConfProperties.put("log4j.appender.CONSOLE", "org.apache.log4j.ConsoleAppender");
        logConfProperties.put("log4j.appender.CONSOLE.Threshold", "INFO");
        logConfProperties.put("log4j.appender.CONSOLE.Target", "System.out");
        logConfProperties.put("log4j.appender.CONSOLE.layout", "org.apache.log4j.PatternLayout");
        logConfProperties.put("log4j.appender.CONSOLE.layout.ConversionPattern", "%p %c %m%n");

        // Properties.store writes the warning as a # comment line, then a timestamp comment, then
        // the entries in no fixed order.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(log4jConf)))) {
            logConfProperties.store(pw, warningComments());
        }
    }

    private String warningComments() {
        return "This conf is generated by MLP node executor, DO NOT CHANGE ANYTHING except you know exactly what you are doing. ";
    }

    /**
     * Requires initNode first. The order matters: the process must exist before the watcher starts
     * reading it, and the state becomes RUNNING before any error can arrive.
     */
    @Override
    public void startNode() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(
                JAVA_BIN,
                "-cp",
                CLASS_PATH,
                "com.agent.core.RemoteLogAgent",
                getDataDir().getAbsolutePath() + "/linux_agent/conf/logCollectorConf.json");

        // The child's stderr goes to this JVM's stderr, so only stdout lines reach the watcher.
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        nodeProcess = processBuilder.start();
        // Process.pid gives the operating system id that the metrics helper looks up in the ps
        // listing.
        pid = String.valueOf(nodeProcess.pid());
        synchronized (nodeLog) {
            nodeLog.updateNodeState(NodeLog.State.RUNNING);
        }
        watcher.start();
    }

    /**
     * Order matters: the config feeds prepareFiles and queryDestNode, and destNode must be set
     * before the node log is built with it.
     */
    @Override
    protected void initNode() throws Exception {
        config = new LinuxAgentNodeConfig(getConfig(), getDataDir().getAbsolutePath());
        prepareFiles(config, getDataDir());
        // 20 * 1024 * 1024 is 20,971,520 bytes.
        heapSize = 20 * 1024 * 1024;
        queryDestNode();
        nodeLog = new SimpleNodeLog(getNodeName(), destNode, getNodeType());
        initWatcher();
    }

    @Override
    public void stopNode() throws InterruptedException, IOException {
        // The watcher is interrupted, then the process is destroyed through its handle, which
        // leaves our end of stdout open: readLine sees its end, so join returns.
        watcher.interrupt();
        if (nodeProcess != null) {
            nodeProcess.toHandle().destroy();
        }
        try {
            // Waits without a timeout; it returns once the child's stdout ends or the watcher
            // leaves its loop.
            watcher.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and shutdown continues, so the state is still set to
            // STOPPED.
            Thread.currentThread().interrupt();
        }
        synchronized (nodeLog) {
            nodeLog.updateNodeState(NodeLog.State.STOPPED);
        }
        if (nodeProcess != null) {
            // Clearing the field makes a repeated stopNode skip both destroys, while interrupting
            // and joining an already finished watcher return at once.
            nodeProcess.destroy();
            nodeProcess = null;
        }
    }

    @Override
    public void cleanup() {
        // Both deletes are tried even if the first fails. The log4j and status files are never
        // removed here.
        if (!logCollectorConf.delete() | !remoteLinuxConfig.delete()) {
            LOGGER.warn("Failed to clean config files.");
        }
    }

    @Override
    public NodeLog getNodeLog() {
        // Each call waits two seconds before copying; an interrupted sleep restores the flag and
        // the copy still happens.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        NodeLog result;
        synchronized (nodeLog) {
            // The copy and the clear happen under the same lock, so each error and metrics entry
            // is returned exactly once.
            result = new SimpleNodeLog(nodeLog);
            nodeLog.clearNodeError();
            nodeLog.clearMetricsList();
        }
        return result;
    }

    /**
     * Reads from the config, so it throws NullPointerException before initNode has run.
     */
    public int getBoundPort() {
        return config.getLocalThriftServerPort();
    }

    /**
     * An existing file is deleted and recreated, which leaves it empty. A missing one gets its
     * parent directories first; mkdirs returns false when they already exist, so the info message
     * appears only when directories were made. Any failed step throws an IOException with no
     * message.
     */
    private void createForcibly(File file) throws IOException {
        if (file.exists()) {
            if (!file.delete()) {
                throw new IOException();
            }
            if (!file.createNewFile()) {
                throw new IOException();
            }
        } else {
            if (file.getParentFile().mkdirs()) {
                LOGGER.info("Make new dir: " + file.getParent());
            }
            if (!file.createNewFile()) {
                throw new IOException();
            }
        }
    }

    /**
     * getBytes uses the platform default charset, and FileOutputStream truncates the target, so
     * earlier content is replaced.
     */
    private void writeConf(String linuxConf, File logCollectorConf) throws IOException {
        byte[] confBytes = linuxConf.getBytes();
        try (FileOutputStream fos = new FileOutputStream(logCollectorConf)) {
            fos.write(confBytes);
        }
    }
}
