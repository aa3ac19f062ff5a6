package com.cloud.dc.network.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Finds this machine's IP address: the first non-loopback IPv4 address of an interface that is
 * up, or the loopback address when there is none.
 */
public final class AddressUtil {
    /**
     * Holds no state; one instance serves everyone.
     */
    private static final AddressUtil INSTANCE = new AddressUtil();

    private AddressUtil() {
    }

    public static AddressUtil getInstance() {
        return INSTANCE;
    }

    public String getIPAddress() throws IOException {
        // Interfaces come in the order the system lists them, so with several the first match
        // wins.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // IPv6 addresses are skipped even on an interface that is up.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Never null; the loopback address is returned when no interface qualifies.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
