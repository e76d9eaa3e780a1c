/*
 * Drives the SSH tunnel end to end under Robolectric from a logged-in main screen. connect makes a
 * config the default by id, types credentials, presses the setup button, launches the queued
 * VpnActivity, and starts the user-check, message and VPN services in that order. The main test
 * checks the connection, SOCKS forwarding, routes, helper processes, notification, reconnect and
 * stop. Other tests check what is logged or shown for an unreachable server, a changed host key, a
 * bad DNS server, a destroyed service and a wrong password. tearDown stops the VPN and waits until
 * it is inactive, so each test begins with no tunnel.
 */
package com.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.config.helper.ConfigHelper;
import com.pridevik.VpnStatus;
import com.velsalor.Device;
import com.velsalor.R;
import com.velsalor.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Device.boot();
        main = Device.login();
    }

    @After
    public void tearDown() {
        VpnManager.stop(main);
        Device.await(() -> !VpnStatus.isVPNActive());
    }

    /**
     * Fails at once if a previous tunnel is still up. It returns the VPNService so a test can
     * destroy it directly.
     */
    private VPNService connect(int configId, String username, String password) {
        assertTrue(Device.await(() -> !VpnStatus.isVPNActive()));
        ConfigHelper.setConfigDefault(ConfigHelper.getConfigById(configId));
        ((EditText) main.findViewById(R.id.configUsername)).setText(username);
        ((EditText) main.findViewById(R.id.configPassword)).setText(password);
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertNotNull(Device.launchNext(VpnActivity.class));
        Device.startNextService(com.velsalor.services.CheckerUserService.class);
        Device.startNextService(com.velsalor.services.MessageAppService.class);
        VPNService service = Device.startNextService(VPNService.class);
        assertNotNull(service);
        return service;
    }

    private boolean logged(String text) {
        // Matches text anywhere in any buffered log line, rendered with main's resources.
        return java.util.Arrays.stream(VpnStatus.getlogbuffer()).anyMatch(item -> item.getString(main).contains(text));
    }

    /**
     * Searches the command lines of the test process's descendants. Name and argument must appear
     * in the same process, and an empty argument matches any process with that name.
     */
    private static boolean engineRuns(String name, String argument) {
        return ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains(name)
                && p.info().commandLine().orElse("").contains(argument));
    }

    @Test
    public void sshConfigConnectsForwardsSocksAndStops() throws Exception {
        connect(11, "alice", "alice-pass");
        assertTrue(Device.await(() -> "CONNECTED".equals(VpnStatus.getLastState())));
        // Connects through the app's SOCKS port 8888 to the local SSH server on 2222. Reading its
        // first 7 bytes as "SSH-2.0" shows the forward reaches that server.
        try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 8888)))) {
            socket.connect(new InetSocketAddress("127.0.0.1", 2222), 5000);
            InputStream in = socket.getInputStream();
            byte[] banner = new byte[7];
            assertEquals(7, in.read(banner));
            assertEquals("SSH-2.0", new String(banner));
        }
        // tun interface, engines, notification, the state card and the user check that follows
        assertTrue(Device.await(() -> engineRuns("libtun2socks.so", "--socks-server-addr 127.0.0.1:8888") && engineRuns("libpdnsd.so", "pdnsd.conf")));
        // A route block recorded by ShadowVpnBuilder, which means it also passed the host-bits
        // check there.
        assertTrue(ShadowVpnBuilder.routes.contains("0.0.0.0/5"));
        // No log line may report a rejected route.
        for (com.pridevik.LogItem item : VpnStatus.getlogbuffer()) assertFalse(item.getString(main).contains("Route rejeitada"));
        android.app.NotificationManager notifications = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 255.
        android.app.Notification notification = org.robolectric.Shadows.shadowOf(notifications).getNotification(255);
        assertEquals("BR SSH Direct", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        // Two actions; the first is used below as Reconnect.
        assertEquals(2, notification.actions.length);
        String state = ((TextView) main.findViewById(R.id.vpnStateText)).getText().toString();
        assertTrue(state, state.contains(main.getString(R.string.vpn_establish)));
        assertTrue(Device.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.messageSuccess) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageSuccess)).getText().toString().contains("alice")));

        // the notification's Reconnect
        java.util.List<String> states = new java.util.ArrayList<>();
        // Records every state, so the passing RECONNECTING step is seen even though the last state
        // ends as CONNECTED again.
        VpnStatus.StateListener recorder = new VpnStatus.StateListener() {
            public void updateState(String s, String m, int r, com.pridevik.ConnectionStatus l, android.content.Intent i) { states.add(s); }
            public void setConnectedVPN(String uuid) {}
        };
        VpnStatus.addStateListener(recorder);
        // Fires the first action's PendingIntent as a tap would.
        notification.actions[0].actionIntent.send();
        assertTrue(Device.await(() -> states.contains("RECONNECTING") && "CONNECTED".equals(VpnStatus.getLastState())));
        VpnStatus.removeStateListener(recorder);

        // A second press of the same setup button stops the tunnel.
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertTrue(Device.await(() -> "DISCONNECTED".equals(VpnStatus.getLastState())));
        assertFalse(VpnStatus.isVPNActive());
        assertTrue(Device.await(() -> !engineRuns("libtun2socks.so", "") && !engineRuns("libpdnsd.so", "")));
    }

    @Test
    public void unreachableServerLogsAndRetries() {
        // Config 19's server cannot be reached. The failure is logged while the VPN stays active
        // in CONNECTING and keeps retrying.
        connect(19, "alice", "alice-pass");
        assertTrue(Device.await(() -> logged(main.getString(R.string.not_establish_ssh))));
        assertTrue(VpnStatus.isVPNActive());
        assertEquals("CONNECTING", VpnStatus.getLastState());
        // ten failed attempts end the connection
        assertTrue(Device.await(() -> "DISCONNECTED".equals(VpnStatus.getLastState()), 90000));
    }

    @Test
    public void changedHostKeyIsRefused() {
        com.config.helper.AndroidHelper.storeData("SSH_HOST_KEY_127.0.0.1:2222", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIA==");
        connect(11, "alice", "alice-pass");
        assertTrue(Device.await(() -> logged(main.getString(R.string.not_establish_ssh))));
        assertFalse("CONNECTED".equals(VpnStatus.getLastState()));
    }

    @Test
    public void failedTunnelOrDestroyedServiceEndsConnection() {
        // a DNS server that is no address: the tun interface cannot be built
        ConfigHelper.getConfigById(11).setPrimary_dns_server("resolver.example");
        connect(11, "alice", "alice-pass");
        assertTrue(Device.await(() -> logged(main.getString(R.string.state_disconnected))));
        // the system destroys the service while connected
        ConfigHelper.getConfigById(11).setPrimary_dns_server("8.8.8.8");
        VPNService service = connect(11, "alice", "alice-pass");
        assertTrue(Device.await(() -> "CONNECTED".equals(VpnStatus.getLastState())));
        // Calls onDestroy directly, as the system would when it ends the service.
        service.onDestroy();
        assertTrue(Device.await(() -> "DISCONNECTED".equals(VpnStatus.getLastState())));
        assertTrue(Device.await(() -> !engineRuns("libtun2socks.so", "") && !engineRuns("libpdnsd.so", "")));
    }

    @Test
    public void wrongPasswordEndsInAuthFailedDialog() {
        connect(11, "alice", "wrong");
        // Waits for any error dialog, then checks its title, so a different error shows up as a
        // title mismatch instead of a timeout.
        assertTrue(Device.await(() -> ShadowDialog.getLatestDialog() != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleError)) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.title_pass_user_error), ((TextView) dialog.findViewById(R.id.titleError)).getText().toString());
    }
}
