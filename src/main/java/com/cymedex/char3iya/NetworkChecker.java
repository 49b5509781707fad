package com.cymedex.char3iya;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is up, without a Context.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    // true when an interface other than loopback is up
    public static boolean isAvailable() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // no interfaces to ask: no network
        }
        return false;
    }
}
