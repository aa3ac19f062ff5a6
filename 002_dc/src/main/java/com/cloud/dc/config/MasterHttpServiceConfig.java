/*
 * Adds a data directory to the master's bind address and port settings.
 */
package com.cloud.dc.config;

import java.io.File;

public interface MasterHttpServiceConfig extends MasterConfig {
  File getDataDir();
}
