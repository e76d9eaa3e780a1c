/*
 * Collects address ranges marked include or exclude, and turns them into a list of include-only
 * CIDR blocks. Each range is stored as a BigInteger span. getPositiveIPList cuts the address line
 * at every range boundary and asks isIncluded which covering range has the longest prefix for each
 * piece. It then joins the included pieces and splits each joined run into aligned blocks with
 * addBlocks. The address family of the first entry is applied to the whole result.
 */
package com.service.manager.tunnel.vpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Networks added as included or excluded. Where they overlap, the more specific network decides.
 */
public class NetworkSpace {
    private final List<IpAddress> networks = new ArrayList<>();

    public static class IpAddress {
        private final BigInteger netAddress;
        public final int networkMask;
        private final boolean included;
        private final boolean isV4;

        public IpAddress(CIDRIP ip, boolean include) {
            // Entries added from a CIDRIP are always marked as IPv4, and the string is resolved
            // with InetAddress.getByName.
            this(parse(ip.mIp), ip.len, include, true);
        }

        IpAddress(BigInteger address, int prefix, boolean include, boolean isV4) {
            int bits = isV4 ? 32 : 128;
            this.networkMask = prefix;
            this.included = include;
            this.isV4 = isV4;
            BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
            this.netAddress = address.andNot(hostMask);
        }

        private static BigInteger parse(String ip) {
            try {
                // Signum 1 reads the address bytes as an unsigned big-endian number.
                return new BigInteger(1, InetAddress.getByName(ip).getAddress());
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException(ip, e);
            }
        }

        BigInteger first() {
            return netAddress;
        }

        BigInteger last() {
            return netAddress.add(BigInteger.ONE.shiftLeft((isV4 ? 32 : 128) - networkMask)).subtract(BigInteger.ONE);
        }

        public boolean containsNet(IpAddress network) {
            // True when the given network lies wholly inside this one, with the bounds themselves
            // counted as inside.
            return first().compareTo(network.first()) <= 0 && last().compareTo(network.last()) >= 0;
        }

        public String getIPv4Address() {
            // Only the low 32 bits are used, taken one octet at a time from the top.
            long value = netAddress.longValue();
            return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
        }

        public String getIPv6Address() {
            // toByteArray may drop leading zero bytes or add a sign byte, so the value is
            // right-aligned into 16 bytes and at most its low 16 bytes are kept.
            byte[] raw = netAddress.toByteArray();
            byte[] bytes = new byte[16];
            int copy = Math.min(raw.length, 16);
            System.arraycopy(raw, raw.length - copy, bytes, 16 - copy, copy);
            try {
                return InetAddress.getByAddress(bytes).getHostAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }

    public void addIP(CIDRIP ip, boolean include) {
        networks.add(new IpAddress(ip, include));
    }

    public void addIPv6(Inet6Address address, int prefix, boolean include) {
        networks.add(new IpAddress(new BigInteger(1, address.getAddress()), prefix, include, false));
    }

    public void clear() {
        networks.clear();
    }

    /**
     * The included networks less every excluded one inside them, as the fewest CIDR blocks.
     */
    public Collection<IpAddress> getPositiveIPList() {
        List<IpAddress> result = new ArrayList<>();
        if (networks.isEmpty()) return result;
        boolean isV4 = networks.get(0).isV4;
        // A sorted set of each range's first address and the address just past its end. Between
        // two neighbouring bounds no range starts or ends, so a single lookup decides the whole
        // piece.
        TreeSet<BigInteger> bounds = new TreeSet<>();
        for (IpAddress network : networks) {
            bounds.add(network.first());
            bounds.add(network.last().add(BigInteger.ONE));
        }
        BigInteger rangeStart = null;
        BigInteger previous = null;
        for (BigInteger bound : bounds) {
            if (previous != null) {
                // The piece [previous, bound) is tested at its first address. An included piece
                // opens a run if none is open, and an excluded piece closes the open run.
                boolean included = isIncluded(previous);
                if (included && rangeStart == null) rangeStart = previous;
                if (!included && rangeStart != null) {
                    addBlocks(result, rangeStart, previous, isV4);
                    rangeStart = null;
                }
            }
            previous = bound;
        }
        // Closes a run still open at the final bound, which is one past the end of the highest
        // range.
        if (rangeStart != null) addBlocks(result, rangeStart, previous, isV4);
        return result;
    }

    /**
     * Whether the most specific network holding this address includes it.
     */
    private boolean isIncluded(BigInteger address) {
        IpAddress best = null;
        for (IpAddress network : networks) {
            // Among the ranges covering the address, the longest prefix wins. On equal prefixes
            // the earliest added range stays, because only a strictly longer mask replaces it.
            if (network.first().compareTo(address) <= 0 && network.last().compareTo(address) >= 0
                    && (best == null || network.networkMask > best.networkMask))
                best = network;
        }
        // An address that no range covers counts as excluded.
        return best != null && best.included;
    }

    /**
     * Cuts [start, end) into the largest aligned blocks.
     */
    private static void addBlocks(List<IpAddress> result, BigInteger start, BigInteger end, boolean isV4) {
        int bits = isV4 ? 32 : 128;
        while (start.compareTo(end) < 0) {
            // The block size starts at the alignment of start, which is its count of trailing zero
            // bits, or the full width when start is zero.
            int size = start.signum() == 0 ? bits : start.getLowestSetBit();
            while (start.add(BigInteger.ONE.shiftLeft(size)).compareTo(end) > 0) size--;
            // The prefix is the width minus the size in bits, and every emitted block is marked
            // included.
            result.add(new IpAddress(start, bits - size, true, isV4));
            start = start.add(BigInteger.ONE.shiftLeft(size));
        }
    }
}
