package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the native tun2socks engine from the app's native library folder.
 */
public class Tun2Socks extends NativeEngine {
    public interface OnTun2SocksListener {
        void onStart();

        void onStop();
    }

    private OnTun2SocksListener listener;

    public Tun2Socks(Context context, ParcelFileDescriptor tun, int mtu, String router, String netmask, String socksAddress,
                     String udpResolver, String dnsgwRelay, boolean transparentDns) {
        super(context, "libtun2socks.so");
        List<String> args = new ArrayList<>();
        args.add("--tunfd");
        args.add(String.valueOf(tun.getFd()));
        args.add("--tunmtu");
        args.add(String.valueOf(mtu));
        args.add("--netif-ipaddr");
        args.add(router);
        args.add("--netif-netmask");
        args.add(netmask);
        args.add("--socks-server-addr");
        args.add(socksAddress);
        if (udpResolver != null) {
            args.add("--udpgw-remote-server-addr");
            args.add(udpResolver);
        }
        if (dnsgwRelay != null) {
            args.add("--dnsgw");
            args.add(dnsgwRelay);
        }
        if (transparentDns) args.add("--transparent-dns");
        arguments.addAll(args);
    }

    public void setOnTun2SocksListener(OnTun2SocksListener listener) {
        this.listener = listener;
    }

    @Override
    void onStarted() {
        if (listener != null) listener.onStart();
    }

    @Override
    void onStopped() {
        if (listener != null) listener.onStop();
    }
}
