/*
 * Builds a pdnsd configuration in memory from the constructor arguments and writes it to
 * pdnsd.conf in the app's files folder just before launch. The native daemon is then run with that
 * file. The daemon listens on the given address and port, with one server section per upstream
 * address, all on dnsPort.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Runs the native pdnsd engine with a config written to the app's files folder.
 */
public class Pdnsd extends NativeEngine {
    public interface OnPdnsdListener extends Listener {
    }

    private final String config;
    private final File configFile;

    public Pdnsd(Context context, String[] dnsServers, int dnsPort, String listenAddress, int listenPort) {
        super(context, "libpdnsd.so");
        // The global section disables the permanent cache and sets queries to TCP only.
        StringBuilder conf = new StringBuilder();
        conf.append("global {\n perm_cache = 0;\n server_ip = ").append(listenAddress)
                .append(";\n server_port = ").append(listenPort).append(";\n query_method = tcp_only;\n}\n");
        for (String server : dnsServers)
            conf.append("server {\n ip = ").append(server).append(";\n port = ").append(dnsPort).append(";\n}\n");
        config = conf.toString();
        configFile = new File(context.getFilesDir(), "pdnsd.conf");
        arguments.add("-v9");
        arguments.add("-c");
        arguments.add(configFile.getAbsolutePath());
    }

    public void setOnPdnsdListener(OnPdnsdListener listener) {
        this.listener = listener;
    }

    @Override
    boolean prepare() {
        // This runs on the engine thread from NativeEngine.run. A failed write returns false, so
        // the process is not started and the IOException is dropped.
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(config);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
