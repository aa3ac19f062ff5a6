package com.cloud.flume.source;

/**
 * Receives syslog lines over UDP on the option "port"; Flume's own source does the work.
 */
public class SyslogUDPSource extends org.apache.flume.source.SyslogUDPSource {
}
