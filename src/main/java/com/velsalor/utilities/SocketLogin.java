/*
 * Sends panel requests as hand-written HTTP/1.1 over a raw socket. The TCP connection always goes
 * to the configured host and port, while the Host header and the payload name the host in the
 * request URI. login posts a JSON body to the fixed auth address, and loadConfig sends a GET with
 * URL-encoded query fields. Both go through request, which opens the connection with open, writes
 * the request, reads until the server closes and returns the text after the headers. TLS with SNI
 * and a leading payload are added only when those strings are non-empty, and any I/O or runtime
 * failure yields null.
 */
package com.velsalor.utilities;

import com.google.gson.JsonObject;
import com.service.manager.SSHProxyManager;
import com.velsalor.internal.ConfigUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends the panel's login and config requests as HTTP/1.1 over its own socket: TLS with the SNI
 * when one is set, and the payload first when one is set.
 */
public class SocketLogin {
    private static final String AUTH_URL = "https://api.tunnel.example/raw/auth.php";
    private final String payload, sni, host;
    private final int port;

    public SocketLogin(String payload, String sni, String host, int port) {
        this.payload = payload;
        this.sni = sni;
        this.host = host;
        this.port = port;
    }

    /**
     * customer_id is always "0" here. Gson builds the body, so values are JSON-escaped and a null
     * argument becomes a JSON null.
     */
    public String login(String update, String imei, String deviceData) {
        JsonObject body = new JsonObject();
        body.addProperty("update", update);
        body.addProperty("device_id", imei);
        body.addProperty("device_data", deviceData);
        body.addProperty("customer_id", "0");
        return request("POST", URI.create(AUTH_URL), body.toString());
    }

    /**
     * Paging is fixed at page 1, limit 512. Each field is encoded so that a token or device data
     * holding & or = cannot split the query.
     */
    public String loadConfig(String token, String imei, String deviceData, String userId) {
        String query = "?page=1&limit=512&update=" + encode(token) + "&device_id=" + encode(imei)
                + "&device_data=" + encode(deviceData) + "&customer_id=" + encode(userId);
        return request("GET", URI.create(ConfigUrls.config() + query), null);
    }

    /**
     * Null becomes an empty string, so the field is still sent, as in customer_id= with nothing
     * after it. UTF-8 is a charset every Java runtime must support.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Connection: close asks the server to end the connection after replying, which is what lets
     * readAll stop at end of stream. The result is null on any failure or when the reply has no
     * blank line after its headers.
     */
    private String request(String method, URI uri, String body) {
        try (Socket socket = open(uri)) {
            StringBuilder request = new StringBuilder(method + " " + uri.getRawPath()
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " HTTP/1.1\r\n"
                    + "Host: " + uri.getHost() + "\r\nConnection: close\r\n");
            // Content-Length counts UTF-8 bytes, not characters: a body holding "é" is one char
            // but two bytes.
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (body != null)
                request.append("Content-Type: application/json; charset=UTF-8\r\nContent-Length: ").append(content.length).append("\r\n");
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            String response = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
            // The status line is not read. Whatever follows the first blank line is returned, for
            // an error status too.
            int split = response.indexOf("\r\n\r\n");
            return split < 0 ? null : response.substring(split + 4);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Order matters. The TLS handshake runs on the plain socket before the payload is written, so
     * when an SNI is set, the payload goes out inside the TLS session.
     */
    private Socket open(URI uri) throws IOException {
        Socket socket = new Socket();
        // 10 s to connect, then 20 s per read. A read that stalls longer throws
        // SocketTimeoutException, which request turns into null.
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(20000);
        if (sni != null && !sni.isEmpty()) {
            // autoClose is true, so closing the SSL socket also closes the plain one under it, and
            // the try-with-resources in request releases both. The SNI sent is the configured one,
            // not the host given here.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
            socket = sslSocket;
        }
        if (payload != null && !payload.isEmpty()) {
            // A URI without an explicit port gives -1 from getPort, so 443 is used. For example,
            // the auth address fills the payload with its host and 443. ISO-8859-1 writes each
            // char below 256 as one byte.
            int uriPort = uri.getPort() > 0 ? uri.getPort() : 443;
            socket.getOutputStream().write(SSHProxyManager.fillPayload(payload, uri.getHost(), uriPort).getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
        }
        return socket;
    }

    /**
     * Reads until the peer closes the stream. The 4096-byte chunk only sets how much each read
     * call takes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
        return buffer.toByteArray();
    }
}
