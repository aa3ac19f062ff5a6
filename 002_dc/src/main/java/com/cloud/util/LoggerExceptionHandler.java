/*
 * One shared uncaught-exception handler that logs the thread's name and the throwable at error
 * level. A thread that dies, such as the master's receiver, therefore leaves a log entry instead
 * of ending silently.
 */
package com.cloud.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the exception that ended a thread.
 */
public final class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerExceptionHandler.class);
    private static final LoggerExceptionHandler INSTANCE = new LoggerExceptionHandler();

    private LoggerExceptionHandler() {
    }

    public static LoggerExceptionHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOGGER.error("Uncaught exception in thread " + t.getName() + ": ", e);
    }
}
