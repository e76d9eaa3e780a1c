package com.pridevik;

/**
 * The level a VPN state maps to.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING,
    LEVEL_WAITING,
    LEVEL_AUTH_FAILED,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
