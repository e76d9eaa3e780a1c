package com.service.manager.tunnel.vpn;

public class CIDRIP {
    public final String mIp;
    public final int len;

    public CIDRIP(String ip, int prefix) {
        this.mIp = ip;
        this.len = prefix;
    }

    @Override
    public String toString() {
        return mIp + "/" + len;
    }
}
