/*
 * Drives the SSH tunnel on its own thread and keeps it alive. run waits for the network, resolves
 * the server and proxy addresses, reports the address to reach, builds an SSHManager and calls
 * startManager up to ten times. It then parks on a one-shot latch until stopManager releases it,
 * and finally notifies the stop listener. As ConnectionMonitor, connectionLost either stops
 * everything, ignores the event, or starts processReconnect on a daemon thread, which retries with
 * growing delays. The global SSHState value (STARTING, RUNNING, RECONNECTING, STOPPING)
 * coordinates these threads, and setOnEstablishConnection must be called before run, because run
 * calls that listener without a null check.
 */
package com.service.manager;

import com.config.ConfigNetwork;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.R;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;
import com.service.VPNService;
import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.ConnectionMonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

public class VPNThreadManager implements Runnable, ConnectionMonitor, SSHManager.OnFingerPrint {

    private final VPNService vpnService;
    /**
     * Resolved IP text, or the configured name unchanged when resolution fails.
     */
    private String proxy_hostname;
    private String server_hostname;

    /**
     * Count of one, released only by stopManager and never recreated, so once released every later
     * await returns at once and the manager is single-use.
     */
    private final CountDownLatch countDownLatch;
    private OnStopListener onStopListener;
    private OnEstablishConnection onEstablishConnection;
    private SSHManager sshManager;

    /**
     * Loaded from the default config at construction; run reads it afresh, so a reassignment
     * before run takes effect.
     */
    public Config config;
    /**
     * Supplies the local forwarder port and thread limit used by startManager.
     */
    private final ConfigNetwork configNetwork;

    public VPNThreadManager(VPNService vpnService) {
        this.vpnService = vpnService;
        config = ConfigHelper.getConfigDefault();
        countDownLatch = new CountDownLatch(1);

        configNetwork = new ConfigNetwork();
    }

    // Returns true (after waiting a few seconds) while the network is unavailable.
    private boolean isNetworkOnline() {
        if (!TunnelUtils.isNetworkOnline(vpnService)) {
            VpnStatus.updateStateString("WAIT", vpnService.getString(R.string.state_wait));
            VpnStatus.logInfo(R.string.state_nonetwork);
            try {
                // A fixed 5 s pause; an interrupt just ends it early and the method still reports
                // offline.
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Runs one full attempt: new connection, monitor, proxy, connect, password auth, then the
     * forwarder. Every failure returns false so the caller can retry, except bad credentials,
     * which call stopManager. For a wrong password, STOPPING is set and the calling thread is
     * interrupted, so the caller's next sleep throws at once and its loop ends.
     */
    private boolean startManager() {
        // createConnection discards the previous connection, so the monitor and proxy have to be
        // added again on every attempt.
        sshManager.createConnection();
        sshManager.addConnectionMonitor(this);

        sshManager.addProxy(new SSHProxyManager(sshManager, config.getPayload(), config.getSni(), config.getConfig_mode()));
        if (!sshManager.connect()) {
            VpnStatus.logError(vpnService.getString(R.string.not_establish_ssh));
            return false;
        }
        VpnStatus.updateStateString("AUTH", vpnService.getString(R.string.state_auth));
        VpnStatus.logInfo(vpnService.getString(R.string.state_auth));

        boolean connected;
        try {
            connected = sshManager.authenticate();
        } catch (Exception e) {
            VpnStatus.logInfo("<strong>" + vpnService.getString(R.string.auth_failed) + "</strong>");
            return false;
        }
        if (!connected) {
            VpnStatus.updateStateString("AUTH_FAILED", vpnService.getString(R.string.auth_failed));
            VpnStatus.logInfo("<strong>" + vpnService.getString(R.string.username_password_invalid) + "</strong>");
            stopManager();
            return false;
        }
        VpnStatus.logInfo("<strong>" + vpnService.getString(R.string.state_auth_success) + "</strong>");

        // Uses the configured local port; a failure returns false without a log line.
        boolean open = sshManager.createDynamicPortForwarder(configNetwork.getLocal_port(), configNetwork.getMax_threads());
        if (!open) {
            return false;
        }
        // RUNNING is the only state in which a later processReconnect is allowed past its guard.
        SSHState.setState(SSHState.State.RUNNING);
        MessageUtils.sendMessageUI(vpnService, AppActions.MSG_STATE_START_SUCCESS, "");

        VpnStatus.updateStateString("CONNECTED", vpnService.getString(R.string.vpn_establish));
        VpnStatus.logInfo(vpnService.getString(R.string.vpn_establish));
        return true;
    }

    @Override
    public void connectionLost(Throwable reason) {
        if (reason instanceof InterruptedException)
            return;

        if (reason.getMessage() == null || reason.getMessage().contains("The connect timeout expired")) {
            stopManager();
            return;
        } else if (reason.getMessage().contains("There was a problem during connect")) {
            return;
        } else if (reason.getMessage().contains("Closed due to user request")) {
            return;
        }

        // Reconnecting on a separate daemon thread keeps the library's callback thread free and
        // does not hold the process open.
        Thread thread = new Thread(this::processReconnect, "ReconnectThread");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onFinger(String finger) {
        VpnStatus.logInfo(vpnService.getString(R.string.finger_print, finger));
    }

    public void onReceiveInfo(int port, String message) {

    }

    /**
     * Returns at once if another start, reconnect or stop is already under way. It then closes the
     * old session and retries up to ten times. Delays after each failure are 2 s, then attempt
     * times 5 s: 5, 10 and so on up to 45 s, about 227 s of waiting in the worst case. Offline
     * checks use continue without counting an attempt.
     */
    public void processReconnect() {
        if (SSHState.getState().equals(SSHState.State.STOPPING)
                || SSHState.getState().equals(SSHState.State.RECONNECTING)
                || SSHState.getState().equals(SSHState.State.STARTING)) {
            return;
        }
        sshManager.close();

        SSHState.setState(SSHState.State.RECONNECTING);
        VpnStatus.updateStateString("RECONNECTING", vpnService.getString(R.string.state_reconnecting));
        VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));

        try {
            Thread.sleep(1500);
        } catch (InterruptedException ignored) {
            return;
        }

        int attempt = 0;
        while (attempt < 10) {
            if (SSHState.getState().equals(SSHState.State.STOPPING))
                break;

            if (isNetworkOnline()) {
                continue;
            }

            // Marking STARTING during the attempt makes a concurrent connectionLost's reconnect
            // return immediately.
            SSHState.setState(SSHState.State.STARTING);
            if (startManager()) return;

            int reconnectionDelay;
            if (attempt > 0) {
                reconnectionDelay = attempt * 5 * 1000;
            } else {
                reconnectionDelay = 2000;
            }

            // Only the longer delays are logged; the first 2 s pause is silent.
            if (reconnectionDelay != 2000) {
                VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting_attempts, reconnectionDelay / 1000));
            }
            try {
                Thread.sleep(reconnectionDelay);
            } catch (InterruptedException ignored) {
                return;
            }
            attempt++;
        }
        // Reached after ten failures or a break on STOPPING; stopManager returns early in the
        // latter case.
        stopManager();
    }

