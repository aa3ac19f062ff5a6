/*
 * Visitor for report messages, with one handle overload for each of the three report types.
 */
package com.cloud.dc.message.report;

public interface ReportMessageHandler {
    void handle(Heartbeat msg);

    void handle(LeaveSignal msg);

    void handle(ExecutorError msg);
}
