package com.cloud.dc.node.flume;

import com.cloud.dc.exception.NodeConfigException;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Properties;

/**
 * A utility to generate configuration file.
 */
public class FlumeNodeConfigHelper {
    /**
     * These names fill the node's sources/channels/sinks lists and also form the middle segment of
     * every option key, so node "a1" gets keys such as "a1.sources.SRC0.type".
     */
    public static final String SRC_NAME = "SRC0";
    public static final String CH_NAME = "CH0";
    public static final String SINK_NAME = "SINK0";

    public static final String TYPE_FILE_SOURCE = "com.cloud.flume.source.FileSource";
    public static final String TYPE_SYSLOG_SOURCE = "com.cloud.flume.source.SyslogUDPSource";
    public static final String TYPE_AVRO_SOURCE = "avro";
    public static final String TYPE_THRIFT_SOURCE = "thrift";
    public static final String TYPE_KAFKA_SINK = "com.cloud.flume.sink.KafkaSink";
    public static final String TYPE_AVRO_SINK = "avro";
    public static final String TYPE_LOGGER_SINK = "logger";
    public static final String TYPE_NULL_SINK = "null";
    public static final String TYPE_HEADER_INTERCEPTOR = "com.cloud.flume.interceptor.HeaderInterceptor$Builder";
    public static final String TYPE_MEMORY_CHANNEL = "memory";

    private static final Gson GSON = new Gson();

    private String nodeName;
    private Properties nodeConfProperties;
    /**
     * Set by addSrc and addSink to allow one source and one sink per helper; mkConfig checks both.
     */
    private boolean srcPresented;
    private boolean sinkPresented;

    /**
     * Defaults to 200 in defaultOptions and is passed unchanged to FlumeNodeConfig.
     */
    private int heapSize;
    /**
     * Only toNextNode sets destIP and destPort, and only fromLastNode or fromRemote set boundPort;
     * null and -1 mean not set.
     */
    private String destIP;
    private int destPort;
    private int boundPort;

    public FlumeNodeConfigHelper(String nodeName) {
        this.nodeName = nodeName;
        nodeConfProperties = new Properties();
        nodeConfProperties.put(nodeName + ".sources", SRC_NAME);
        nodeConfProperties.put(nodeName + ".channels", CH_NAME);
        nodeConfProperties.put(nodeName + ".sinks", SINK_NAME);

        // In Flume a source lists its "channels" (plural) while a sink names a single "channel".
        srcOption("channels", CH_NAME);
        sinkOption("channel", CH_NAME);
        // This must run after nodeName and the Properties are set, because every option key is
        // prefixed with nodeName. It also registers the default interceptor as itc0, so later
        // interceptors get itc1, itc2 and so on.
        defaultOptions();

        destIP = null;
        destPort = -1;
        boundPort = -1;
    }

    public FlumeNodeConfig mkConfig() throws NodeConfigException {
        // Throws NodeConfigException unless both a source and a sink were added.
        checkNodeAvailability();
        return new FlumeNodeConfig(nodeName, heapSize, destIP, destPort, boundPort, nodeConfProperties);
    }

    public FlumeNodeConfigHelper fromFile(String path) throws NodeConfigException {
        // The slot is claimed before any key is written, so a second source call throws without
        // overwriting the first source's options.
        addSrc();
        srcOption("type", TYPE_FILE_SOURCE);
        srcOption("path", path);
        return this;
    }

    public FlumeNodeConfigHelper fromDirectory(String dir) throws NodeConfigException {
        addSrc();
        srcOption("type", TYPE_FILE_SOURCE);
        srcOption("dir", dir);
        return this;
    }

    public FlumeNodeConfigHelper fromSyslog(int port) throws NodeConfigException {
        addSrc();
        srcOption("type", TYPE_SYSLOG_SOURCE);
        srcOption("port", String.valueOf(port));
        return this;
    }

    public FlumeNodeConfigHelper fromLastNode(int port) throws NodeConfigException {
        addSrc();
        srcOption("type", TYPE_AVRO_SOURCE);
        // Listens on all interfaces, and the port is recorded in boundPort so it reaches
        // FlumeNodeConfig.
        srcOption("bind", "0.0.0.0");
        srcOption("port", String.valueOf(port));

        boundPort = port;
        return this;
    }

    public FlumeNodeConfigHelper fromRemote(int port) throws NodeConfigException {
        addSrc();
        srcOption("type", TYPE_THRIFT_SOURCE);
        srcOption("bind", "0.0.0.0");
        srcOption("port", String.valueOf(port));

        boundPort = port;
        return this;
    }

