/*
 * Runs a Flume agent as a child JVM and turns its stderr into node errors and load metrics.
 * initNode must run first: it builds the config, writes the agent properties and a log4j file
 * whose console pattern parseLevel expects, resolves the destination and creates the shared log
 * and lock. startNode launches the agent with those files and starts a watcher thread that reads
 * the child's stderr. The watcher folds ERROR blocks into node errors and [LOAD_RECORD] JSON into
 * metrics. The watcher, startNode, stopNode and getNodeLog touch nodeLog only under logLock, and
 * getNodeLog hands back a copy and empties the live log.
 */
package com.cloud.dc.node.flume;

import com.cloud.dc.exception.SerializationException;
import com.cloud.dc.node.AbstractNode;
import com.cloud.dc.node.ReverseNameService;
import com.cloud.dc.node.factory.NodeType;
import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.node.log.NodeLog;
import com.cloud.dc.node.log.SimpleNodeLog;
import com.cloud.flume.interceptor.LoadRecord;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.flume.node.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NodeType("FLUME")
public class FlumeNode extends AbstractNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlumeNode.class);

    /**
     * The launcher is <java.home>/bin/java of the running JVM, and the child gets this JVM's class
     * path, so Flume and LoadRecord must be on it.
     */
    private static final String JAVA_BIN;
    private static final String CLASS_PATH;

    /**
     * Only a line at this level opens an error block in the watcher; lines at every other level
     * are scanned for LOAD_RECORD_FLAG.
     */
    private static final String REPORT_LOG_LEVEL = "ERROR";

    /**
     * The flag of metrics in output
     */
    private static final String LOAD_RECORD_FLAG = "[LOAD_RECORD]";

    private static final String NODE_CONF_SUFFIX = "_node.properties";

    private static final String LOG_CONF_SUFFIX = "_log4j.properties";

    private static final String LOG_SUFFIX = ".log";

    private FlumeNodeConfig config;

    private File nodeConfFile;

    private File logConfFile;

    private Process nodeProcess;

    /**
     * Child heap in megabytes, e.g. 512 becomes -Xmx512M.
     */
    private int heapSize;

    private Gson gson;

    private DestNode destNode;

    private Thread watcher;

    /**
     * Errors and metrics gathered since the last getNodeLog call; the watcher thread writes it
     * while other callers read and clear it, hence logLock.
     */
    private SimpleNodeLog nodeLog;

    private Lock logLock;

    static {
        String separator = System.getProperty("file.separator");
        JAVA_BIN = System.getProperty("java.home") + separator + "bin" + separator + "java";
        CLASS_PATH = System.getProperty("java.class.path");
    }

    @Override
    protected void initNode() throws Exception {
        // Order matters: the files need the config, and the SimpleNodeLog needs destNode resolved
        // first.
        config = FlumeNodeConfigHelper.mkConfigFromJson(getNodeName(), getConfig());
        prepareFiles(config, getDataDir());
        heapSize = config.getHeapSize();
        gson = new Gson();
        queryDestNode();
        nodeLog = new SimpleNodeLog(getNodeName(), destNode, getNodeType());
        logLock = new ReentrantLock();
    }

    /**
     * The thread stops at end of stream, on an interrupt seen between lines, or on an IOException,
     * which is logged; a Gson syntax error is unchecked, so it ends the thread through the
     * uncaught exception handler.
     */
    private void startWatcher() {
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader br = new BufferedReader(
                        new InputStreamReader(nodeProcess.getErrorStream()));

                    String line;
                    // The leveled line that ended an error, still to be handled.
                    String pending = null;
                    // Interruption is only checked between lines; readLine blocks, so stopWatcher
                    // destroys the child after the interrupt, and its stream ends.
                    while (!Thread.interrupted()) {
                        if ((line = pending != null ? pending : br.readLine()) == null) {
                            LOGGER.warn("Process stdout EOF reached, the process may crashed. ");
                            break;
                        }
                        pending = null;

                        // A line with no level is dropped unless it follows an ERROR line.
                        String level = parseLevel(line);

                        if (level != null) {
                            // For error, try to find the next log level -
                            // merge all logs into one error message.
                            if (level.equals(REPORT_LOG_LEVEL)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(line).append(System.lineSeparator());

                                // Reads ahead until the next line carrying a level, or the end of
                                // the stream, and folds the lines in between, such as a stack
                                // trace, into one error; the line that ends the error is handled
                                // next as any other line.
                                while (true) {
                                    // Example: an ERROR line, two stack trace lines, then an INFO
                                    // line; the first three become one error and the INFO line is
                                    // kept in pending. At end of stream pending is null, and the
                                    // next readLine reports the end again.
                                    if ((line = br.readLine()) == null || parseLevel(line) != null) {
                                        String errMsg = sb.toString();
                                        logLock.lock();
                                        try {
                                            nodeLog.addNodeError(errMsg);
                                        } finally {
                                            logLock.unlock();
                                        }
                                        pending = line;
                                        break;
                                    }

                                    sb.append(line).append(System.lineSeparator());
                                }
                            } else {
                                // For a non-error line ending in "[LOAD_RECORD]{...}", everything
                                // after the flag is taken as the JSON text.
                                int lrPos = line.indexOf(LOAD_RECORD_FLAG);

                                if (lrPos != -1) {
                                    String recordJson = line.substring(lrPos + LOAD_RECORD_FLAG.length());

                                    LoadRecord record = gson.fromJson(recordJson, LoadRecord.class);

                                    logLock.lock();
                                    try {
                                        nodeLog.addMetrics(new FlumeMetricsAdaptor(record));
                                    } finally {
                                        logLock.unlock();
                                    }
                                }
                            }
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    LOGGER.error("Unable to get node log, exception follows. ", e);
                }
            }
        }, "FlumeNode - watcher");

        watcher.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
        watcher.start();
    }

    private void stopWatcher() {
        if (watcher != null) {
            watcher.interrupt();
            // The child goes after the interrupt, through its handle so that our end of its stream
            // stays open: the watcher reads to the end and stops.
            nodeProcess.toHandle().destroy();
            try {
                // The join waits until the watcher reaches the end of the stream; an interrupt of
                // the caller during the wait is restored rather than thrown.
                watcher.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            watcher = null;
        }
    }

    /**
     * A null destIP, or any failure of the lookup, leaves destNode as DestNode.UNKNOWN, so
     * initNode does not fail here.
     */
    private void queryDestNode() {
        String destIP = config.getDestIP();
        int destPort = config.getDestPort();

        if (destIP != null) {
            try {
                destNode = ReverseNameService.query(destIP, destPort, 2000L);
            } catch (InterruptedException | IOException | SerializationException e) {
                destNode = DestNode.UNKNOWN;
            }
        } else {
            destNode = DestNode.UNKNOWN;
        }
    }

    /**
     * Prepare the files including applying space, making dirs, and etc.
     *
     * @param config FlumeNodeConfig
     * @param dataDir The path of data dir
     * @throws IOException IOException
     */
    private void prepareFiles(FlumeNodeConfig config, File dataDir)
        throws IOException {
        // For data dir /data and node n1 this gives /data/conf_node/n1_node.properties and
        // /data/conf_log4j/n1_log4j.properties, and the log path /data/log/n1.log, which is not
        // created here.
        nodeConfFile = new File(dataDir.getCanonicalPath() + File.separator + "conf_node"
            + File.separator + config.getNodeName() + NODE_CONF_SUFFIX);
        logConfFile = new File(dataDir.getCanonicalPath() + File.separator + "conf_log4j"
            + File.separator + config.getNodeName() + LOG_CONF_SUFFIX);

        String logPath = dataDir.getCanonicalPath() + File.separator + "log"
            + File.separator + config.getNodeName() + LOG_SUFFIX;

        // Each file is emptied or created before it is written, so a conf left by an earlier run
        // with the same name is replaced.
        createForcibly(nodeConfFile);
        writeNodeConf(config.getNodeConfProperties(), nodeConfFile);
        createForcibly(logConfFile);
        writeLogConf(logPath, logConfFile);
    }

    @Override
    public void startNode() throws IOException {
        // The canonical paths need the files from initNode; --no-reload-conf keeps the child on
        // the conf written at init.
        ProcessBuilder processBuilder = new ProcessBuilder(
            JAVA_BIN,
            "-Dlog4j.configuration=file:" + logConfFile.getCanonicalPath(),
            "-Xmx" + heapSize + "M",
            "-cp", CLASS_PATH,
            Application.class.getName(),
            "-n", getNodeName(),
            "-f", nodeConfFile.getCanonicalPath(),
            "--no-reload-conf");
        nodeProcess = processBuilder.start();

        // A failed start throws before the state or the watcher changes.
        logLock.lock();
        try {
            nodeLog.updateNodeState(NodeLog.State.RUNNING);
        } finally {
            logLock.unlock();
        }

        startWatcher();
    }

    @Override
    public void stopNode() throws InterruptedException, IOException {
        // Watcher is interrupted before the process is destroyed, so late output from the dying
        // process is not recorded.
        stopWatcher();

        logLock.lock();
        try {
            nodeLog.updateNodeState(NodeLog.State.STOPPED);
        } finally {
            logLock.unlock();
        }

        // destroy and waitFor block until the child has exited before the reference is dropped; a
        // repeated stopNode finds null and skips this.
        if (nodeProcess != null) {
            nodeProcess.destroy();
            nodeProcess.waitFor();
            nodeProcess = null;
        }
    }

    @Override
    public void cleanup() {
        // Only the two conf files are removed, and the log and its backups stay. Both deletes run
        // even when the first one fails.
        boolean nodeConfDeleted = nodeConfFile.delete();
        boolean logConfDeleted = logConfFile.delete();
        if (!nodeConfDeleted || !logConfDeleted) {
            LOGGER.warn("Failed to clean config files.");
        }
    }

    @Override
    public NodeLog getNodeLog() {
        // Copy

        logLock.lock();
        try {
            // The copy and the clear happen under one lock hold, so no record the watcher adds
            // falls between them; each call returns only what arrived since the previous one.
            NodeLog result = new SimpleNodeLog(nodeLog);

            nodeLog.clearNodeError();
            nodeLog.clearMetricsList();

            return result;
        } finally {
            logLock.unlock();
        }
    }

    @Override
    public int getBoundPort() {
        return config.getBoundPort();
    }

    /**
     * Implementation:
     *
     * Lines on stderr follow the console pattern "%d (%t) [%p - %l] %m%n",
     * so the string between the first '[' outside parentheses and the next ' ' is the level.
     *
     * @param line One line of log
     * @return The log level ({INFO, WARN, ERROR, DEBUG, ...} or null)
     */
    private String parseLevel(String line) {
        // state 0 and positive values count open parentheses, and -1 means a '[' was seen at depth
        // 0. Case 0 falls through into default, so a '(' at depth 0 also raises the depth.
        // Example: "(main) [ERROR - A.run(A.java:5)] x": '(' gives 1, ')' gives 0, '[' gives -1,
        // then "ERROR" is returned. A '[' inside the thread name is skipped because the depth is
        // above 0.
        int state = 0;
        char ch;
        for (int i = 0; i < line.length(); i++) {
            ch = line.charAt(i);
            switch (state) {
                case -1: {
                    // Read the level
                    StringBuilder sb = new StringBuilder();
                    for (int j = i; j < line.length(); j++) {
                        ch = line.charAt(j);
                        if (ch == ' ') {
                            return sb.toString();
                        } else {
                            sb.append(ch);
                        }
                    }
                    sb.append(ch);  // Last char
                    state = -2; // Not likely to reach here
                    break;
                }
                case 0: {
                    // Waiting for '['
                    if (ch == '[')
                        state = -1;
                }

                default: {
                    if (ch == '(') {
                        state += 1;
                    } else if (ch == ')') {
                        state -= 1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Properties.store writes the entries under the warning header, and try-with-resources closes
     * the file even when store throws.
     */
    private void writeNodeConf(Properties nodeConfProperties, File nodeConfFile) throws IOException {
        try (PrintWriter pw = new PrintWriter(
            new OutputStreamWriter(
                new FileOutputStream(nodeConfFile)))) {
            nodeConfProperties.store(pw, warningComments());
        }
    }

    private void writeLogConf(String logPath, File logConfFile) throws IOException {
        // Limit size and count to prevent the disk get filled.

        Properties logConfProperties = new Properties();
        // The root logger passes INFO and above to both appenders, so DEBUG lines never reach the
        // watcher.
        logConfProperties.put("log4j.rootLogger", "INFO, LOGFILE, console");
        logConfProperties.put("log4j.appender.LOGFILE", "org.apache.log4j.RollingFileAppender");
        // With 100MB files and 10 backups, the file log stays near 1.1GB per node: the current
        // file plus ten rolled ones.
        logConfProperties.put("log4j.appender.LOGFILE.MaxFileSize", "100MB");
        logConfProperties.put("log4j.appender.LOGFILE.MaxBackupIndex", "10");
        logConfProperties.put("log4j.appender.LOGFILE.File", logPath);
        logConfProperties.put("log4j.appender.LOGFILE.layout", "org.apache.log4j.PatternLayout");
        logConfProperties.put(
            "log4j.appender.LOGFILE.layout.ConversionPattern",
            "%d{dd MMM yyyy HH:mm:ss,SSS} %-5p [%t] (%C.%M:%L) %x - %m%n");
        logConfProperties.put("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
        // The watcher reads System.err, and parseLevel depends on this pattern; changing the
        // target or the pattern stops error and metrics capture.
        logConfProperties.put("log4j.appender.console.target", "System.err");
        logConfProperties.put("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
        logConfProperties.put(
            "log4j.appender.console.layout.ConversionPattern",
            "%d (%t) [%p - %l] %m%n");

        try (PrintWriter pw = new PrintWriter(
            new OutputStreamWriter(
                new FileOutputStream(logConfFile)))) {
            logConfProperties.store(pw, warningComments());
        }
    }

    private String warningComments() {
        return "This conf is generated by MLP node executor, "
            + "DO NOT CHANGE ANYTHING except you know exactly what you are doing. ";
    }

    /**
     * Leaves an empty file at the path. mkdirs returns false when the dirs already exist, so the
     * info line appears only for new dirs. Each failed step throws an IOException with no message.
     */
    private void createForcibly(File file) throws IOException {
        if (file.exists()) {
            if (!file.delete() || !file.createNewFile())
                throw new IOException();
        } else {
            if (file.getParentFile().mkdirs()) {
                LOGGER.info("Make new dir: " + file.getParent());
            }
            if (!file.createNewFile())
                throw new IOException();
        }
    }
}
