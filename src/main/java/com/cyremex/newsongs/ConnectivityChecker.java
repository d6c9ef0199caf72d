/*
 * Reports connectivity by walking the machine's network interfaces and returning true at the first
 * one that is up.
 */
package com.cyremex.newsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether this machine has a network interface that is up. The loopback interface counts, as the
 * tracks may be served from this machine.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, and that case falls
            // through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: not connected
        }
        return false;
    }
}