    public FlumeNodeConfigHelper toKafka(String broker, String topic, boolean compress) throws NodeConfigException {
        addSink();
        sinkOption("type", TYPE_KAFKA_SINK);
        sinkOption("kafka.broker.list", broker);
        sinkOption("topic", topic);
        // Only two codec values are written: "snappy" when compress is true, otherwise "none".
        sinkOption("compression.codec", compress ? "snappy" : "none");
        return this;
    }

    public FlumeNodeConfigHelper toNextNode(String hostname, int port) throws NodeConfigException {
        addSink();
        sinkOption("type", TYPE_AVRO_SINK);
        sinkOption("hostname", hostname);
        sinkOption("port", String.valueOf(port));
        // The hostname is stored exactly as given and is not resolved; from the JSON path it can
        // be null.
        destIP = hostname;
        destPort = port;
        return this;
    }

    public FlumeNodeConfigHelper toLog() throws NodeConfigException {
        addSink();
        sinkOption("type", TYPE_LOGGER_SINK);
        return this;
    }

    public FlumeNodeConfigHelper toNull() throws NodeConfigException {
        addSink();
        sinkOption("type", TYPE_NULL_SINK);
        return this;
    }

    // batch-size from source -> channel -> sink
    public FlumeNodeConfigHelper batchSize(int batchSize) {
        // The constructor already called this with 500, so a later call overwrites all three keys
        // with the new value.
        String bs = String.valueOf(batchSize);
        srcOption("batch-size", bs);
        chOption("transactionCapacity", bs);
        sinkOption("batch-size", bs);
        return this;
    }

    // capacity of the channel
    public FlumeNodeConfigHelper channelSize(int channelSize) {
        chOption("capacity", String.valueOf(channelSize));
        return this;
    }

    public FlumeNodeConfigHelper setLogType(String type) {
        // Each call adds another interceptor instead of replacing one, so two calls leave two
        // header interceptors on the source.
        int i = newItc();
        itcOption(i, "type", TYPE_HEADER_INTERCEPTOR);
        itcOption(i, "sourcetype", type);
        return this;
    }

    public FlumeNodeConfigHelper setLogTypeMapping(Map mapping) {
        int i = newItc();
        itcOption(i, "type", TYPE_HEADER_INTERCEPTOR);
        // The whole map is stored as a single JSON string value under the interceptor's
        // sourcetypemap key.
        itcOption(i, "sourcetypemap", GSON.toJson(mapping));
        return this;
    }

    public FlumeNodeConfigHelper heapSize(int heapSize) {
        this.heapSize = heapSize;
        return this;
    }

    private void defaultOptions() {
        chOption("type", TYPE_MEMORY_CHANNEL);
        channelSize(100000);
        itcOption(newItc(),
                "type", "com.cloud.flume.interceptor.LoadRecordInterceptor$Builder");
        batchSize(500);
        heapSize = 200;
    }

    // Interceptors are listed as "itc0 itc1 ..."; the new one takes the index after the last listed.
    private int newItc() {
        int ret;
        String availableItc = nodeConfProperties.getProperty(nodeName + ".sources." + SRC_NAME + ".interceptors");
        if (availableItc == null) {
            ret = 0;
            srcOption("interceptors", "itc" + ret);
        } else {
            // Trace: for "itc0 itc1", lastIndexOf('c') points into "itc1", the substring "1"
            // parses to 1, ret becomes 2, and the list becomes "itc0 itc1 itc2".
            ret = Integer.parseInt(availableItc.substring(availableItc.lastIndexOf('c') + 1, availableItc.length())) + 1;
            srcOption("interceptors", availableItc + " itc" + ret);
        }
        return ret;
    }

    private void srcOption(String k, String v) {
        nodeConfProperties.put(nodeName + ".sources." + SRC_NAME + "." + k, v);
    }

    private void chOption(String k, String v) {
        nodeConfProperties.put(nodeName + ".channels." + CH_NAME + "." + k, v);
    }

    private void sinkOption(String k, String v) {
        nodeConfProperties.put(nodeName + ".sinks." + SINK_NAME + "." + k, v);
    }

    private void itcOption(int i, String k, String v) {
        // For example, i=1 and k="type" give the key "<node>.sources.SRC0.interceptors.itc1.type".
        srcOption("interceptors.itc" + i + '.' + k, v);
    }

    private void addSrc() throws NodeConfigException {
        if (srcPresented)
            throw new NodeConfigException();
        else
            srcPresented = true;
    }

    private void addSink() throws NodeConfigException {
        if (sinkPresented)
            throw new NodeConfigException();
        else
            sinkPresented = true;
    }

    private void checkNodeAvailability() throws NodeConfigException {
        // This also catches JSON input whose required field, such as Path, Port or Broker, was
        // absent, since those cases add no source or sink.
        if (!srcPresented || !sinkPresented)
            throw new NodeConfigException();
    }

