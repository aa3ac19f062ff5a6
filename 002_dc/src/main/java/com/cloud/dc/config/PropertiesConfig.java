/*
 * Reads settings from a properties file loaded once in the constructor; each getter looks up its
 * key on every call.
 */
package com.cloud.dc.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The config of both programs, read from a properties file with the keys master.ip, master.port,
 * bind.ip, bind.port and data.dir.
 */
public class PropertiesConfig implements Config {
    private final Properties properties = new Properties();

    public PropertiesConfig(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
    }

    @Override
    public String getMasterIP() {
        return properties.getProperty("master.ip");
    }

    @Override
    public int getMasterPort() {
        // A missing or non-numeric master.port throws NumberFormatException here rather than at
        // load time.
        return Integer.parseInt(properties.getProperty("master.port"));
    }

    @Override
    public String getBindIP() {
        return properties.getProperty("bind.ip");
    }

    @Override
    public int getBindPort() {
        return Integer.parseInt(properties.getProperty("bind.port"));
    }

    @Override
    public File getDataDir() {
        // A missing data.dir key makes new File throw NullPointerException; the directory is not
        // checked for existence.
        return new File(properties.getProperty("data.dir"));
    }
}
