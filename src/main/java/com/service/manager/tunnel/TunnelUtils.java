/*
 * Two static probes of the device's network: whether Android reports a connected active network,
 * and the first IPv4 address that is not loopback.
 */
package com.service.manager.tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class TunnelUtils {

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the service and the network info are null-checked, so a missing service or no
        // active network yields false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The device's first non-loopback IPv4 address, or null.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, so when
            // several networks are up, that order decides the result.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        // Reached when no address matches or the scan fails. getNetworkInterfaces may return null,
        // which Collections.list turns into the caught NullPointerException.
        return null;
    }
}
