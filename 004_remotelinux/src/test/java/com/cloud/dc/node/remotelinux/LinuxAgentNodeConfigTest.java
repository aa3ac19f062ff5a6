/*
 * Checks that LinuxAgentNodeConfig parses its numbers from strings, places the agent's files under
 * the data directory's linux_agent/conf, and refuses a non-numeric port.
 */
package com.cloud.dc.node.remotelinux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cloud.dc.exception.NodeConfigException;
import com.google.gson.Gson;

import java.util.Map;

import org.junit.Test;

public class LinuxAgentNodeConfigTest {

    @Test
    public void agentIsGivenFlumeAndItsFiles() throws Exception {
        LinuxAgentNodeConfig config = new LinuxAgentNodeConfig("{\"FlumeAddr\": \"127.0.0.1\", \"FlumePort\": \"41414\", "
            + "\"LocalThriftServerPort\": \"42424\", \"RemoteLinux\": {\"web01\": [\"/var/log/app.log\"]}}", "/data");
        assertEquals(41414, config.getFlumePort());
        assertEquals(42424, config.getLocalThriftServerPort());
        assertEquals("/data/linux_agent/conf/linuxMachineStatus.json", config.getMachineStatusPath());
        // Gson writes RemoteLinux back compactly, with no spaces.
        assertEquals("{\"web01\":[\"/var/log/app.log\"]}", config.remoteLinuxCfg);

        Map collectorConf = new Gson().fromJson(config.logCollectorConf, Map.class);
        assertEquals("127.0.0.1", collectorConf.get("FlumeAddr"));
        // Gson reads JSON numbers into a raw Map as Double, so a port written as an int reads back
        // as 41414.0.
        assertEquals(41414.0, collectorConf.get("FlumePort"));
        // The agent is told the path of remoteLinuxConfig.json, which sits in the same conf
        // directory as the status file.
        assertEquals("/data/linux_agent/conf/remoteLinuxConfig.json", collectorConf.get("RemoteLinuxConfig"));
        assertEquals(config.getMachineStatusPath(), collectorConf.get("LinuxMachineStatus"));
    }

    @Test
    public void badNumberIsRefused() {
        // FlumePort "x" fails parseInt, and the NumberFormatException comes out as a
        // NodeConfigException.
        assertThrows(NodeConfigException.class,
            () -> new LinuxAgentNodeConfig("{\"FlumePort\": \"x\", \"RemoteLinux\": {}}", "/data"));
    }
}
