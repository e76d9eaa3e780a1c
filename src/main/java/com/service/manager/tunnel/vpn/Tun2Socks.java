/*
 * Turns the tun descriptor and network settings into command-line flags for the native tun2socks
 * binary, which NativeEngine then launches on its thread.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

/**
 * Runs the native tun2socks engine from the app's native library folder.
 */
public class Tun2Socks extends NativeEngine {
    public interface OnTun2SocksListener extends Listener {
    }


    public Tun2Socks(Context context, ParcelFileDescriptor tun, int mtu, String router, String netmask, String socksAddress,
                     String udpResolver, String dnsgwRelay, boolean transparentDns) {
        super(context, "libtun2socks.so");
        arguments.add("--tunfd");
        // Only the descriptor's number is passed, so the ParcelFileDescriptor has to stay open
        // while the process runs.
        arguments.add(String.valueOf(tun.getFd()));
        arguments.add("--tunmtu");
        arguments.add(String.valueOf(mtu));
        arguments.add("--netif-ipaddr");
        arguments.add(router);
        arguments.add("--netif-netmask");
        arguments.add(netmask);
        arguments.add("--socks-server-addr");
        arguments.add(socksAddress);
        // The UDP gateway and DNS relay flags are added only for non-null values, and transparent
        // DNS only when its flag is true.
        if (udpResolver != null) {
            arguments.add("--udpgw-remote-server-addr");
            arguments.add(udpResolver);
        }
        if (dnsgwRelay != null) {
            arguments.add("--dnsgw");
            arguments.add(dnsgwRelay);
        }
        if (transparentDns) arguments.add("--transparent-dns");
    }

    public void setOnTun2SocksListener(OnTun2SocksListener listener) {
        this.listener = listener;
    }
}
