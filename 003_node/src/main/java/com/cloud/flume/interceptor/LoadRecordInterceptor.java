/*
 * Measures a Flume agent's load without touching its events. Both intercept methods only add to an
 * atomic counter. A single-thread timer, started by initialize, samples CPU, heap and the counter
 * every 5 seconds and logs them as a LoadRecord in JSON. No records appear until initialize has
 * run, and close stops the timer. lastTotal is read and written only inside logLoadRecord, which
 * runs on the timer thread.
 */
package com.cloud.flume.interceptor;

import com.google.gson.Gson;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes events through unchanged and counts them; every 5 seconds it logs "[LOAD_RECORD]" followed by
 * the JSON of a {@link LoadRecord}, which FlumeNode reads from this agent's console log.
 */
public class LoadRecordInterceptor implements Interceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadRecordInterceptor.class);

    private static final long PERIOD_MILLIS = 5000L;

    /**
     * Written by the threads that call intercept and read by the timer thread, which is why it is
     * atomic.
     */
    private final AtomicLong eventTotal = new AtomicLong();
    private final Gson gson = new Gson();
    private ScheduledExecutorService timer;
    private long lastTotal;

    @Override
    public void initialize() {
        // With an initial delay of 0 the first record is logged at once, showing the total so far;
        // later records follow every PERIOD_MILLIS.
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                logLoadRecord();
            }
        }, 0L, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void logLoadRecord() {
        Runtime runtime = Runtime.getRuntime();
        LoadRecord record = new LoadRecord();
        record.timestamp = System.currentTimeMillis();
        // getProcessCpuLoad returns a negative value when the load is unavailable, and max turns
        // that into 0. The cast needs the com.sun.management variant of the bean.
        record.cpuUsage = Math.max(0d, ((com.sun.management.OperatingSystemMXBean)
            ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad());
        record.memUsed = runtime.totalMemory() - runtime.freeMemory();
        record.eventTotal = eventTotal.get();
        // Scales the events since the previous record to a per-second rate. For example, 250 new
        // events over 5000 ms give 250 * 1000 / 5000 = 50. Integer division drops any fraction.
        record.eventSpeed = (record.eventTotal - lastTotal) * 1000L / PERIOD_MILLIS;
        lastTotal = record.eventTotal;
        LOGGER.info("[LOAD_RECORD]" + gson.toJson(record));
    }

    @Override
    public Event intercept(Event event) {
        eventTotal.incrementAndGet();
        return event;
    }

    @Override
    public List<Event> intercept(List<Event> events) {
        // Counts a whole batch in one step and returns the list as is.
        eventTotal.addAndGet(events.size());
        return events;
    }

    @Override
    public void close() {
        if (timer != null) {
            // shutdownNow cancels the periodic task, so no further records are scheduled after
            // close.
            timer.shutdownNow();
        }
    }

    public static class Builder implements Interceptor.Builder {
        @Override
        public Interceptor build() {
            return new LoadRecordInterceptor();
        }

        @Override
        public void configure(Context context) {
        }
    }
}
