// Stand-in for Hypercom's utilities (vendor SDK, not available): this machine's address.
package com.hypercom.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DriverUtils {
    public static String getLocalHostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
