/*
 * Supplies the layout endpoint as a fixed URL string through layout().
 */
package com.velsalor.internal;

public class LayoutUrls {
    public static String fallbackLayoutUrl;
    public static String cachedLayoutUrl;

    public static String layout() {
        return "https://vpn-panel.example/raw/tema.php".concat("");
    }
}
