/*
 * Checks how FlumeNodeConfigHelper.mkConfigFromJson turns a node's JSON into Flume agent
 * properties, and which configs it refuses. The properties are keyed by the agent name and the
 * component names SRC0, SINK0 and CH0.
 */
package com.cloud.dc.node.flume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cloud.dc.exception.NodeConfigException;

import java.util.Properties;

import org.junit.Test;

public class FlumeNodeConfigHelperTest {

    @Test
    public void fileSourceWithKafkaSink() throws Exception {
        // The JSON keys Path, Broker, Topic and BatchSize become the option names that FileSource
        // and KafkaSink read.
        FlumeNodeConfig config = FlumeNodeConfigHelper.mkConfigFromJson("n1", "{\"Source\": {\"Type\": \"file\", "
            + "\"Path\": \"/var/log/a.log\"}, \"Sink\": {\"Type\": \"kafka\", \"Broker\": \"127.0.0.1:9092\", "
            + "\"Topic\": \"logs\", \"Compress\": \"true\"}, \"BatchSize\": \"50\"}");
        Properties p = config.getNodeConfProperties();
        assertEquals("com.cloud.flume.source.FileSource", p.get("n1.sources.SRC0.type"));
        assertEquals("/var/log/a.log", p.get("n1.sources.SRC0.path"));
        assertEquals("com.cloud.flume.sink.KafkaSink", p.get("n1.sinks.SINK0.type"));
        assertEquals("127.0.0.1:9092", p.get("n1.sinks.SINK0.kafka.broker.list"));
        assertEquals("logs", p.get("n1.sinks.SINK0.topic"));
        // A "Compress" value of "true" becomes the snappy codec.
        assertEquals("snappy", p.get("n1.sinks.SINK0.compression.codec"));
        assertEquals("50", p.get("n1.sinks.SINK0.batch-size"));
        // BatchSize also sets the channel's transactionCapacity, so one batch fits in one channel
        // transaction.
        assertEquals("50", p.get("n1.channels.CH0.transactionCapacity"));
        // The source gets LoadRecordInterceptor as itc0 without any config asking for it.
        assertEquals("itc0", p.get("n1.sources.SRC0.interceptors"));
        assertEquals("com.cloud.flume.interceptor.LoadRecordInterceptor$Builder", p.get("n1.sources.SRC0.interceptors.itc0.type"));
        // With no heap option given, the heap size is 200.
        assertEquals(200, config.getHeapSize());
    }

    @Test
    public void remoteSourceBindsItsPort() throws Exception {
        FlumeNodeConfig config = FlumeNodeConfigHelper.mkConfigFromJson("n1",
            "{\"Source\": {\"Type\": \"remote\", \"Port\": \"41414\"}, \"Sink\": {\"Type\": \"null\"}}");
        // A remote source reports the port it listens on as the node's bound port.
        assertEquals(41414, config.getBoundPort());
    }

    @Test
    public void incompleteOrBadConfigsAreRefused() {
        String file = "\"Source\": {\"Type\": \"file\", \"Path\": \"/a\"}";
        String logger = "\"Sink\": {\"Type\": \"logger\"}";
        // In order: a source without Type, a sink without Type, an unknown source type, LogType
        // together with LogTypeMapping, and a non-numeric port.
        String[] configs = {
            "{\"Source\": {}, " + logger + "}",
            "{" + file + ", \"Sink\": {}}",
            "{\"Source\": {\"Type\": \"ftp\"}, " + logger + "}",
            "{" + file + ", " + logger + ", \"LogType\": \"t\", \"LogTypeMapping\": {\"a\": \"b\"}}",
            "{\"Source\": {\"Type\": \"syslog\", \"Port\": \"x\"}, " + logger + "}"};
        for (String json : configs) {
            // The JSON is the failure message, so a failure names the config that was wrongly
            // accepted.
            assertThrows(json, NodeConfigException.class, () -> FlumeNodeConfigHelper.mkConfigFromJson("n1", json));
        }
    }
}
