/*
 * Replaces VpnService.Builder under Robolectric. addAddress and addRoute check the address and
 * prefix, and addRoute also records each route in a shared static list that tests read. establish
 * hands back the read end of a pipe as the tunnel descriptor.
 */
package com.service;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's tun interface, which Robolectric lacks: the addresses and routes given to
 * VpnService.Builder, checked as the device checks them, and a real descriptor (a pipe).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Static and never cleared here, so routes accumulate across every builder in one test run.
     */
    public static final List<String> routes = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        check(address, prefixLength, false);
        return null;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        check(address, prefixLength, true);
        routes.add(address + "/" + prefixLength);
        return null;
    }

    private static void check(String address, int prefix, boolean route) {
        try {
            byte[] bytes = InetAddress.getByName(address).getAddress();
            // The prefix may be 0 to 32 for an IPv4 address (4 bytes) and 0 to 128 for IPv6.
            if (prefix < 0 || prefix > bytes.length * 8) throw new IllegalArgumentException("Bad prefix");
            BigInteger hostBits = new BigInteger(1, bytes).and(BigInteger.ONE.shiftLeft(bytes.length * 8 - prefix).subtract(BigInteger.ONE));
            if (route && hostBits.signum() != 0) throw new IllegalArgumentException("Bad address");
        } catch (java.net.UnknownHostException e) {
            // An unparseable name is reported as the same IllegalArgumentException as a bad prefix
            // or route.
            throw new IllegalArgumentException("Bad address", e);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // createPipe returns the read and write ends. Only the read end is handed out as the
        // tunnel descriptor.
        return ParcelFileDescriptor.createPipe()[0];
    }
}
