/*
 * Holds the VPN interface descriptor and the tunnel settings, and runs two workers over them.
 * startTun2Socks builds a Tun2Socks worker from the descriptor, MTU, router, netmask, SOCKS
 * address and DNS relay settings. startPdnsd builds a Pdnsd worker on a free local port. Both
 * workers report back to this object, and an onStop from either runs stop, which closes the
 * descriptor and interrupts both workers.
 */
package com.service.manager;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.service.manager.tunnel.vpn.Pdnsd;
import com.service.manager.tunnel.vpn.Tun2Socks;
import com.service.manager.tunnel.vpn.VpnUtils;

import java.io.IOException;

public class VPNTunnelManager implements Tun2Socks.OnTun2SocksListener, Pdnsd.OnPdnsdListener {

    /**
     * Netmask handed to Tun2Socks for the VPN interface.
     */
    private static final String VPN_INTERFACE_NETMASK = "255.255.255.0";
    /**
     * Packet size limit in bytes handed to Tun2Socks.
     */
    private static final int MTU = 1500;
    /**
     * Standard DNS port, passed to Pdnsd next to the resolver list.
     */
    private static final int DNS_RESOLVER_PORT = 53;

    private final Context context;
    /**
     * Shared with Tun2Socks and closed by stop, so after stop the manager cannot be started again.
     */
    private final ParcelFileDescriptor parcelFileDescriptor;
    private final String ipAddress;
    private final String socksAddress;
    private final String router, udpResolver;
    private final String[] dnsResolver;
    private final String dnsgwRelay;
    private final boolean forwardDns, transparentDns;

    private Tun2Socks tun2Socks;
    private Pdnsd pdnsd;

    public VPNTunnelManager(Context context, ParcelFileDescriptor parcelFileDescriptor, String ipAddress, String socksAddress, String router, String udpResolver, String[] dnsResolver, String dnsgwRelay, boolean forwardDns, boolean transparentDns) {
        this.context = context;
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.ipAddress = ipAddress;
        this.socksAddress = socksAddress;
        this.router = router;
        this.udpResolver = udpResolver;
        this.dnsResolver = dnsResolver;
        this.dnsgwRelay = dnsgwRelay;
        this.forwardDns = forwardDns;
        this.transparentDns = transparentDns;
    }

    @Override
    public void onStart() {

    }

    /**
     * Either worker can trigger this, so stop may run more than once.
     */
    @Override
    public void onStop() {
        stop();
    }

    public void startPdnsd() {
        // A previous worker is only interrupted, not waited for, before the new one is created.
        if (pdnsd != null) {
            pdnsd.interrupt();
        }
        // The search starts at 8091, and the port found is passed to Pdnsd along with ipAddress.
        int pdnsdPort = VpnUtils.findAvailablePort(8091, 10);
        pdnsd = new Pdnsd(context, dnsResolver, DNS_RESOLVER_PORT, ipAddress, pdnsdPort);
        pdnsd.setOnPdnsdListener(this);
        pdnsd.start();
    }

    public void startTun2Socks() {
        // A previous worker is only interrupted, not waited for, before the new one is created.
        if (tun2Socks != null) {
            tun2Socks.interrupt();
        }
        tun2Socks = new Tun2Socks(context, parcelFileDescriptor, MTU, router, VPN_INTERFACE_NETMASK, socksAddress, udpResolver, dnsgwRelay, transparentDns);
        tun2Socks.setOnTun2SocksListener(this);
        tun2Socks.start();
    }

    public void stop() {
        // Runs on a new thread so a worker calling onStop is not blocked by its own teardown. A
        // failure closing the descriptor is printed, and both workers are still interrupted; null
        // checks cover workers that were never started.
        new Thread(() -> {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (pdnsd != null)
                pdnsd.interrupt();
            if (tun2Socks != null)
                tun2Socks.interrupt();
        }).start();
    }

}
