/*
 * Static helpers for setting up the tunnel. They find a free local port, pick a private /24 for
 * the tun interface that no local IPv4 address falls in, and list DNS servers from the active
 * network followed by the configured resolvers.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.config.ConfigNetwork;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnUtils {

    public static class PrivateAddress {
        public final String mIpAddress;
        public final String mSubnet;
        public final int mPrefixLength;
        public final String mRouter;

        PrivateAddress(String network) {
            mIpAddress = network + ".1";
            mSubnet = network + ".0";
            mPrefixLength = 24;
            mRouter = network + ".2";
        }
    }

    /**
     * The first local port from start that can be bound, trying that many; -1 when none can.
     */
    public static int findAvailablePort(int start, int tries) {
        for (int port = start; port < start + tries; port++) {
            // The socket is closed on return, so the port is only known to have been free at the
            // moment of the check.
            try (ServerSocket socket = new ServerSocket(port)) {
                return socket.getLocalPort();
            } catch (IOException ignored) {
            }
        }
        // Also returned when tries is zero or negative, because the loop never runs.
        return -1;
    }

    /**
     * A private /24 for the tun interface that no local interface already uses.
     */
    public static PrivateAddress selectPrivateAddress() {
        String[] candidates = {"26.26.26", "172.31.255", "192.168.254", "169.254.254"};
        List<String> inUse = new ArrayList<>();
        try {
            // Gathers every IPv4 address on every interface. If the scan fails, whatever was
            // collected up to that point is used.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (address instanceof Inet4Address) inUse.add(address.getHostAddress());
        } catch (SocketException | NullPointerException ignored) {
        }
        for (String candidate : candidates) {
            boolean used = false;
            for (String address : inUse) used |= address.startsWith(candidate + ".");
            if (!used) return new PrivateAddress(candidate);
        }
        // When all four candidates are taken, the first one is returned anyway.
        return new PrivateAddress(candidates[0]);
    }

    /**
     * The active network's DNS servers, followed by the default resolvers, so that at least two
     * are given.
     */
    public static List<String> getNetworkDnsServer(Context context) {
        List<String> servers = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager != null ? manager.getActiveNetwork() : null;
        // Each step tolerates null, so a missing service, active network or set of link properties
        // leaves only the configured resolvers.
        LinkProperties properties = network != null ? manager.getLinkProperties(network) : null;
        if (properties != null)
            for (InetAddress address : properties.getDnsServers())
                if (address instanceof Inet4Address) servers.add(address.getHostAddress());
        // The configured resolvers are always appended, so one address can appear twice.
        Collections.addAll(servers, new ConfigNetwork().getDns_resolver());
        return servers;
    }
}