    @Override
    public void run() {
        while (isNetworkOnline()) ;
        VpnStatus.updateStateString("CONNECTING", vpnService.getString(R.string.state_connecting));
        VpnStatus.logInfo(vpnService.getString(R.string.state_connecting));

        SSHState.setState(SSHState.State.STARTING);

        try {
            proxy_hostname = InetAddress.getByName(config.getProxy_hostname()).getHostAddress();
        } catch (UnknownHostException e) {
            proxy_hostname = config.getProxy_hostname();
        }

        try {
            server_hostname = InetAddress.getByName(config.getServer_hostname()).getHostAddress();
        } catch (UnknownHostException e) {
            server_hostname = config.getServer_hostname();
        }

        String configMode = config.getConfig_mode();
        // Direct modes report the server address and other modes report the proxy address.
        onEstablishConnection.onEstablish(configMode.equals(Config.SSH_DIRECT) || configMode.equals(Config.SSL_DIRECT) ? server_hostname : proxy_hostname);

        if (sshManager != null) {
            sshManager.close();
            sshManager = null;
        }
        sshManager = new SSHManager(server_hostname, config.getServer_port(), proxy_hostname, config.getProxy_port(), config.getUsername(), config.getPassword());
        sshManager.addConnectionMonitor(this);
        sshManager.setOnFingerPrint(this);

        int attempt = 0;
        // Attempts are 5 s apart; as in processReconnect, waiting offline does not use up an
        // attempt.
        while (attempt < 10) {
            if (SSHState.getState().equals(SSHState.State.STOPPING))
                break;

            if (attempt > 0) {
                VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));
            }

            if (isNetworkOnline()) {
                continue;
            }

            if (startManager())
                break;

            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                // Typically raised because stopManager interrupted this thread during
                // startManager.
                break;
            }
            attempt++;
        }
        // Ten failed attempts end the connection, as in processReconnect.
        if (attempt == 10)
            stopManager();

        // While the tunnel is up the thread parks here until stopManager counts the latch down.
        if (!SSHState.getState().equals(SSHState.State.STOPPING)) {
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }

        VpnStatus.updateStateString("STOPPING", vpnService.getString(R.string.state_stopping));
        VpnStatus.logInfo(vpnService.getString(R.string.state_stopping));
        if (onStopListener != null)
            onStopListener.onStop();
    }

    public void setOnEstablishConnection(OnEstablishConnection onEstablishConnection) {
        this.onEstablishConnection = onEstablishConnection;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    /**
     * Idempotent through the STOPPING check. It closes the SSH session and releases the latch,
     * which wakes run. It then interrupts only the thread that called it, so any sleep in that
     * thread's retry loop ends at once; the run thread is woken by the latch, not this interrupt.
     */
    public void stopManager() {
        if (SSHState.getState().equals(SSHState.State.STOPPING))
            return;
        SSHState.setState(SSHState.State.STOPPING);
        if (sshManager != null) {
            sshManager.close();
        }
        countDownLatch.countDown();
        if (!Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called once at the end of run, after the stopping state is logged.
     */
    public interface OnStopListener {
        void onStop();
    }

    /**
     * Receives the resolved address the tunnel will connect to, before any SSH attempt.
     */
    public interface OnEstablishConnection {
        void onEstablish(String hostname);
    }
}
