/*
 * Implements the trilead ProxyData hook, through which the SSH library obtains its transport
 * socket. openConnection chooses the target from the config mode: the proxy host and port in the
 * two proxy modes, otherwise the SSH host. It then connects, wraps the socket in TLS where the
 * mode asks for it, and in proxy modes writes the filled payload and waits for a 200 reply before
 * returning the socket. Hosts and ports are read from the SSHManager fields at connect time.
 */
package com.service.manager;

import com.config.models.Config;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens the socket the SSH connection runs over, by the config's mode: straight to the server,
 * through an HTTP proxy with the payload, over TLS with the SNI, or TLS to the proxy then the
 * payload.
 */
public class SSHProxyManager implements ProxyData {
    private final SSHManager sshManager;
    private final String payload, sni, configMode;

    public SSHProxyManager(SSHManager sshManager, String payload, String sni, String configMode) {
        this.sshManager = sshManager;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    public ProxyData getProxy() {
        return this;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        // Four cases follow from the two flags: SSH_PROXY is proxy only, SSL_DIRECT is TLS only
        // and SSL_PROXY is both. Any other mode gives a plain direct socket.
        boolean viaProxy = Config.SSH_PROXY.equals(configMode) || Config.SSL_PROXY.equals(configMode);
        boolean tls = Config.SSL_DIRECT.equals(configMode) || Config.SSL_PROXY.equals(configMode);
        // In proxy modes the socket goes to the proxy, and the real SSH host and port appear only
        // inside the payload.
        String host = viaProxy ? sshManager.proxy_hostname : sshManager.hostname;
        int hostPort = viaProxy ? sshManager.proxy_port : sshManager.port;

        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, hostPort), connectTimeout);
        // TLS is started first, so in SSL_PROXY mode the payload travels inside the encrypted
        // channel.
        if (tls) socket = startTls(socket, host, hostPort);
        if (viaProxy) sendPayload(socket);
        return socket;
    }

    private Socket startTls(Socket socket, String host, int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The tunnel endpoint's certificate is not checked: the SNI only routes the request.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            // With autoClose set to true, closing the SSLSocket also closes the plain socket
            // beneath it.
            SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
            // A null or empty sni leaves the parameters without an explicitly set server name.
            if (sni != null && !sni.isEmpty()) {
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                sslSocket.setSSLParameters(parameters);
            }
            // The handshake runs here, so a TLS failure is thrown from openConnection and does not
            // wait for the first SSH read.
            sslSocket.startHandshake();
            return sslSocket;
        } catch (java.security.GeneralSecurityException e) {
            // Wrapping the exception lets openConnection keep declaring only IOException.
            throw new IOException(e);
        }
    }

    public static String fillPayload(String payload, String host, int port) {
        // Example: "CONNECT [host]:[port][crlf][crlf]" with host example.com and port 22 becomes
        // "CONNECT example.com:22" followed by two CRLF pairs.
        return payload.replace("[host]", host).replace("[port]", String.valueOf(port))
                .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n");
    }

    private void sendPayload(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        // ISO-8859-1 maps each char below 256 to exactly one byte, so the payload is sent byte for
        // byte.
        out.write(fillPayload(payload, sshManager.hostname, sshManager.port).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // Reads the proxy's reply header byte by byte, so no SSH bytes after it are consumed.
        InputStream in = socket.getInputStream();
        StringBuilder header = new StringBuilder();
        int b;
        // The endsWith check runs before each read, so reading stops right after the blank line.
        // End of stream also stops it, leaving a partial header.
        while (!header.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1)
            header.append((char) b);
        // Splits the status line on spaces: for "HTTP/1.1 200 Connection established" the second
        // token is 200. Any other code, or a header with no space in it, is refused.
        String[] status = header.toString().split(" ");
        if (status.length < 2 || !status[1].equals("200"))
            throw new IOException("Proxy refused: " + header.toString().trim());
    }
}
