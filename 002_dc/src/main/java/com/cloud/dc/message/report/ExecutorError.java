/*
 * Report message carrying one error. On construction it renders the throwable's full stack trace
 * into a string and pairs it with the current time in milliseconds.
 */
package com.cloud.dc.message.report;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExecutorError extends AbstractReportMessage {
    private ErrorEvent err;

    public ExecutorError(String executorUID, Throwable t) throws IOException {
        super(executorUID);

        StringWriter sw = new StringWriter();
        // printStackTrace writes cause and suppressed chains too; a null throwable throws
        // NullPointerException here, after the base constructor has run.
        t.printStackTrace(new PrintWriter(sw));
        this.err = new ErrorEvent(System.currentTimeMillis(), sw.getBuffer().toString());
    }

    public ErrorEvent getErr() {
        return err;
    }

    @Override
    public void accept(ReportMessageHandler handler) {
        handler.handle(this);
    }
}
