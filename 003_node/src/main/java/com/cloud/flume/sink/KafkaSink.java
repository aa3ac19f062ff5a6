package com.cloud.flume.sink;

import org.apache.flume.Context;

/**
 * Flume's Kafka sink, configured by the options "kafka.broker.list", "topic", "compression.codec" and
 * "batch-size", which are put under the keys of Flume's sink before it reads them.
 */
public class KafkaSink extends org.apache.flume.sink.kafka.KafkaSink {
    private static final String[][] KEYS = {
        {"kafka.broker.list", "kafka.bootstrap.servers"},
        {"topic", "kafka.topic"},
        {"compression.codec", "kafka.producer.compression.type"},
        {"batch-size", "flumeBatchSize"}};

    @Override
    public void configure(Context context) {
        // Copies each option to Flume's key only when it is set, e.g. "batch-size" to
        // "flumeBatchSize". This must run before super.configure, which reads the Flume keys.
        for (String[] key : KEYS) {
            String value = context.getString(key[0]);
            if (value != null) {
                context.put(key[1], value);
            }
        }
        super.configure(context);
    }
}