    public static FlumeNodeConfig mkConfigFromJson(String nodeName, String json) throws NodeConfigException {
        // Gson turns JSON numbers into Double, so the casts to String below require ports and
        // sizes to be JSON strings such as "5140".
        Map jsonObj = GSON.fromJson(json, Map.class);

        FlumeNodeConfigHelper helper = new FlumeNodeConfigHelper(nodeName);

        {
            // The "Source" object must be present, because srcObj is used without a null check.
            Map srcObj = (Map) jsonObj.get("Source");
            String srcType = (String) srcObj.get("Type");
            // Everything below, including sink, log type and sizes, is nested in this check. With
            // no source Type the rest is skipped and mkConfig then throws for the missing source
            // and sink.
            if (srcType != null) {
                switch (srcType) {
                    case "file": {
                        String path = (String) srcObj.get("Path");
                        if (path != null)
                            helper.fromFile(path);
                        break;
                    }
                    case "dir": {
                        String path = (String) srcObj.get("Path");
                        if (path != null)
                            helper.fromDirectory(path);
                        break;
                    }
                    case "syslog": {
                        String portStr = (String) srcObj.get("Port");
                        if (portStr != null) {
                            int port = parseInt(portStr);
                            helper.fromSyslog(port);
                        }
                        break;
                    }
                    case "remote": {
                        String portStr = (String) srcObj.get("Port");
                        if (portStr != null) {
                            int port = parseInt(portStr);
                            helper.fromRemote(port);
                        }
                        break;
                    }
                    case "last_node": {
                        String portStr = (String) srcObj.get("Port");
                        if (portStr != null) {
                            int port = parseInt(portStr);
                            helper.fromLastNode(port);
                        }
                        break;
                    }
                    // An unknown source type fails at once, before the sink is read.
                    default:
                        throw new NodeConfigException();
                }

                {
                    Map sinkObj = (Map) jsonObj.get("Sink");
                    // As with Source, the "Sink" object must be present.
                    String sinkType = (String) sinkObj.get("Type");
                    if (sinkType != null) {
                        switch (sinkType) {
                            case "kafka": {
                                String broker = (String) sinkObj.get("Broker");
                                String topic = (String) sinkObj.get("Topic");
                                String compress = (String) sinkObj.get("Compress");
                                if (broker != null && topic != null) {
                                    if (compress != null) {
                                        // Any value other than a case-insensitive "true", such as
                                        // "yes", turns compression off.
                                        boolean enableCompression = compress.equalsIgnoreCase("True");
                                        helper.toKafka(broker, topic, enableCompression);
                                    }
                                    else
                                        helper.toKafka(broker, topic, false);
                                }
                                break;
                            }
                            case "next_node": {
                                String hostName = (String) sinkObj.get("HostName");
                                String portStr = (String) sinkObj.get("Port");
                                // Without Port no sink is added, while a missing HostName is
                                // passed on as null.
                                if (portStr != null) {
                                    int port = parseInt(portStr);
                                    helper.toNextNode(hostName, port);
                                }
                                break;
                            }
                            // The logger and null sinks read no further fields.
                            case "logger":
                                helper.toLog();
                                break;
                            case "null":
                                helper.toNull();
                                break;
                            default:
                                throw new NodeConfigException();
                        }
                    }
                }

                {
                    String logType = (String) jsonObj.get("LogType");
                    Map mapping = (Map) jsonObj.get("LogTypeMapping");
                    // LogType and LogTypeMapping exclude each other: giving both throws, and
                    // giving neither leaves only the default itc0 interceptor.
                    if (logType != null && mapping != null)
                        throw new NodeConfigException();
                    else if (logType != null)
                        helper.setLogType(logType);
                    else if (mapping != null)
                        helper.setLogTypeMapping(mapping);
                }

                {
                    // Each size is optional; when absent, the defaults from the constructor stay
                    // (batch 500, capacity 100000, heap 200).
                    String batchSize = (String) jsonObj.get("BatchSize");
                    if (batchSize != null)
                        helper.batchSize(parseInt(batchSize));
                }
                {
                    String channelSize = (String) jsonObj.get("ChannelSize");
                    if (channelSize != null)
                        helper.channelSize(parseInt(channelSize));
                }
                {
                    String heapSize = (String) jsonObj.get("HeapSize");
                    if (heapSize != null)
                        helper.heapSize(parseInt(heapSize));
                }
            }
        }

        // Final check: a source or sink skipped above because a field was missing raises
        // NodeConfigException here.
        return helper.mkConfig();
    }

    /**
     * Wraps NumberFormatException so callers only deal with NodeConfigException; for example "abc"
     * or "" fails with the parse error as its cause.
     */
    private static int parseInt(String str) throws NodeConfigException {
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            throw new NodeConfigException(e);
        }
    }
}
