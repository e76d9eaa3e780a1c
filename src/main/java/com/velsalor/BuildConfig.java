package com.velsalor;

/**
 * Written by hand as the Android build would generate it.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velsalor";
    public static final String VERSION_NAME = "3.3.3";
    public static final boolean SOCKET_MODE = true;
}
