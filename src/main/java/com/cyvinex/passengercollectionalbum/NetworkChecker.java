package com.cyvinex.passengercollectionalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkChecker {

    /**
     * True when some network interface is up. The loopback interface counts too, because the
     * app's tracks can be on a server on this machine.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
        }
        return false;
    }
}
