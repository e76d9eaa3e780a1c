// Stand-in servers for runs and tests, on this machine only: the app's panel (HTTPS on 443 for
// the panel's host names, working from stubs/data/panel.json), an SSH server (Apache MINA sshd)
// with password login for the panel's users, an HTTP CONNECT proxy, a TLS endpoint that relays to
// the SSH server, and a TLS proxy (TLS, then CONNECT).
package com.velsalor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * start() does its work on its first successful call: it reads panel.json, seeds deviceStatus from
 * its devices, builds one TLS context from the key store named by javax.net.ssl.trustStore, then
 * opens the panel on loopback port 443, SSH on 2222, and relays on 8080 (plain CONNECT), 2443 (TLS
 * straight to SSH) and 8443 (TLS, then CONNECT). The panel's auth call checks the app token in the
 * update parameter and issues a session token, which the config and device calls then expect in
 * that same parameter. The users list backs both /check, which returns a user without its
 * password, and SSH password login.
 */
public class StubServers {
    public static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));
    /** Session token of each login, with its customer id. */
    public static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Device id of each device the panel has seen; statuses come from the data's "devices". */
    public static final Map<String, String> deviceStatus = new ConcurrentHashMap<>();
    private static final AtomicInteger customers = new AtomicInteger(100);
    private static JsonObject data;
    private static boolean started;
    private static SSLContext ssl;

    public static synchronized void start() throws Exception {
        if (started) return;
        data = new Gson().fromJson(Files.readString(DATA.resolve("panel.json")), JsonObject.class);
        for (Map.Entry<String, JsonElement> device : data.getAsJsonObject("devices").entrySet())
            deviceStatus.put(device.getKey(), device.getValue().getAsString());
        ssl = sslContext();
        startPanel();
        startSsh();
        startRelay(8080, false, true);
        startRelay(2443, true, false);
        startRelay(8443, true, true);
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // ---------------- panel ----------------

    private static void startPanel() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServers::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod()) && body.length > 0)
            for (Map.Entry<String, JsonElement> e : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).entrySet())
                params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        JsonObject answer = new JsonObject();
        int httpStatus = 200;
        switch (path) {
            case "/raw/auth.php":
                answer = auth(params);
                break;
            case "/raw/config.php":
                answer = configs(params);
                break;
            case "/raw/tema.php":
                answer = answer(200, data.getAsJsonArray("theme"));
                break;
            case "/raw":
                answer = device(params);
                break;
            case "/check":
                answer = checkUser(params.get("user"));
                if (answer == null) {
                    httpStatus = 404;
                    answer = error(404, "Unknown user");
                }
                break;
            default:
                Path image = DATA.resolve("images").resolve(Paths.get(path).getFileName().toString());
                if (path.split("/").length == 3 && Files.isRegularFile(image)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image));
                    return;
                }
                httpStatus = 404;
                answer = error(404, "Not found");
        }
        send(exchange, httpStatus, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static JsonObject auth(Map<String, String> params) {
        boolean known = false;
        for (JsonElement token : data.getAsJsonArray("app_tokens"))
            known |= token.getAsString().equals(params.get("update"));
        if (!known) return error(403, "Unknown app token");
        String session = UUID.randomUUID().toString();
        int id = customers.incrementAndGet();
        sessions.put(session, id);
        if (params.get("device_id") != null) deviceStatus.putIfAbsent(params.get("device_id"), "ACTIVE");
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("session_token", session);
        return answer(200, result);
    }

    /** The panel's answer: its status, with its data. */
    private static JsonObject answer(int status, JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("data", result);
        return answer;
    }

    /** The panel's refusal: its status, with the error text in data. */
    private static JsonObject error(int status, String text) {
        JsonObject result = new JsonObject();
        result.addProperty("error", text);
        return answer(status, result);
    }

    private static boolean knownSession(Map<String, String> params) {
        return params.get("update") != null && sessions.containsKey(params.get("update"));
    }

    private static JsonObject configs(Map<String, String> params) {
        if (!knownSession(params)) return error(401, "Session expired");
        int page = Math.max(1, parse(params.get("page"), 1));
        int limit = Math.max(1, parse(params.get("limit"), 512));
        Map<Integer, JsonObject> categories = new HashMap<>();
        for (JsonElement category : data.getAsJsonArray("categories"))
            categories.put(category.getAsJsonObject().get("id").getAsInt(), category.getAsJsonObject());
        JsonArray all = data.getAsJsonArray("configs");
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
            JsonObject config = all.get(i).getAsJsonObject().deepCopy();
            config.add("category", categories.get(config.get("category_id").getAsInt()));
            results.add(config);
        }
        JsonObject result = new JsonObject();
        result.add("results", results);
        return answer(200, result);
    }

    private static JsonObject device(Map<String, String> params) {
        if (!knownSession(params)) return error(401, "Session expired");
        JsonObject result = new JsonObject();
        result.addProperty("status", deviceStatus.getOrDefault(params.get("device_id"), "ACTIVE"));
        return answer(200, result);
    }

    static JsonObject user(String username) {
        for (JsonElement user : data.getAsJsonArray("users"))
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) return user.getAsJsonObject();
        return null;
    }

    private static JsonObject checkUser(String username) {
        JsonObject user = user(username);
        if (user == null) return null;
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        return answer;
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---------------- SSH, proxy and TLS relays ----------------

    private static void startSsh() throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(2222);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(System.getProperty("java.io.tmpdir"), "velsalor-stub-hostkey.ser")));
        sshd.setPasswordAuthenticator((username, password, session) -> {
            JsonObject user = user(username);
            return user != null && user.get("password").getAsString().equals(password);
        });
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    /**
     * Listens on the port (TLS when asked); with connect it reads a CONNECT request, answers 200
     * and relays to the asked host; without it relays to the SSH server.
     */
    private static void startRelay(int port, boolean tls, boolean connect) throws IOException {
        ServerSocket server = tls
                ? ((SSLServerSocketFactory) ssl.getServerSocketFactory()).createServerSocket(port, 50, InetAddress.getLoopbackAddress())
                : new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> relay(client, connect)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-relay-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private static void relay(Socket client, boolean connect) {
        try {
            String host = "127.0.0.1";
            int port = 2222;
            if (connect) {
                String header = readHeader(client.getInputStream());
                String[] request = header.split(" ");
                if (request.length < 2 || !request[0].equals("CONNECT")) {
                    client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    client.close();
                    return;
                }
                String[] target = request[1].split(":");
                host = target[0];
                port = Integer.parseInt(target[1]);
            }
            Socket upstream = new Socket(host, port);
            if (connect)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            new Thread(() -> pipe(upstream, client)).start();
            pipe(client, upstream);
        } catch (IOException | RuntimeException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            header.write(b);
            if (header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return header.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
