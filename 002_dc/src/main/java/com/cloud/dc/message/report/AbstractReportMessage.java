/*
 * Shared base for report messages. The constructor stores the executor UID, asks AddressUtil for
 * this host's address as the inner IP, and reads the JVM's os.name. The outer IP stays null until
 * setOuterIP is called. Subclasses add only their payload and accept.
 */
package com.cloud.dc.message.report;

import com.cloud.dc.network.util.AddressUtil;

import java.io.IOException;

public abstract class AbstractReportMessage implements ReportMessage {
    private String executorUID;

    private String innerIP;
    private String outerIP;

    // JVM properties

    private String osName;

    public AbstractReportMessage(String executorUID) throws IOException {
        this.executorUID = executorUID;
        // Any IOException from AddressUtil propagates out of the constructor, so no message is
        // built without an inner IP.
        initAddresses();
        // Read in the process that builds the message, so a serialized message carries the
        // sender's OS name, not the receiver's.
        this.osName = System.getProperty("os.name");
    }

    private void initAddresses() throws IOException {
        this.innerIP = AddressUtil.getInstance().getIPAddress();
        this.outerIP = null;
    }

    @Override
    public String getOSName() {
        return osName;
    }

    @Override
    public String getExecutorUID() {
        return executorUID;
    }

    @Override
    public String getInnerIP() {
        return innerIP;
    }

    @Override
    public String getOuterIP() {
        return outerIP;
    }

    @Override
    public void setOuterIP(String outerIP) {
        this.outerIP = outerIP;
    }
}
