/*
 * Names the three tunnel kinds that VpnStatus keeps as the current mode.
 */
package com.pridevik;

public enum VPNMode {
    SSH, OPENVPN, V2RAY
}
