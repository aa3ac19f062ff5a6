/*
 * Runs the Flume plugins in-process without an agent. FileSource feeds a MemoryChannel through a
 * ChannelProcessor, and HeaderInterceptor is built through its Builder. KafkaSink is configured
 * and then inspected through a subclass that exposes its Kafka properties.
 */
package com.cloud.flume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cloud.flume.interceptor.HeaderInterceptor;
import com.cloud.flume.sink.KafkaSink;
import com.cloud.flume.source.FileSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.PollableSource.Status;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlumePluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileSourceReadsCompleteLinesInBatchesAndFollowsTheFile() throws Exception {
        File file = tmp.newFile("app.log");
        // The file starts with three full lines and an unterminated "part".
        append(file, "a\nb\nc\npart");
        MemoryChannel channel = new MemoryChannel();
        Configurables.configure(channel, new Context());
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(Collections.singletonList(channel));
        FileSource source = new FileSource();
        source.setChannelProcessor(new ChannelProcessor(selector));
        Context context = new Context();
        context.put("path", file.getPath());
        // A batch size of 2 splits the three full lines over two polls.
        context.put("batch-size", "2");
        source.configure(context);
        source.start();

        // The first poll delivers a and b.
        assertEquals(Status.READY, source.process());
        // The second poll delivers c and holds back the partial "part".
        assertEquals(Status.READY, source.process());
        // No complete line is left, so the source backs off.
        assertEquals(Status.BACKOFF, source.process());
        // Completing the line lets the next poll deliver "partial", reread from its first byte.
        append(file, "ial\n");
        assertEquals(Status.READY, source.process());

        List<String> bodies = new ArrayList<>();
        // MemoryChannel needs a transaction around take, and take returns null once the channel is
        // empty.
        Transaction transaction = channel.getTransaction();
        transaction.begin();
        for (Event event; (event = channel.take()) != null; ) {
            bodies.add(new String(event.getBody()));
            assertEquals("app.log", event.getHeaders().get("file"));
        }
        transaction.commit();
        transaction.close();
        // The order matches the file, and the two reads of "part" produce no duplicate.
        assertEquals(Arrays.asList("a", "b", "c", "partial"), bodies);
    }

    @Test
    public void headerInterceptorMapsFileNamesToSourceTypes() {
        HeaderInterceptor.Builder builder = new HeaderInterceptor.Builder();
        Context context = new Context();
        context.put("sourcetypemap", "{\"a.log\": \"apache\"}");
        builder.configure(context);
        Interceptor interceptor = builder.build();
        // The headers go in a mutable HashMap because the interceptor puts into them.
        Event a = EventBuilder.withBody(new byte[0], new HashMap<>(Collections.singletonMap("file", "a.log")));
        Event b = EventBuilder.withBody(new byte[0], new HashMap<>(Collections.singletonMap("file", "b.log")));

        interceptor.intercept(Arrays.asList(a, b));
        assertEquals("apache", a.getHeaders().get("sourcetype"));
        // b.log is not in the map, so it gets no header.
        assertNull(b.getHeaders().get("sourcetype"));
    }

    @Test
    public void kafkaSinkTakesTheNodeConfigKeys() {
        Context context = new Context();
        context.put("kafka.broker.list", "127.0.0.1:9092");
        context.put("topic", "logs");
        context.put("compression.codec", "snappy");
        context.put("batch-size", "50");
        KafkaSinkProbe sink = new KafkaSinkProbe();
        sink.configure(context);

        // The node keys must arrive under Flume's own keys. Flume's sink hands the kafka.producer
        // settings on without their prefix, as compression.type shows.
        assertEquals("logs", sink.getTopic());
        assertEquals(50, sink.getBatchSize());
        assertEquals("127.0.0.1:9092", sink.kafkaProps().get("bootstrap.servers"));
        assertEquals("snappy", sink.kafkaProps().get("compression.type"));
    }

    /**
     * Opens with APPEND, so the file must already exist; tmp.newFile creates it.
     */
    private static void append(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(), StandardOpenOption.APPEND);
    }

    /**
     * Subclasses only to call getKafkaProps from the test.
     */
    private static class KafkaSinkProbe extends KafkaSink {
        Properties kafkaProps() {
            return getKafkaProps();
        }
    }
}
