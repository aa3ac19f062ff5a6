package com.cloud.dc.node.remotelinux;

import com.cloud.dc.exception.NodeConfigException;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The config of a remote Linux agent node, read from the node's "Config" JSON object, e.g.
 * {"FlumeAddr": "127.0.0.1", "FlumePort": "41414", "LocalThriftServerPort": "42424",
 * "RemoteLinux": {"web01": ["/var/log/app.log"]}}; numbers are strings.
 */
public class LinuxAgentNodeConfig {
    private static final Gson GSON = new Gson();

    /**
     * The JSON given to the agent program.
     */
    final String logCollectorConf;

    /**
     * The "RemoteLinux" object as JSON: machine name to its log paths.
     */
    final String remoteLinuxCfg;

    private final String flumeAddr;
    private final int flumePort;
    private final int localThriftServerPort;
    private final String machineStatusPath;

    public LinuxAgentNodeConfig(String json, String dataDirPath) throws NodeConfigException {
        // Raw map: Gson reads JSON numbers as Double, which the String casts below reject, so port
        // values must be JSON strings.
        Map jsonObj = GSON.fromJson(json, Map.class);
        Object remoteLinux = jsonObj.get("RemoteLinux");
        // "RemoteLinux" is the only required key; the others may be absent.
        if (remoteLinux == null) {
            throw new NodeConfigException();
        }
        flumeAddr = (String) jsonObj.get("FlumeAddr");
        flumePort = parseInt((String) jsonObj.get("FlumePort"));
        localThriftServerPort = parseInt((String) jsonObj.get("LocalThriftServerPort"));
        // Written back as compact JSON, e.g. {"web01":["/var/log/app.log"]}.
        remoteLinuxCfg = GSON.toJson(remoteLinux);

        // Plain concatenation, so dataDirPath has no trailing slash: "/data" gives
        // "/data/linux_agent/conf/".
        String confDir = dataDirPath + "/linux_agent/conf/";
        machineStatusPath = confDir + "linuxMachineStatus.json";
        // Insertion order keeps the keys of the written JSON in this order.
        Map<String, Object> collectorConf = new LinkedHashMap<>();
        collectorConf.put("FlumeAddr", flumeAddr);
        // Ports are written as JSON numbers here, unlike the strings read in; an absent one is -1.
        collectorConf.put("FlumePort", flumePort);
        collectorConf.put("LocalThriftServerPort", localThriftServerPort);
        collectorConf.put("RemoteLinuxConfig", confDir + "remoteLinuxConfig.json");
        collectorConf.put("LinuxMachineStatus", machineStatusPath);
        logCollectorConf = GSON.toJson(collectorConf);
    }

    public String getFlumeAddr() {
        return flumeAddr;
    }

    public int getFlumePort() {
        return flumePort;
    }

    public int getLocalThriftServerPort() {
        return localThriftServerPort;
    }

    public String getMachineStatusPath() {
        return machineStatusPath;
    }

    /**
     * An absent number is -1; a bad one is a NodeConfigException.
     */
    private static int parseInt(String str) throws NodeConfigException {
        // Absent differs from malformed: only a present, non-numeric value fails.
        if (str == null) {
            return -1;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new NodeConfigException(e);
        }
    }
}
