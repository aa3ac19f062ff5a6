/*
 * Report message with no payload; the executor UID and addresses from the base class are all it
 * carries.
 */
package com.cloud.dc.message.report;

import java.io.IOException;

public final class LeaveSignal extends AbstractReportMessage {
    public LeaveSignal(String executorUID) throws IOException {
        super(executorUID);
    }

    @Override
    public void accept(ReportMessageHandler handler) {
        handler.handle(this);
    }
}
