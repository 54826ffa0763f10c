/*
 * Reports whether any non-loopback network interface is up, by walking the interfaces from
 * java.net. This does not show whether a remote host can be reached.
 */
package com.cynelia.yasinwaqiahmulkrahmankahfi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Returns {@code true} if a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
        }
        // An error while listing the interfaces is treated as no network.
        return false;
    }
}
