/*
 * STAND-IN for the remote log agent program com.agent.core.RemoteLogAgent. That program is not this
 * product's and no registry serves it: it collects logs from remote Linux machines, so it is not
 * rebuilt here. This stand-in lets a REMOTE_LINUX_AGENT node run: it reads each configured log path
 * on this machine in place of the remote one.
 */
package com.agent.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.FlumeException;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.EventBuilder;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Every 5 seconds, for each machine and log path of remoteLinuxConfig.json, reads the lines new since
 * the last pass, sends them to the Flume thrift source at FlumeAddr:FlumePort when both are set,
 * rewrites linuxMachineStatus.json and logs one INFO line for the pass.
 * Usage: RemoteLogAgent path/to/logCollectorConf.json
 */
public class RemoteLogAgent {
    private static final Logger LOGGER = Logger.getLogger(RemoteLogAgent.class);
    private static final long PERIOD_MILLIS = 5000L;
    private static final Gson GSON = new Gson();

    private final Map<String, List<String>> remoteLinux;
    private final File statusFile;
    private final String flumeAddr;
    private final int flumePort;
    private final Map<String, Long> counts = new HashMap<>();
    private final Map<String, Long> offsets = new HashMap<>();
    private RpcClient client;

    public RemoteLogAgent(Map conf) throws IOException {
        remoteLinux = GSON.fromJson(read(new File((String) conf.get("RemoteLinuxConfig"))),
            new TypeToken<Map<String, List<String>>>() {
            }.getType());
        statusFile = new File((String) conf.get("LinuxMachineStatus"));
        flumeAddr = (String) conf.get("FlumeAddr");
        flumePort = ((Number) conf.get("FlumePort")).intValue();
    }

    public static void main(String[] args) throws Exception {
        File confFile = new File(args[0]);
        PropertyConfigurator.configure(new File(confFile.getParentFile(), "log4j.properties").getPath());
        RemoteLogAgent agent = new RemoteLogAgent(GSON.fromJson(read(confFile), Map.class));
        while (true) {
            agent.pass();
            Thread.sleep(PERIOD_MILLIS);
        }
    }

    void pass() throws IOException {
        List<Event> events = new ArrayList<>();
        Map<String, Long> newOffsets = new HashMap<>();
        Map<String, Long> newCounts = new HashMap<>();
        for (Map.Entry<String, List<String>> machine : remoteLinux.entrySet()) {
            for (String path : machine.getValue()) {
                String key = machine.getKey() + "\n" + path;
                try {
                    List<String> lines = new ArrayList<>();
                    newOffsets.put(key, readLines(new File(path), offsets.getOrDefault(key, 0L), lines));
                    newCounts.put(key, counts.getOrDefault(key, 0L) + lines.size());
                    for (String line : lines) {
                        events.add(EventBuilder.withBody(line, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    LOGGER.error("Cannot read log " + path + " of " + machine.getKey(), e);
                }
            }
        }
        if (send(events)) {
            offsets.putAll(newOffsets);
            counts.putAll(newCounts);
        }
        writeStatus();
        LOGGER.info("Pass done, " + events.size() + " new lines. ");
    }

    private boolean send(List<Event> events) {
        if (flumeAddr == null || flumePort < 0 || events.isEmpty()) {
            return true;
        }
        try {
            if (client == null) {
                client = RpcClientFactory.getThriftInstance(flumeAddr, flumePort);
            }
            client.appendBatch(events);
            return true;
        } catch (FlumeException | EventDeliveryException e) {
            LOGGER.error("Cannot send to Flume at " + flumeAddr + ":" + flumePort, e);
            if (client != null) {
                client.close();
                client = null;
            }
            return false;
        }
    }

    /**
     * Writes {"machine": {"log_info": {"path": {"log_count": n, "offset": m}}}} to a temporary file,
     * then renames it over the status file.
     */
    private void writeStatus() throws IOException {
        Map<String, Object> status = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> machine : remoteLinux.entrySet()) {
            Map<String, Object> logInfo = new LinkedHashMap<>();
            for (String path : machine.getValue()) {
                String key = machine.getKey() + "\n" + path;
                Map<String, Object> log = new LinkedHashMap<>();
                log.put("log_count", counts.getOrDefault(key, 0L));
                log.put("offset", offsets.getOrDefault(key, 0L));
                logInfo.put(path, log);
            }
            status.put(machine.getKey(), Map.of("log_info", logInfo));
        }
        File tmp = new File(statusFile.getPath() + ".tmp");
        Files.write(tmp.toPath(), GSON.toJson(status).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), statusFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Adds the complete lines after offset and returns the offset after them.
     */
    private static long readLines(File file, long offset, List<String> lines) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.getChannel().position(offset);
            InputStream in = new BufferedInputStream(fis);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    offset += line.size() + 1;
                    lines.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }
        return offset;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
