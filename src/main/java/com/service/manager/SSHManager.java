/*
 * Manages one password-authenticated SSH session and a dynamic port forwarder on top of it. The
 * connection field is the shared state: createConnection (or connect, lazily) builds it, addProxy
 * and addConnectionMonitor must then be applied to that instance, connect runs the handshake,
 * authenticate logs in, and createDynamicPortForwarder opens the local forwarder. During connect
 * the library calls verifyServerHostKey on this object, which reports the fingerprint and pins
 * each host and port to the first key seen in AndroidHelper storage. close tears down both the
 * connection and the forwarder.
 */
package com.service.manager;

import android.util.Base64;

import com.config.helper.AndroidHelper;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.util.Objects;

public class SSHManager implements ServerHostKeyVerifier {
    /**
     * Method name passed to isAuthMethodAvailable to check that the server offers password login
     * for the user.
     */
    private static final String AUTH_PASSWORD = "password";
    /**
     * Null until createConnection runs, and set back to null by close, so calls that need it must
     * follow createConnection or connect.
     */
    private Connection connection;
    /**
     * Set only by createDynamicPortForwarder; close closes it but leaves the reference in place.
     */
    private DynamicPortForwarder dynamicPortForwarder;
    private OnFingerPrint onFingerPrint;
    public String hostname, proxy_hostname;
    public int port, proxy_port;
    public String username, password;

    public SSHManager(String hostname, int port, String proxy_hostname, int proxy_port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.proxy_hostname = proxy_hostname;
        this.proxy_port = proxy_port;
        this.username = username;
        this.password = password;
    }

    /**
     * Used by close when closing on the calling thread throws, so the close is tried again off
     * that thread.
     */
    private void closeFromThread() {
        new Thread(() -> {
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Does nothing while there is no connection, so a monitor only takes effect when added after
     * createConnection.
     */
    public void addConnectionMonitor(ConnectionMonitor connectionMonitor) {
        if (connection != null) {
            connection.addConnectionMonitor(connectionMonitor);
        }
    }

    /**
     * Throws NullPointerException with message "connection" if called before createConnection; the
     * proxy must be set before connect to affect the handshake.
     */
    public void addProxy(SSHProxyManager sshProxyManager) {
        Objects.requireNonNull(connection, "connection");
        connection.setProxyData(sshProxyManager.getProxy());
    }

    /**
     * Returns false without sending credentials when the server does not offer password auth for
     * this user; IOException from the library propagates to the caller.
     */
    public boolean authenticate() throws IOException {
        Objects.requireNonNull(connection, "connection");
        if (!connection.isAuthMethodAvailable(username, AUTH_PASSWORD)) {
            return false;
        }
        return connection.authenticateWithPassword(username, password);
    }

    /**
     * The two closes are guarded separately, so a failure closing the connection still lets the
     * forwarder be closed.
     */
    public void close() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            closeFromThread();
        }
        try {
            if (dynamicPortForwarder != null) {
                dynamicPortForwarder.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean connect() {
        if (connection == null) {
            createConnection();
        }
        try {
            // Timeouts are in milliseconds: 10 s to open the socket and 20 s for key exchange. Any
            // failure, including a host key refused by verifyServerHostKey, returns false.
            connection.connect(this, 10000, 20000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replacing the connection drops any proxy and monitors set on the old one, and close also
     * shuts the existing forwarder.
     */
    public void createConnection() {
        if (connection != null) {
            close();
        }
        connection = new Connection(hostname, port);
    }

    public boolean createDynamicPortForwarder(int port, int maxConnection) {
        Objects.requireNonNull(connection, "connection");
        try {
            // Any IOException while opening the forwarder on the given local port gives false.
            dynamicPortForwarder = connection.createDynamicPortForwarder(port);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void setOnFingerPrint(OnFingerPrint onFingerPrint) {
        this.onFingerPrint = onFingerPrint;
    }

    /**
     * Called by the library during connect. The fingerprint is reported before the trust check, so
     * the listener sees it even for a key that is then refused.
     */
    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        String hexFingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
        if (onFingerPrint != null) {
            onFingerPrint.onFinger(hexFingerprint);
        }
        // Trust on first use: the first key a host and port shows is kept, and a different key
        // from it later is refused.
        String storeKey = "SSH_HOST_KEY_" + hostname + ":" + port;
        // The stored form joins the algorithm name and the unwrapped Base64 key bytes, so the same
        // bytes under another algorithm name do not match.
        String hostKey = serverHostKeyAlgorithm + " " + Base64.encodeToString(serverHostKey, Base64.NO_WRAP);
        String knownKey = AndroidHelper.retrieveValue(storeKey);
        if (knownKey.isEmpty())
            AndroidHelper.storeData(storeKey, hostKey);
        // An empty stored value counts as first use and is accepted; otherwise only an exact match
        // with the stored string passes.
        return knownKey.isEmpty() || knownKey.equals(hostKey);
    }

    /**
     * Receives the hex fingerprint each time a server host key is checked.
     */
    public interface OnFingerPrint {
        void onFinger(String finger);
    }
}
