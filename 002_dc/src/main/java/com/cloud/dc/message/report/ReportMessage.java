/*
 * Serializable report contract: sender UID, inner and settable outer IP, OS name, and visitor
 * dispatch through accept.
 */
package com.cloud.dc.message.report;

import java.io.Serializable;

public interface ReportMessage extends Serializable {
    public String getExecutorUID();

  public String getInnerIP();

  public String getOSName();

    public void accept(ReportMessageHandler reportMessageHandler);

    public String getOuterIP();
    public void setOuterIP(String outerIP);
}
