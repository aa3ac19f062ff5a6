/*
 * Supplies the IP address and port that the master binds to.
 */
package com.cloud.dc.config;

public interface MasterConfig {
  String getBindIP();

  int getBindPort();
}
