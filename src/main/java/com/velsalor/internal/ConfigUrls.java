/*
 * Supplies the config endpoint as a fixed URL string through config().
 */
package com.velsalor.internal;

public class ConfigUrls {
    public static String fallbackConfigUrl;
    public static String cachedConfigUrl;

    public static String config() {
        return "https://vpn-panel.example/raw/config.php".concat("");
    }
}
