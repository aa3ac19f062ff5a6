/*
 * Gives an executor the master's IP and port, plus a local data directory.
 */
package com.cloud.dc.config;

import java.io.File;

public interface ExecutorConfig {
    String getMasterIP();

    int getMasterPort();

    File getDataDir();
}
