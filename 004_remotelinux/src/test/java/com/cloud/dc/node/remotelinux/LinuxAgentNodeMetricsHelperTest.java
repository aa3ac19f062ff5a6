/*
 * Tests the helper's metrics for this JVM's own process against a temporary status file in the
 * agent's JSON layout. One test writes a log count above the int range and expects it back
 * unchanged as the event total, with a positive memory figure. The other has a background thread
 * empty the file and then rewrite it while the speed is being measured, and expects the rise from
 * 300 to 390 to yield a speed of 30.
 */
package com.cloud.dc.node.remotelinux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.dc.node.log.Metrics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Metrics of this JVM's own process, with the log counts of a status file as the agent writes it.
 */
public class LinuxAgentNodeMetricsHelperTest {
    /**
     * The running JVM's pid gives the helper a live process, so memory use is above zero.
     */
    private static final String PID = String.valueOf(ProcessHandle.current().pid());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countBeyondIntRangeIsTheEventTotal() throws Exception {
        File status = tmp.newFile("status.json");
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so only a long-wide read keeps it
        // intact.
        writeCount(status, 3000000000L);
        Metrics metrics = new LinuxAgentNodeMetricsHelper(PID, status.getPath()).getMetrics();
        assertEquals(3000000000L, metrics.getEventTotal());
        assertTrue(metrics.getMemUsed() > 0);
    }

    /**
     * The thread's sleeps take 5.5 seconds, and the timeout bounds a helper that keeps re-reading
     * the emptied file.
     */
    @Test(timeout = 30000)
    public void statusEmptiedWhileTheAgentRewritesItIsReadAgain() throws Exception {
        File status = tmp.newFile("status.json");
        writeCount(status, 300);
        Thread agent = new Thread(() -> {
            try {
                // empty from before the second read of the speed window until after it
                Thread.sleep(2000);
                Files.write(status.toPath(), new byte[0]);
                Thread.sleep(3500);
                writeCount(status, 390);
            } catch (InterruptedException | IOException e) {
                throw new IllegalStateException(e);
            }
        });
        agent.start();
        assertEquals(30, new LinuxAgentNodeMetricsHelper(PID, status.getPath()).getMetrics().getEventSpeed());
    }

    private static void writeCount(File status, long count) throws IOException {
        // Files.write truncates first, so each call leaves exactly one machine with one log path.
        Files.write(status.toPath(),
            ("{\"web01\":{\"log_info\":{\"/var/log/app.log\":{\"log_count\":" + count + ",\"offset\":0}}}}").getBytes());
    }
}
