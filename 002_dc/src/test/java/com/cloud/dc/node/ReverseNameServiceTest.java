/*
 * Checks that a registered port resolves over loopback to its executor UID and node name.
 * Unregistered ports give DestNode.UNKNOWN.
 */
package com.cloud.dc.node;

import static org.junit.Assert.assertEquals;

import com.cloud.dc.node.log.DestNode;

import org.junit.Test;

public class ReverseNameServiceTest {

    @Test(timeout = 30000)
    public void registeredPortResolvesToItsNode() throws Exception {
        ReverseNameService service = new ReverseNameService("exec-1");
        service.start();
        try {
            service.register(41414, "collector");
            assertEquals(new DestNode("exec-1", "collector"), ReverseNameService.query("127.0.0.1", 41414, 5000L));
            assertEquals(DestNode.UNKNOWN, ReverseNameService.query("127.0.0.1", 41415, 5000L));

            // After unregistering, the same port resolves to UNKNOWN.
            service.unregister("collector");
            assertEquals(DestNode.UNKNOWN, ReverseNameService.query("127.0.0.1", 41414, 5000L));
        } finally {
            service.stop();
        }
    }
}
