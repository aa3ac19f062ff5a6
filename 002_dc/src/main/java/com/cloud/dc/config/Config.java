/*
 * Joins executor settings and master HTTP settings; the two getDataDir declarations merge into one
 * method.
 */
package com.cloud.dc.config;

public interface Config extends ExecutorConfig, MasterHttpServiceConfig {
}
